package cn.evveno.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.evveno.android.task.PaymentStatusTask;

/**
 * A pushed message may mean the payment was confirmed: check the status again.
 */
class MessageReceiver extends BroadcastReceiver {
	final ProgressLoadActivity activity;

	MessageReceiver(ProgressLoadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("cn.evveno.android.MESSAGE_RECEIVED_ACTION".equals(intent.getAction())) {
			new PaymentStatusTask(activity, activity.notification, activity.payment, null).execute();
		}
	}
}
