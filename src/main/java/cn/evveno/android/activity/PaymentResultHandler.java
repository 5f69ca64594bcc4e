/*
 * Receives the payment result string on the activity's thread. It builds a PaymentRecord from the
 * activity's amount and detail; if the result contains "9000" it starts a background thread to
 * update promo codes and track the event, then moves on to ProgressLoadActivity and closes the
 * payment screen, otherwise it shows the result message.
 */
package cn.evveno.android.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.evveno.android.model.PaymentRecord;
import cn.evveno.android.pay.PayResult;

class PaymentResultHandler extends Handler {
	final TwilPaymentActivity activity;
	
	PaymentResultHandler(TwilPaymentActivity activity){
		this.activity=activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		PayResult payResult = new PayResult((String) msg.obj);

		PaymentRecord payment = new PaymentRecord();
		// amount is the string PaymentInfoTask stored from the remote request; parsing it throws
		// when it is null or not a number.
		double amount = Double.parseDouble(activity.amount);
		payment.amount = amount;
		payment.detail = activity.paymentDetail;

		String resultInfo = (String) msg.obj;
		// The check is a substring match on the raw text, so "9000" anywhere in the string counts.
		if (resultInfo.contains("9000")) {

			// The thread runs on its own, and the activity is finished without waiting for it to
			// end.
			PromoCompleteThread promoThread = new PromoCompleteThread(this, payment);
			promoThread.start();
			
			Intent updateIntent = new Intent(activity, ProgressLoadActivity.class);
			updateIntent.putExtra("Payment", payment);					
			updateIntent.putExtra("notification", activity.notification);
			activity.startActivity(updateIntent);
			
			activity.finish();
			
		} else {
			
			// Any other result keeps the user on the payment screen and shows the message
			// PayResult took from the same string.
			Toast.makeText(activity, payResult.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
}
