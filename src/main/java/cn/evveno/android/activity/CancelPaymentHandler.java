package cn.evveno.android.activity;

import android.os.Handler;
import android.os.Message;

/**
 * Hands the Alipay answer of the cancellation fee to the screen.
 */
class CancelPaymentHandler extends Handler {
	final CancelPaymentActivity activity;

	CancelPaymentHandler(CancelPaymentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		activity.onPayResult((String) msg.obj);
	}
}
