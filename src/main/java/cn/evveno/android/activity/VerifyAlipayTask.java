/*
 * On a background thread, sets paymentType and verifyPaymentMethod = 1 on the current user and
 * updates the user. Back on the UI thread, a failure is toasted and the screen stays open. Success
 * opens home through LoginTask.openHome.
 */
package cn.evveno.android.activity;

import android.os.AsyncTask;

import cn.evveno.android.R;
import cn.evveno.android.util.AppUtils;

import com.brivelor.cloud.acl.KiiUser;

/**
 * Saves Alipay as the signed-in user's verified payment method, then opens the home page.
 */
class VerifyAlipayTask extends AsyncTask<Void, Void, Void> {
	final VaildateAlipayActivity activity;
	String errorMessage;

	VerifyAlipayTask(VaildateAlipayActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			KiiUser user = KiiUser.getCurrent();
			// Stores the localized Alipay string, so the saved value follows the device language.
			user.setString("paymentType", activity.getString(R.string.alipay));
			user.setInt("verifyPaymentMethod", 1);
			user.update();
		} catch (Exception e) {
			errorMessage = AppUtils.getErrorMessage(e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (errorMessage != null) {
			AppUtils.showToast(activity, errorMessage);
		} else {
			LoginTask.openHome(activity);
		}
	}
}
