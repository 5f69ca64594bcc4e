package cn.evveno.android.activity;

import android.content.Intent;
import android.os.AsyncTask;

import cn.evveno.android.util.AppUtils;

import com.brivelor.cloud.acl.KiiUser;

/**
 * Saves the names on the signed-in user, then opens what LoginTask opens next for a user with a
 * first name: VaildateAlipayActivity until the payment method is verified, else the home page.
 */
class RegisterNameTask extends AsyncTask<Void, Void, Void> {
	final Register2Activity activity;
	final String firstName;
	final String lastName;
	int paymentVerifyState;
	String errorMessage;

	RegisterNameTask(Register2Activity activity, String firstName, String lastName) {
		this.activity = activity;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			KiiUser user = KiiUser.getCurrent();
			user.setString("firstName", firstName);
			user.setString("lastName", lastName);
			user.update();
			try {
				paymentVerifyState = user.getInt("verifyPaymentMethod");
			} catch (Exception e) {
			}
		} catch (Exception e) {
			errorMessage = AppUtils.getErrorMessage(e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (errorMessage != null) {
			AppUtils.showToast(activity, errorMessage);
		} else if (paymentVerifyState == 1) {
			LoginTask.openHome(activity);
		} else {
			activity.startActivity(new Intent(activity, VaildateAlipayActivity.class));
		}
	}
}
