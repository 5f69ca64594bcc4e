/*
 * After a payment succeeds, marks the promo code used on the paid request as used in the current
 * user's stored list, then sends a "Completed" event with the date, user name and amount to
 * Mixpanel. The two steps sit in separate try blocks, so a failed promo update does not stop the
 * tracking and neither failure is reported.
 */
package cn.evveno.android.activity;

import android.net.Uri;

import cn.evveno.android.model.PaymentRecord;

import java.text.DecimalFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

class PromoCompleteThread extends Thread {
	private final PaymentRecord payment;
	final PaymentResultHandler handler;

	PromoCompleteThread(PaymentResultHandler handler, PaymentRecord payment) {
		this.handler = handler;
		this.payment = payment;
	}
	
	public void run() {
		try {
			com.brivelor.cloud.acl.KiiObject request = com.brivelor.cloud.acl.KiiObject.fromUri(Uri.parse(handler.activity.notification.requestUri));
			request.refresh();

			com.brivelor.cloud.acl.KiiUser user = com.brivelor.cloud.acl.KiiUser.getCurrent();
			String usedCode = request.getString("code");
			JSONArray promoCodes = user.getJsonArray("promocode");
			
			JSONArray codes = new JSONArray();
			// Each entry is copied into a new array, and any entry whose code equals the request's
			// code gets "use" set to 1; if several entries match, all are marked.
			for (int i = 0; i < promoCodes.length(); i++) {
				JSONObject json = promoCodes.getJSONObject(i);
				if (json.getString("code").equals(usedCode)) {
					json.put("use", 1);
				}
				
				codes.put(json);
			}
			// The rebuilt array replaces the old one and update() writes it back to the server.
			user.setJsonArray("promocode", codes);
			user.update();
		} catch (Exception e) {
		}

		// Amounts are shown with one decimal place and at least one integer digit, for example
		// 12.345 as "12.3" and 3 as "3.0".
		DecimalFormat format = new DecimalFormat("#####0.0");
		try {			
			MixpanelAPI mixpanelInstance = MixpanelAPI.getInstance(handler.activity, "YOUR_MIXPANEL_TOKEN");
			JSONObject props = new JSONObject();
			props.put("Date Time", handler.activity.dateFormat.format(new Date()));
			props.put("User ID", com.brivelor.cloud.acl.KiiUser.getCurrent().getUserName());
			props.put("Payment Amount", format.format(payment.amount));
			mixpanelInstance.track("Completed", props);
		} catch (Exception e) {
		}
	}
}
