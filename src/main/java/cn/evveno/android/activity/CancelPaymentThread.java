package cn.evveno.android.activity;

import android.os.Message;

/**
 * Pays the cancellation fee through Alipay and posts the answer to the screen's pay handler.
 */
class CancelPaymentThread extends Thread {
	final CancelPaymentActivity activity;

	CancelPaymentThread(CancelPaymentActivity activity) {
		this.activity = activity;
	}

	public void run() {
		String result = new com.alipay.sdk.app.c_2(activity).a(activity.orderInfo);
		Message msg = new Message();
		msg.obj = result;
		activity.payHandler.sendMessage(msg);
	}
}
