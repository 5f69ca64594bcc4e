/*
 * Click handler for the price popup backdrop that closes the popup held by HomeFragment and resets
 * the info icon.
 */
package cn.evveno.android.activity;

import android.view.View;
import android.widget.LinearLayout;

import cn.evveno.android.R;

class PopupDismissListener implements View.OnClickListener {

	final HomeFragment owner;
	private final LinearLayout layout;

	PopupDismissListener(HomeFragment owner,
			LinearLayout layout) {
		this.owner = owner;
		this.layout = layout;
	}

	@Override
	public void onClick(View v) {
		// The backdrop alpha changes even when no popup is showing.
		layout.getBackground().setAlpha(100);
		if (owner.popup != null && owner.popup.isShowing()) {
            owner.infoIcon.setImageResource(R.drawable.cleaning);
            owner.popup.dismiss();
		}
	}
}
