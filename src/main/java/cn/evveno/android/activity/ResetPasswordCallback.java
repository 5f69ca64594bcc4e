/*
 * Result callback for a password reset request started by ResetPasswordClickListener; it reaches
 * the activity through that listener.
 */
package cn.evveno.android.activity;

import android.util.Log;

import cn.evveno.android.R;
import cn.evveno.android.util.AppUtils;
import com.brivelor.cloud.b.callback.ResultCallback;

class ResetPasswordCallback extends ResultCallback {
	final ResetPasswordClickListener owner;

	ResetPasswordCallback(ResetPasswordClickListener resetPasswordClickListener) {
		this.owner = resetPasswordClickListener;
	}

	@Override
	public void onResetPasswordCompleted(int token, Exception e) {
		// The progress dialog is closed first, on success and failure alike.
		if (owner.activity.progressDialog != null
				&& owner.activity.progressDialog.isShowing())
			owner.activity.progressDialog.dismiss();
		if (e == null) {
			// On success the screen closes, then a toast reports it using the activity's context.
			owner.activity.finish();
			AppUtils.showToast(owner.activity,
					owner.activity.getString(R.string.reset_success));
		} else {
			Log.i("ForgetPasswordActivity", e + "---" + e.getMessage());
			// Only an error whose message contains "404" shows a failure toast; any other error is
			// only logged.
			if (e.getMessage() != null && e.getMessage().contains("404")) {
				AppUtils.showToast(owner.activity,
						owner.activity.getString(R.string.reset_failure));
			}
		}
		super.onResetPasswordCompleted(token, e);
	}
}
