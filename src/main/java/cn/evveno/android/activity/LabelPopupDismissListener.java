/*
 * Dismisses the given popup on a tap; nothing is saved.
 */
package cn.evveno.android.activity;

import android.view.View;
import android.widget.PopupWindow;

/**
 * Closes the add-label popup without saving.
 */
class LabelPopupDismissListener implements View.OnClickListener {

	final LabelListActivity activity;
	private final PopupWindow popup;

	LabelPopupDismissListener(LabelListActivity activity, PopupWindow popup) {
		this.activity = activity;
		this.popup = popup;
	}

	@Override
	public void onClick(View v) {
		// Checking for null and showing lets taps on a popup that is already closed do nothing.
		if (popup != null && popup.isShowing())
			popup.dismiss();
	}
}
