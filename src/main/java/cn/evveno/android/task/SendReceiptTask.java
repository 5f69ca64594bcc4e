/*
 * Builds a JSON mail message for the current user on a background thread, posts it to a mail API
 * and logs the outcome. doInBackground hands off to sendReceipt, which reads the booking and
 * payment data from the owning ReceiptEmailTask and has that task render the HTML body. The result
 * is always null, so success or failure shows only in the log.
 */
package cn.evveno.android.task;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import com.brivelor.cloud.acl.KiiUser;

/**
 * Mails the receipt of a ReceiptEmailTask, as PaymentReceiptEmailTask does; ReceiptEmailTask runs
 * PaymentReceiptEmailTask, and nothing runs this one.
 */
class SendReceiptTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Supplies buildReceiptHtml and the bookingDetails and paymentInfo fields, all read at send
	 * time.
	 */
	final ReceiptEmailTask owner;
	SendReceiptTask(ReceiptEmailTask owner) {
		this.owner = owner;
	}

	protected Void sendReceipt(Void... param) {

		JSONObject job = new JSONObject();

		KiiUser kiiUser = KiiUser.getCurrent();
		try {
			// With nobody logged in, no request is made.
			if (kiiUser != null) {

				String firstName = kiiUser.getString("firstName");
				String lastName = kiiUser.getString("lastName");

				job.put("From", "Example<payments@company.example>");
				job.put("Subject", "示例服务收据");
				// The recipient is written as "First Last<address>" from the user's firstName and
				// lastName attributes and e-mail address.
				job.put("To", firstName + " " + lastName + "<"
						+ kiiUser.getEmail() + ">");
				job.put("Bcc", "staff<staff@company.example>");

				job.put("HtmlBody", owner.buildReceiptHtml(kiiUser,
						owner.bookingDetails, owner.paymentInfo));

				Log.i("sendEmail----", job.toString());
				HttpPost request = new HttpPost(
						System.getProperty("evveno.mail.url", "http://api.postmarkapp.com/email"));
				request.addHeader("Accept", "application/json");
				request.addHeader("Content-Type",
						"application/json; charset=utf-8");
				request.addHeader("X-Postmark-Server-Token",
						"YOUR_POSTMARK_SERVER_TOKEN");
				StringEntity params = new StringEntity(job.toString(), "UTF-8");
				params.setContentType("application/json");
				request.setEntity(params);
				DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
					HttpResponse resp = httpClient.execute(request);
					InputStream responseStream = resp.getEntity().getContent();

					BufferedReader in = new BufferedReader(
							new InputStreamReader(responseStream));
					String line = "";
					StringBuilder str = new StringBuilder();
					// Collects the whole reply, one newline per line, before parsing it as JSON.
					while ((line = in.readLine()) != null) {
						str.append(line + "\n");
					}
					String response = str.toString();

					JSONObject responseJson = new JSONObject(response);
					String msg = responseJson.optString("Message");
					String errcode = responseJson.optString("ErrorCode");
					String tomail = responseJson.optString("To");
					Log.i("sendEmail----", "Message..." + msg + ".." + errcode
							+ "to " + tomail);
					responseStream.close();
					// An ErrorCode of "0" means the mail was accepted. optString gives "" for a
					// missing key, so a reply without ErrorCode is logged as a failure. Both
					// branches end the task the same way and differ only in what they log.
					if (errcode != null && errcode.equalsIgnoreCase("0")) {
						Log.i("sendEmail----", "Mail Sent to.." + tomail);
						return null;
					} else {
						Log.i("sendEmail----", "Sending Fail.." + msg);
						return null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

		} catch (Exception e) {

		}

		return null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return sendReceipt(params);
	}
}
