/*
 * Loads the details of one service request in the background and fills the payment screen with
 * them. doInBackground reads the remote request object named by the notification's URI, formats
 * its start date and duration, copies its amount onto the activity, and looks up the receiver's
 * avatar and the current user's payment type. If the first attempt throws, it initializes the
 * backend again, logs in with the saved token and tries once more. onPostExecute then uses status
 * to show the payment form, open the rating screen, return to the main screen, or do nothing.
 */
package cn.evveno.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import cn.evveno.android.R;
import cn.evveno.android.model.RequestNotification;
import cn.evveno.android.util.AppConstants;
import cn.evveno.android.util.ImageCallback;
import cn.evveno.android.util.ImageLoader;
import cn.evveno.android.util.ImageUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class PaymentInfoTask extends AsyncTask<Void, Void, Void> {
	String avatarUrl;
	RequestNotification message;
	/**
	 * Stays -1 when message is null or both attempts fail, and onPostExecute then leaves the
	 * screen unchanged.
	 */
	int status = -1;
	Dialog progressDialog;
	/**
	 * sdf parses the stored "yyyy-MM-dd HH:mm" values; sdf2 turns the start into the "MMM dd,
	 * yyyy" text shown on screen.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
	SimpleDateFormat sdf2 = new SimpleDateFormat("MMM dd, yyyy", Locale.CHINA);
	String startTime;
	String duration;
	String paymentType;
	final TwilPaymentActivity activity;

	public PaymentInfoTask(TwilPaymentActivity activity, RequestNotification message, Dialog progressDialog) {
		this.activity=activity;
		this.message = message;
		this.progressDialog = progressDialog;
	}

	/**
	 * Fills status, startTime, duration, avatarUrl and paymentType on this task, and writes amount
	 * straight onto the activity, which PaymentResultHandler later parses.
	 */
	private void getMessageData() throws Exception {
		com.brivelor.cloud.acl.KiiObject postRequest = com.brivelor.cloud.acl.KiiObject.fromUri(Uri.parse(this.message.requestUri));
		postRequest.refresh();

		status = postRequest.getInt("status");

		String receiver = postRequest.getString("receiver");
		String startTimeStr = postRequest.getString("startDate");
		String endTimeStr = postRequest.getString("endDate");

		Date startTimeDate = sdf.parse(startTimeStr);

		startTime = sdf2.format(startTimeDate);

		Date endTime = sdf.parse(endTimeStr);
		// Difference in milliseconds between end and start, split below into whole days, then
		// hours, then minutes of what remains.
		long millionSeconds = endTime.getTime() - startTimeDate.getTime();

		// For example, 09:00 to 11:05 on the same day is 7,500,000 ms, giving day 0, hour 2 and
		// min 5, and so duration "02:05".
		long day = millionSeconds / (86400000L);
		long hour = (millionSeconds - day * 86400000L)
				/ (3600000L);
		long min = (millionSeconds - day * 86400000L - hour
				* 3600000L)
				/ (60000L);

		String hourStr;
		String minStr;

		// Hours and minutes under 10 get a leading zero so duration always has two digits on each
		// side of the colon.
		if (hour < 10) {
			hourStr = "0" + hour;
		} else {
			hourStr = String.valueOf(hour);
		}

		if (min < 10) {
			minStr = "0" + min;
		} else {
			minStr = String.valueOf(min);
		}
		// When the span rounds down to zero hours and zero minutes, "00:01" is shown, so a span
		// under one minute reads as one minute.
		if (hour == 0 && min == 0) {
			duration = "00:01";
		} else {
			duration = hourStr + ":" + minStr;
		}

		activity.amount = postRequest.getString("amount");

		// Failing to find the receiver or its avatar field leaves avatarUrl null, and the image
		// loader's callback then shows the default picture.
		try {
			com.brivelor.cloud.acl.KiiUser receiverUser = com.brivelor.cloud.acl.KiiUser.findUserByUserName(receiver);
			avatarUrl = receiverUser.getString("avatar");
		} catch (Exception e) {
		}

		com.brivelor.cloud.acl.KiiUser currentUser = com.brivelor.cloud.acl.KiiUser.getCurrent();
		paymentType = currentUser.getString("paymentType");
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// A null message skips loading, so status keeps -1.
			if (this.message != null) {
				getMessageData();
			}
		} catch (Exception e) {
			// Any failure in the first attempt re-initializes the backend and logs in again with
			// the token saved under "kiiUser", then repeats the whole load once; a second failure
			// is dropped.
			com.brivelor.cloud.acl.KiiApp.initialize("YOUR_KII_APP_ID", "YOUR_KII_APP_KEY", com.brivelor.cloud.acl.Site.CN);
			SharedPreferences share = activity.getSharedPreferences("kiiUser", Context.MODE_PRIVATE); // 设置存储方式
			String token = share.getString("token", "");

			try {
				com.brivelor.cloud.acl.KiiUser.logInWithToken(token);

				getMessageData();
			} catch (Exception ex) {
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void data) {
		super.onPostExecute(data);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Statuses 3, 4 and 5 show the payment form; 6 opens the rating screen; any other positive
		// status returns to MainActivity; zero or negative leaves this screen as it is.
		if (status == 3 || status == 4 || status == 5) {
			activity.dateText.setText(startTime);			
			
			activity.submitButton.setEnabled(true);
			// Parsing activity.amount throws if the load never set it, because this branch is
			// reached only after status was read.
			double currentCost = Double.parseDouble(activity.amount);
			double displayCost = 0.0;
			
			// A zero or negative amount hides the payment method and turns the submit button into
			// a rate action, while displayCost stays 0.0.
			if (currentCost <= 0) {
				activity.payMethodText.setVisibility(View.GONE);
				
				activity.submitButton.setText(activity.getString(R.string.rate));
			} else {
				activity.payMethodText.setVisibility(View.VISIBLE);
				// Only an exact match with the localized Alipay name selects method 1; any other
				// stored type selects method 2.
				if (paymentType.equals(activity.getString(R.string.alipay))) {
					//alipay as priority, then paypal
					activity.paymentMethod = 1;
				} else {					
					activity.paymentMethod = 2;
				}
				String paymentMethod = activity.getString(
						R.string.update_pay_method).replace("${paymentType}",
						paymentType);
				activity.payMethodText.setText(paymentMethod);
				displayCost = currentCost;
			}
			// The double is appended after the currency string, so an amount of 12.5 is shown as
			// the currency text followed by "12.5", and 0 as "0.0".
			activity.amountText.setText(activity
					.getString(R.string.money_currency) + displayCost);
			activity.durationText.setText(duration);

			ImageCallback imageCallback = new PaymentImageCallback(this);
			ImageLoader loader = new ImageLoader(activity.avatarView,
					AppConstants.cache, AppConstants.executor);
			Handler handler = new Handler();
			// A bitmap returned right away is cropped to a circle here; otherwise the default
			// image is shown, and the callback handed to the loader with this Handler can replace
			// it later.
			Bitmap image = loader.loadBitmap(avatarUrl, imageCallback, handler);
			if (image != null) {
				Bitmap destImage = ImageUtils.toRoundBitmap(image);
				activity.avatarView.setImageBitmap(destImage);
			} else {				
				activity.avatarView.setImageResource(R.drawable.profile_default);
			}
		} else {
			if (status == 6) {
				// final rating
				Intent gotoComment = new Intent(activity, CommentActivity.class);
				gotoComment.putExtra("notification", message);
				activity.startActivity(gotoComment);
				activity.finish();
			} else {
				// The "activity" extra tells MainActivity that the user came from the payment
				// screen.
				if (status > 0) {
					Intent intent = new Intent(activity, MainActivity.class);
					intent.putExtra("activity", "Payment");
					activity.startActivity(intent);
					activity.finish();
				}
			}
		}
	}

}
