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
	final PaymentResultHandler outerCls;

	PromoCompleteThread(PaymentResultHandler outerCls, PaymentRecord payment) {
		this.outerCls = outerCls;
		this.payment = payment;
	}
	
	public void run() {
		try {
			com.brivelor.cloud.acl.KiiObject promo = com.brivelor.cloud.acl.KiiObject.fromUri(Uri.parse(outerCls.activity.notification.requestUri));
			promo.refresh();

			com.brivelor.cloud.acl.KiiUser poster = com.brivelor.cloud.acl.KiiUser.getCurrent();
			String category = promo.getString("code");
			JSONArray seller = poster.getJsonArray("promocode");
			
			JSONArray codes = new JSONArray();
			for (int i = 0; i < seller.length(); i++) {
				JSONObject json = seller.getJSONObject(i);
				if (json.getString("code").equals(category)) {
					json.put("use", 1);
				}
				
				codes.put(json);
			}
			poster.setJsonArray("promocode", codes);
			poster.update();
		} catch (Exception e) {
		}

		DecimalFormat format = new DecimalFormat("#####0.0");
		try {			
			MixpanelAPI mixpanelInstance = MixpanelAPI.getInstance(outerCls.activity, "YOUR_MIXPANEL_TOKEN");
			JSONObject props = new JSONObject();
			props.put("Date Time", outerCls.activity.dateFormat.format(new Date()));
			props.put("User ID", com.brivelor.cloud.acl.KiiUser.getCurrent().getUserName());
			props.put("Payment Amount", format.format(payment.amount));
			mixpanelInstance.track("Completed", props);
		} catch (Exception e) {
		}
	}
}
