/*
 * Loads the request by the notification's URI and sets rating and status before a single save, all
 * off the main thread; the outcome is reported on the main thread.
 */
package cn.evveno.android.activity;

import android.net.Uri;
import android.os.AsyncTask;

import cn.evveno.android.util.AppUtils;

import com.brivelor.cloud.acl.KiiObject;

/**
 * Writes the stars as the request's employeeRating and finishes it (status 7), then opens the home
 * page.
 */
class CommentSubmitTask extends AsyncTask<Void, Void, Void> {
	final CommentActivity activity;
	final double rating;
	String errorMessage;

	CommentSubmitTask(CommentActivity activity, double rating) {
		this.activity = activity;
		this.rating = rating;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			KiiObject request = KiiObject.fromUri(Uri.parse(activity.notification.requestUri));
			request.setDouble("employeeRating", rating);
			request.setInt("status", 7);
			request.save();
		} catch (Exception e) {
			// On failure the user stays on the comment screen with a toast; only success opens the
			// home page.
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
