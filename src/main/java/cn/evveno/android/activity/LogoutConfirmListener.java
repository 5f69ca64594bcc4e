/*
 * Confirms a logout: ends the cloud session, sets the "kiiUser" isLogout flag so the next login
 * screen skips pre-filling saved credentials, lets the application run its logout handling, then
 * opens TutorialsActivity and closes the dialog.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brivelor.cloud.acl.KiiUser;

class LogoutConfirmListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	LogoutConfirmListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		KiiUser.logOut();
		SharedPreferences.Editor edit = activity.getSharedPreferences("kiiUser",
				Activity.MODE_PRIVATE).edit();
		edit.putBoolean("isLogout", true);
		edit.commit();
		EvvenoApplication.getInstance().onLogout();
		Intent logout = new Intent(activity, TutorialsActivity.class);

		activity.startActivity(logout);
		dialog.dismiss();
	}

}
