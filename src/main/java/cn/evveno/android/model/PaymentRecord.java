package cn.evveno.android.model;

import java.io.Serializable;

/**
 * A payment made for a request, passed as the "Payment" extra and used for the receipt.
 */
public class PaymentRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	public double amount;
	public String detail;
	public String paypalPaymentId;
	public String paypalAppId;
	public String paypalPaymentMode;
	public String paypalState;
	public double paypalAmount;
	public String paypalCurrencyCode;
	public String cancellationFee;
	public String totalAmount;
}
