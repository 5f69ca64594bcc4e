/*
 * In the background, loads the Request object from notification.requestUri, refreshes it, sets
 * status and paymentId, and saves it. On the UI thread the progress dialog is dismissed. On
 * success, CancelPaymentActivity opens with the same notification and a calling activity is
 * finished. On failure, a non-empty error message is shown as a toast.
 */
package cn.evveno.android.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import cn.evveno.android.activity.CancelPaymentActivity;
import cn.evveno.android.model.RequestNotification;
import cn.evveno.android.util.AppUtils;

import com.brivelor.cloud.acl.KiiObject;

/**
 * Cancels a request in the cloud: status 8 with the paymentId "cancelService", so LoginTask routes
 * to CancelPaymentActivity and ReceiptEmailTask charges the fee. Then the fee screen opens.
 */
public class CancelRequestTask extends AsyncTask<Void, Void, Void> {
	Context context;
	Dialog progressDialog;
	RequestNotification notification;
	boolean succeeded;
	String errorMessage;

	public CancelRequestTask(Context context, Dialog progressDialog,
			RequestNotification notification) {
		this.context = context;
		this.progressDialog = progressDialog;
		this.notification = notification;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			KiiObject request = KiiObject.fromUri(Uri.parse(notification.requestUri));
			// Fetches the object's current fields from the cloud before changing it.
			request.refresh();
			request.setInt("status", 8);
			request.setString("paymentId", "cancelService");
			request.save();
			// Set only after save returns, so any exception above leaves succeeded false.
			succeeded = true;
		} catch (Exception e) {
			errorMessage = e.getMessage();
			Log.i("CancelRequestTask", e + "---" + e.getMessage());
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Checked so that a missing or already closed dialog is skipped.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (succeeded) {
			Intent intent = new Intent(context, CancelPaymentActivity.class);
			intent.putExtra("notification", notification);
			context.startActivity(intent);
			// Finishes only when the context is an Activity. With any other Context the new screen
			// starts and nothing is finished.
			if (context instanceof Activity) {
				((Activity) context).finish();
			}
		} else if (errorMessage != null && errorMessage.length() > 0) {
			AppUtils.showToast(context, errorMessage);
		}
	}
}
