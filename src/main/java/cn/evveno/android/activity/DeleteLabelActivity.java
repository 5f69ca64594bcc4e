/*
 * Builds one row per label that LabelDao returns. Each delete button gets a listener holding this
 * screen and that row's label view.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evveno.android.R;
import cn.evveno.android.dao.LabelDao;

/**
 * Lists the stored labels, each row with a button that deletes it.
 */
public class DeleteLabelActivity extends Activity {

	LabelDao labelStore = LabelDao.getInstance();
	LinearLayout labelContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete_label_layout);
		labelContainer = (LinearLayout) findViewById(R.id.ll_labels);
		refreshList();
	}

	/**
	 * Package-private, so listeners in this package can call it to rebuild the list.
	 */
	void refreshList() {
		// Cleared first so that each call rebuilds the list instead of appending duplicate rows.
		labelContainer.removeAllViews();
		for (String label : labelStore.getLabels(this)) {
			View row = getLayoutInflater().inflate(R.layout.delete_label_item, labelContainer, false);
			TextView labelView = (TextView) row.findViewById(R.id.txt_label);
			labelView.setText(label);
			row.findViewById(R.id.btn_delete).setOnClickListener(new DeleteLabelClickListener(this, labelView));
			labelContainer.addView(row);
		}
	}
}
