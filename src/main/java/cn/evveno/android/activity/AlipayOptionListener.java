/*
 * Handles the Alipay choice in the payment-method dialog: it closes the dialog, records Alipay as
 * method 1 on the payment activity, and updates the label that shows the chosen method.
 */
package cn.evveno.android.activity;

import android.app.AlertDialog;
import android.view.View;
import android.view.View.OnClickListener;

import cn.evveno.android.R;

class AlipayOptionListener implements OnClickListener {
	final TwilPaymentActivity activity;
	
	private final AlertDialog editPaymentDialog;
	
	AlipayOptionListener(TwilPaymentActivity activity,AlertDialog editPaymentDialog){
		this.activity=activity;
		this.editPaymentDialog= editPaymentDialog;
	}
	
	
	@Override
	public void onClick(View v) {

		// The dialog may be null or already closed, so it is dismissed only when it is showing.
		if (editPaymentDialog != null && editPaymentDialog.isShowing()) {
			editPaymentDialog.dismiss();
		}

		// The value 1 is the same one PaymentInfoTask sets when the saved payment type matches the
		// Alipay string; PaypalOptionListener uses 2.
		activity.paymentMethod = 1;
		// The "${paymentType}" placeholder in the template string is replaced with the localized
		// Alipay name.
		String paymentMethod = activity.getString(R.string.update_pay_method).replace(
				"${paymentType}", activity.getString(R.string.alipay));
		activity.payMethodText.setText(paymentMethod);

	}
}
