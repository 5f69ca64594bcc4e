/*
 * Edits one saved address. The Address from the "Address" extra fills three inputs and a label
 * view. Tapping the label starts LabelListActivity for a result, and a RESULT_OK reply replaces
 * the label. Save needs a non-blank first line, otherwise it shows an alert and stops. It then
 * writes the trimmed inputs into the same Address, updates the local row through AddressDao and
 * starts UpdateAddressTask, which closes the screen when the cloud update ends.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.evveno.android.R;
import cn.evveno.android.dao.AddressDao;
import cn.evveno.android.model.Address;
import cn.evveno.android.util.AppUtils;

/**
 * Edits a saved address; the change is kept locally and in the user's "Address" objects.
 */
public class UpdateAddressActivity extends Activity implements View.OnClickListener {

	Address address;
	EditText line1Input;
	EditText line2Input;
	EditText cityInput;
	TextView labelText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_address_layout);

		line1Input = (EditText) findViewById(R.id.et_address_line1);
		line2Input = (EditText) findViewById(R.id.et_address_line2);
		cityInput = (EditText) findViewById(R.id.et_city);
		labelText = (TextView) findViewById(R.id.txt_label);
		labelText.setOnClickListener(this);
		findViewById(R.id.btn_save).setOnClickListener(this);

		// The extra must be present, since its fields are read straight away.
		address = (Address) getIntent().getSerializableExtra("Address");
		line1Input.setText(address.addressline1);
		line2Input.setText(address.addressline2);
		cityInput.setText(address.city);
		labelText.setText(address.label);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is used, and the request code is not checked. Any other result, e.g. Back
		// from the list, keeps the current label.
		if (resultCode == RESULT_OK) {
			labelText.setText(data.getStringExtra("label"));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_label:
			Intent intent = new Intent(this, LabelListActivity.class);
			// The list gets the current label so it can start from it.
			intent.putExtra("label", AppUtils.getTextString(labelText));
			startActivityForResult(intent, 1);
			break;
		case R.id.btn_save:
			// The text is trimmed before this check, so input of only spaces counts as empty.
			if (AppUtils.getTrimmedText(line1Input).length() == 0) {
				new AlertDialog.Builder(this).setMessage(getString(R.string.required_field))
						.setPositiveButton(getString(R.string.ok), new AddressDialogDismissListener(this))
						.create().show();
				return;
			}
			address.addressline1 = AppUtils.getTrimmedText(line1Input);
			address.addressline2 = AppUtils.getTrimmedText(line2Input);
			address.city = AppUtils.getTrimmedText(cityInput);
			address.label = AppUtils.getTextString(labelText);
			// The local row is updated before the cloud task starts, so the device keeps the edit
			// even when the cloud save fails.
			AddressDao.getInstance().update(this, address);
			new UpdateAddressTask(this, address).execute();
			break;
		}
	}
}
