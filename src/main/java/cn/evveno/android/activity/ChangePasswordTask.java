/*
 * Changes the password off the main thread, turns any failure into a message, and reports back on
 * the main thread in onPostExecute.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import cn.evveno.android.R;
import cn.evveno.android.util.AppUtils;

import com.brivelor.cloud.acl.KiiUser;

/**
 * Changes the signed-in user's password; on success the password remembered for sign-in becomes
 * the new one and the screen closes.
 */
class ChangePasswordTask extends AsyncTask<Void, Void, Void> {
	final ChangePasswordActivity activity;
	final String oldPassword;
	final String newPassword;
	String errorMessage;

	ChangePasswordTask(ChangePasswordActivity activity, String oldPassword, String newPassword) {
		this.activity = activity;
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			KiiUser.getCurrent().changePassword(oldPassword, newPassword);
		} catch (Exception e) {
			// A non-null message is the only failure signal onPostExecute looks at.
			errorMessage = AppUtils.getErrorMessage(e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (errorMessage != null) {
			AppUtils.showToast(activity, errorMessage);
			return;
		}
		SharedPreferences login = activity.getSharedPreferences("login", Activity.MODE_PRIVATE);
		// Overwritten only when a password is already stored, so none is saved for a user who had
		// none.
		if (login.contains("password")) {
			// commit writes synchronously, before the screen finishes.
			login.edit().putString("password", newPassword).commit();
		}
		AppUtils.showToast(activity, activity.getString(R.string.password_changed));
		activity.finish();
	}
}
