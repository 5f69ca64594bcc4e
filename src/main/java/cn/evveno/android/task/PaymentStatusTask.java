/*
 * Checks on a background thread whether a payment has been confirmed and routes the UI from the
 * result. checkPaymentStatus refreshes the request object and stores its status field; succeeded
 * is set only for status 6 with a signed-in user. onPaymentChecked, reached through onPostExecute,
 * dismisses the dialog and opens CommentActivity on success, or shows any error message as a
 * toast.
 */
package cn.evveno.android.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import cn.evveno.android.activity.CommentActivity;
import cn.evveno.android.model.PaymentRecord;
import cn.evveno.android.model.RequestNotification;
import cn.evveno.android.util.AppUtils;

import com.brivelor.cloud.acl.KiiUser;
import com.brivelor.cloud.acl.KiiObject;

import java.text.SimpleDateFormat;

public class PaymentStatusTask extends AsyncTask<Void, Void, Void> {

	Dialog dialog;
	Activity activity;
	PaymentRecord callback;
	RequestNotification request;
	SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm");
	boolean succeeded;
	String errorMessage;
	/**
	 * Stays 0 when the refresh or read throws, since it is never assigned on that path.
	 */
	int status;

	public PaymentStatusTask(Activity activity, RequestNotification request,
			PaymentRecord callback, Dialog dialog) {
		this.activity = activity;
		this.request = request;
		this.dialog = dialog;
		this.callback = callback;
	}

	protected Void checkPaymentStatus(Void... param) {

		try {
			KiiObject paymentObject = KiiObject.fromUri(Uri.parse(request.requestUri));
			paymentObject.refresh();
			status = paymentObject.getInt("status");

			KiiUser kiiUser = KiiUser.getCurrent();
			// A missing signed-in user leaves succeeded false even at status 6, with no error
			// message, so nothing is shown.
			if (status == 6 && kiiUser != null) {

				succeeded = true;

			}

		} catch (Exception e) {
			errorMessage = e.getMessage();
			Log.i("UpdatePaymentTask", e + "---" + e.getMessage());

		}
		return null;
	}

	protected void onPaymentChecked(Void v) {
		super.onPostExecute(v);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		if (succeeded) {
			// Status 6 opens CommentActivity with the same request and closes this screen.
			if (status == 6) {
				Intent intent = new Intent(activity, CommentActivity.class);
				intent.putExtra("notification", request);
				activity.startActivity(intent);
				activity.finish();
			} else if (status == 3 || status == 4 || status == 5) {

				activity.finish();
			}

		} else {
			// A null or empty message shows no toast and leaves the screen as it is.
			if (errorMessage != null && errorMessage.length() > 0) {
				AppUtils.showToast(activity, errorMessage);
			}

		}

	}

	@Override
	protected Void doInBackground(Void... params) {
		return checkPaymentStatus(params);
	}

	@Override
	protected void onPostExecute(Void v) {
		onPaymentChecked(v);
	}

}
