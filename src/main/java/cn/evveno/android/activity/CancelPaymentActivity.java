/*
 * Collects the cancellation fee for a request. The fee comes from the "Money" preferences and is
 * shown on screen. A tap builds an Alipay order string and starts CancelPaymentThread, which pays
 * off the main thread and posts the answer through payHandler. onPayResult therefore runs back on
 * the main thread, and a successful answer becomes a PaymentRecord that ReceiptEmailTask takes
 * over together with the notification.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.evveno.android.R;
import cn.evveno.android.model.PaymentRecord;
import cn.evveno.android.model.RequestNotification;
import cn.evveno.android.pay.PayResult;
import cn.evveno.android.task.ReceiptEmailTask;
import cn.evveno.android.util.AppUtils;

/**
 * The fee for a cancelled request: paid through Alipay, then the receipt task records it and
 * mails the receipt.
 */
public class CancelPaymentActivity extends Activity implements View.OnClickListener {

	RequestNotification notification;
	String cancelCharge;
	Button payButton;
	String outTradeNo;
	String orderInfo;
	/**
	 * Created along with the activity on the main thread, so its messages are handled there.
	 */
	Handler payHandler = new CancelPaymentHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cancel_payment_layout);

		notification = (RequestNotification) getIntent().getSerializableExtra("notification");
		// Kept as text, "0.00" when none was saved; it is parsed as a double when paying, which
		// throws if the text is not a number.
		cancelCharge = getSharedPreferences("Money", Context.MODE_PRIVATE).getString("cancelCharge", "0.00");
		((TextView) findViewById(R.id.txt_fee)).setText(getString(R.string.money_currency) + cancelCharge);
		payButton = (Button) findViewById(R.id.btn_pay);
		payButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both fields must be set before the thread starts, because the thread reads orderInfo
		// from this activity.
		outTradeNo = AppUtils.generateOutTradeNo();
		orderInfo = AppUtils.buildPayOrderString(getString(R.string.cancel_fee), Double.parseDouble(cancelCharge),
				outTradeNo, "YOUR_ALIPAY_NOTIFY_URL") + "&" + AppUtils.getSignTypeParam();
		new CancelPaymentThread(this).start();
	}

	void onPayResult(String result) {
		PayResult payResult = new PayResult(result);
		// An answer without "9000" only shows its message, and the button stays enabled so the
		// user can try again.
		if (!result.contains("9000")) {
			AppUtils.showToast(this, payResult.getMessage());
			return;
		}
		// Disabled first so a second tap cannot start another payment.
		payButton.setEnabled(false);
		PaymentRecord payment = new PaymentRecord();
		payment.amount = Double.parseDouble(cancelCharge);
		payment.detail = orderInfo;
		payment.paypalPaymentId = outTradeNo;
		payment.paypalAppId = "YOUR_ALIPAY_PARTNER_ID";
		payment.paypalPaymentMode = getString(R.string.alipay);
		payment.paypalState = payResult.getResultStatus();
		payment.paypalAmount = payment.amount;
		payment.paypalCurrencyCode = "CNY";
		payment.cancellationFee = cancelCharge;
		payment.totalAmount = cancelCharge;
		Dialog progressDialog = AppUtils.showProgressDialog(this, getString(R.string.processing), false);
		new ReceiptEmailTask(this, notification, payment, progressDialog).execute();
	}
}
