/*
 * Click handler for the forgot-password form. It checks the trimmed email, then, if a network is
 * available, shows a progress dialog and sends a reset request whose result is handled by
 * ResetPasswordCallback; with no network it shows NetworkErrorDialog.
 */
package cn.evveno.android.activity;

import android.view.View;

import cn.evveno.android.R;
import cn.evveno.android.dialog.NetworkErrorDialog;
import cn.evveno.android.util.AppUtils;
import cn.evveno.android.util.NetworkUtils;
import com.brivelor.cloud.acl.KiiUser;

class ResetPasswordClickListener implements View.OnClickListener {
	final ForgetPasswordActivity activity;

	ResetPasswordClickListener(ForgetPasswordActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		String email = AppUtils.getTrimmedText(activity.emailInput);
		// If KiiUser.isValidEmail rejects the trimmed input, the field gets focus and an error, and no request is
		// sent.
		if (!KiiUser.isValidEmail(email)) {

			activity.emailInput.requestFocus();
			activity.emailInput.setError(activity.getString(R.string.email_error));
			return;
		}

		if (NetworkUtils.isNetworkAvailable(activity)) {
			// Stored on the activity so ResetPasswordCallback can dismiss it when the request
			// finishes.
			activity.progressDialog = AppUtils.showProgressDialog(
					activity, activity.getString(R.string.processing),
					false);

			// Passing this gives the callback access to the activity through owner.activity.
			KiiUser.resetPassword(new ResetPasswordCallback(this), email);
		} else {	
			NetworkErrorDialog errorDialog = new NetworkErrorDialog(activity,
					activity.getString(R.string.dialog_notnetwork));
			errorDialog.show(activity.getFragmentManager(), "network");
		}
	}
}
