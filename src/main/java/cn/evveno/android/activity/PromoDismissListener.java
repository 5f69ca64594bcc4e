package cn.evveno.android.activity;

import android.content.DialogInterface;

/**
 * Closes the promo code dialog without submitting the code.
 */
class PromoDismissListener implements DialogInterface.OnClickListener {
	final TutorialsActivity promoActivity;
	
	PromoDismissListener(TutorialsActivity promoActivity){
		this.promoActivity=promoActivity;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

	}
}
