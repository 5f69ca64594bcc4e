/*
 * Handles the submit button of the promo-code dialog on the tutorials screen. It hides the
 * keyboard and, when a network is available, shows a progress dialog and starts PromoSubmitTask
 * with the trimmed code; without a network it shows a toast instead.
 */
package cn.evveno.android.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import cn.evveno.android.R;
import cn.evveno.android.task.PromoSubmitTask;
import cn.evveno.android.util.AppUtils;
import cn.evveno.android.util.NetworkUtils;

class PromoSubmitClickListener implements DialogInterface.OnClickListener {
	final TutorialsActivity promoActivity;
	
	private final EditText promo;

	PromoSubmitClickListener(TutorialsActivity promoActivity, EditText promo) {
		this.promoActivity =promoActivity;
		this.promo = promo;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		AppUtils.hideKeyboard(this.promoActivity);
		
		// The network is checked before any dialog or task is created, so offline taps only
		// produce the toast.
		boolean result = NetworkUtils.isNetworkAvailable(this.promoActivity);
		if (result) {
			ProgressDialog loadDialog  = AppUtils.showProgressDialog(this.promoActivity, this.promoActivity.getString(R.string.processing), true);
			// Leading and trailing spaces are trimmed, so " ABC " is sent as "ABC"; an empty field
			// is sent as "".
			String code = promo.getText().toString().trim();
			PromoSubmitTask loadPromo = new PromoSubmitTask(this.promoActivity, code, loadDialog);			
			loadPromo.execute();
		} else {
			AppUtils.showToast(this.promoActivity, this.promoActivity.getString(R.string.dialog_notnetwork));
		}
		// The input dialog closes in both branches, after the progress dialog has been shown.
		dialog.dismiss();
		
	}

}
