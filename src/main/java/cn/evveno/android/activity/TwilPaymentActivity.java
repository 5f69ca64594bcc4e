/*
 * Shows what a finished job costs and lets the user pay it. onCreate reads the RequestNotification
 * from the "notification" extra and starts PaymentInfoTask behind a progress dialog, with submit
 * disabled at that point. The pay-method label opens a chooser whose Alipay and PayPal rows each
 * get a listener holding that dialog. On submit, amount is parsed. Zero or less goes straight to
 * PaymentConfirmTask, paymentMethod 1 builds an Alipay order string and starts
 * AlipayPaymentThread, and any other method only shows a toast. payHandler is a
 * PaymentResultHandler bound to this activity.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evveno.android.R;
import cn.evveno.android.model.RequestNotification;
import cn.evveno.android.task.PaymentConfirmTask;
import cn.evveno.android.util.AppUtils;

import java.text.SimpleDateFormat;

/**
 * Shows what the finished job costs and pays it, or goes on to the rating when nothing is due.
 */
public class TwilPaymentActivity extends Activity implements View.OnClickListener {

	/**
	 * Price as text. onClick parses it with Double.parseDouble on submit, so it must hold a number
	 * before submit can be pressed.
	 */
	String amount;
	String paymentDetail;
	RequestNotification notification;
	int payFlag = 1;
	Handler payHandler = new PaymentResultHandler(this);
	/**
	 * 1 Alipay, 2 PayPal.
	 */
	int paymentMethod;
	TextView payMethodText;
	TextView dateText;
	TextView amountText;
	TextView durationText;
	Button submitButton;
	ImageView avatarView;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twil_payment_layout);

		payMethodText = (TextView) findViewById(R.id.txt_pay_method);
		dateText = (TextView) findViewById(R.id.txt_date);
		amountText = (TextView) findViewById(R.id.txt_amount);
		durationText = (TextView) findViewById(R.id.txt_duration);
		submitButton = (Button) findViewById(R.id.btn_submit);
		avatarView = (ImageView) findViewById(R.id.iv_avatar);
		payMethodText.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		// Starts disabled. Enabling it is only sound once amount holds a number, because submit
		// parses amount straight away.
		submitButton.setEnabled(false);

		notification = (RequestNotification) getIntent().getSerializableExtra("notification");
		Dialog progressDialog = AppUtils.showProgressDialog(this, getString(R.string.processing), false);
		new PaymentInfoTask(this, notification, progressDialog).execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_pay_method:
			View view = getLayoutInflater().inflate(R.layout.pay_method_layout, null);
			AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
			view.findViewById(R.id.txt_alipay).setOnClickListener(new AlipayOptionListener(this, dialog));
			view.findViewById(R.id.txt_paypal).setOnClickListener(new PaypalOptionListener(this, dialog));
			dialog.show();
			break;
		case R.id.btn_submit:
			double cost = Double.parseDouble(amount);
			// A cost of zero or less, e.g. "0.00", skips the payment provider and confirms the
			// request directly.
			if (cost <= 0) {
				Dialog progressDialog = AppUtils.showProgressDialog(this, getString(R.string.processing), false);
				new PaymentConfirmTask(this, notification, progressDialog).execute();
			} else if (paymentMethod == 1) {
				// The built order, then "&", then the sign-type parameter. The result is kept in
				// paymentDetail and also given to the payment thread.
				paymentDetail = AppUtils.buildPayOrderString(getString(R.string.service), cost,
						AppUtils.generateOutTradeNo(), "YOUR_ALIPAY_NOTIFY_URL") + "&" + AppUtils.getSignTypeParam();
				new AlipayPaymentThread(this, paymentDetail).start();
			} else {
				AppUtils.showToast(this, getString(R.string.paypal_unavailable));
			}
			break;
		}
	}
}
