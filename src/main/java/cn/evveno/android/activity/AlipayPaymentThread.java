/*
 * Runs a blocking payment call on its own thread, passing orderInfo to the SDK object, and posts
 * the returned string back to the activity's payHandler in a Message.
 */
package cn.evveno.android.activity;

import android.os.Message;
import android.util.Log;

class AlipayPaymentThread extends Thread {
	final TwilPaymentActivity activity;
	
	private final String orderInfo;
	
	AlipayPaymentThread(TwilPaymentActivity activity, String orderInfo){
		this.activity=activity;
		this.orderInfo= orderInfo;
	}

	public void run() {
		com.alipay.sdk.app.c_2 alipay = new com.alipay.sdk.app.c_2(activity);
		// 调用支付接口
		String result = alipay.a(orderInfo);

		Log.i("TwilPaymentActivity", "result = " + result);
		Message msg = new Message();
		// what carries the activity's payFlag so the handler can recognise this message, and obj
		// holds the raw result string, which PaymentResultHandler casts back to String.
		msg.what = activity.payFlag;
		msg.obj = result;
		activity.payHandler.sendMessage(msg);
	}
}
