/*
 * Takes the minutes, typed or chosen in a picker dialog, and opens QuotationActivity with them as
 * the double "content" extra.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import cn.evveno.android.R;
import cn.evveno.android.util.AppUtils;

/**
 * Takes the cleaning time in minutes, typed or picked, and opens the quotation for it.
 */
public class TimeEsTimateActivity extends Activity implements View.OnClickListener {

	EditText estimateText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_estimate_layout);
		getActionBar().setTitle(getString(R.string.estimeate_charge));

		estimateText = (EditText) findViewById(R.id.et_estimate);
		estimateText.setOnFocusChangeListener(new PlaceholderFocusListener(this));
		findViewById(R.id.btn_pick).setOnClickListener(this);
		findViewById(R.id.btn_quotation).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pick:
			NumberPicker picker = new NumberPicker(this);
			// The picker runs from 0 to 600 minutes; its confirm listener is given both the field
			// and the picker.
			picker.setMinValue(0);
			picker.setMaxValue(600);
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.estimate_minutes))
					.setView(picker)
					.setPositiveButton(getString(R.string.ok), new NumberPickerConfirmListener(this, estimateText, picker))
					.setNegativeButton(getString(R.string.alert_cancel), new DismissClickListener(this))
					.create().show();
			break;
		case R.id.btn_quotation:
			String text = AppUtils.getTextString(estimateText);
			// Empty text and a lone minus sign are rejected first, because Double.parseDouble
			// cannot read either.
			if (text.equals("") || text.equals("-")) {
				estimateText.setError(getString(R.string.estimate_minutes));
				return;
			}
			Intent intent = new Intent(this, QuotationActivity.class);
			// For example, "90" goes on as 90.0.
			intent.putExtra("content", Double.parseDouble(text));
			startActivity(intent);
			break;
		}
	}
}
