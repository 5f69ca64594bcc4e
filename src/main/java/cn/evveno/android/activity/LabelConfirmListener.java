/*
 * On a tap, puts the row's label text into the screen's own launching intent, returns that intent
 * as the OK result and closes the screen.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.evveno.android.util.AppUtils;

/**
 * Returns the label of a generated row to the caller, as the fixed rows do.
 */
class LabelConfirmListener implements View.OnClickListener {

	final LabelListActivity activity;
	private final TextView labelView;

	LabelConfirmListener(LabelListActivity activity, TextView labelView) {
		this.activity = activity;
		this.labelView = labelView;
	}

	@Override
	public void onClick(View v) {
		Intent intent = activity.getIntent();
		Bundle bundle = new Bundle();
		bundle.putString("label", AppUtils.getTextString(labelView));
		// putExtras replaces an existing "label" extra, so a caller that passed the current label,
		// as SendRequestActivity does, gets back the chosen one.
		intent.putExtras(bundle);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
}
