/*
 * Handles the OK button of the cancel dialog built by AppUtils.showCancelDialog. With a network it
 * shows a spinner, passes it and the notification to CancelRequestTask and starts the task;
 * without one it only shows a toast.
 */
package cn.evveno.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.evveno.android.R;
import cn.evveno.android.model.RequestNotification;
import cn.evveno.android.task.CancelRequestTask;

class CancelDialogListener implements DialogInterface.OnClickListener {
	private final Context context;
	private final RequestNotification notification;

	CancelDialogListener(Context context, RequestNotification notification) {
		this.context = context;
		this.notification = notification;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			String title = this.context.getString(R.string.canceling_request);
			ProgressDialog pd = AppUtils.showProgressDialog(this.context,
					title, true);

			new CancelRequestTask(this.context, pd, notification).execute();
			// Dismissed only once the task has started; with no network the dialog stays open for
			// another try.
			dialog.dismiss();
		} else {
			AppUtils.showToast(context, this.context.getString(R.string.dialog_notnetwork));
		}
	}
}
