/*
 * Click handler for one label row: deletes the row's label from the activity's label store and
 * redraws the list.
 */
package cn.evveno.android.activity;

import android.view.View;
import android.widget.TextView;

import cn.evveno.android.util.AppUtils;

class DeleteLabelClickListener implements View.OnClickListener {

	final DeleteLabelActivity activity;
	private final TextView labelView;

	DeleteLabelClickListener(DeleteLabelActivity activity,
			TextView labelTextView) {
		this.activity = activity;
		this.labelView = labelTextView;
	}

	@Override
	public void onClick(View v) {

		String label = AppUtils.getTextString(labelView);
		// The delete must come before refreshList, or the redrawn list would still show the label.
		activity.labelStore.delete(activity, label);
		activity.refreshList();
	}
}
