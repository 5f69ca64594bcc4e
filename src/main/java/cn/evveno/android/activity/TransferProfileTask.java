/*
 * Loads the profile shown on the transfer message screen. doInBackground reads the remote request
 * and the other user named in the notification, computes an average rating from that user's
 * finished requests, marks their profile records available, and estimates distance and arrival
 * time from the stored locations. It writes status and userType onto the activity and avatar and
 * distance onto the notification, and keeps service, name, rating and eta on the task. If any step
 * throws, it re-initializes the backend, logs in with the saved token and runs the same steps once
 * more. onPostExecute then fills the screen's views.
 */
package cn.evveno.android.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import cn.evveno.android.R;
import cn.evveno.android.model.RequestNotification;
import cn.evveno.android.util.AppConstants;
import cn.evveno.android.util.AppUtils;
import cn.evveno.android.util.ImageCallback;
import cn.evveno.android.util.ImageLoader;
import cn.evveno.android.util.ImageUtils;

import java.util.List;

class TransferProfileTask extends AsyncTask<Void, Void, Void> {
	private RequestNotification	message;
	String						service;
	String						fullName;
	/**
	 * Average of the matching ratings with a built-in 5.0 counted as one extra vote; onPostExecute
	 * caps it at 5.
	 */
	double						rating;
	/**
	 * Text of the form "<minutes> mins", including a fixed 15 minutes added for pick-up.
	 */
	String						eta;
	final TransferworkMessageActivity	activity;

	public TransferProfileTask(TransferworkMessageActivity transferworkMessageActivity, RequestNotification message) {
		this.activity = transferworkMessageActivity;
		this.message = message;
	}

	@Override
	protected Void doInBackground(Void... args) {

		try {
			com.brivelor.cloud.acl.KiiObject request = com.brivelor.cloud.acl.KiiObject.fromUri(Uri.parse(message.requestUri));
			request.refresh();
			// status and userType are written straight onto the activity from this background
			// thread.
			activity.status = request.getInt("status");

			service = request.getString("service");
			
			//get user info
			com.brivelor.cloud.acl.KiiUser user = com.brivelor.cloud.acl.KiiUser.findUserByUserName(this.message.userName);
			String firstName = user.getString("firstName");
			String lastName = user.getString("lastName");
			fullName = firstName + " " + lastName;
			
			activity.userType = user.getPhone();
			
			// A missing avatar field leaves message.avatar as it was, and onPostExecute then falls
			// back to the default image.
			try {				
				message.avatar = user.getString("avatar");
			} catch (Exception e) {
			}

			//calculate employee rating
			com.brivelor.cloud.b.query.CloudQuery ratingQuery = new com.brivelor.cloud.b.query.CloudQuery(com.brivelor.cloud.b.query.QueryClause.and(com.brivelor.cloud.b.query.QueryClause.equals("receiver",  message.userName),					
					com.brivelor.cloud.b.query.QueryClause.equals("status", 7)));
			List<com.brivelor.cloud.acl.KiiObject> requests = com.brivelor.cloud.acl.KiiApp.bucket("Request").query(ratingQuery).getResults();
			// The sum starts at 5.0 and the divisor adds one, so with no finished requests the
			// rating is 5.0, and ratings 4 and 3 give (5 + 4 + 3) / 3 = 4.0.
			double sumRate = 5.0;
			try {
				for (com.brivelor.cloud.acl.KiiObject oneRequest : requests) {
					// A request without a readable employeeRating adds nothing to the sum but
					// still counts in requests.size(), which lowers the average: one rating of 4
					// plus one missing gives (5 + 4) / 3 = 3.0.
					try {
						double employeeRating = oneRequest.getDouble("employeeRating");
						sumRate += employeeRating;
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
			}
			rating = sumRate/(requests.size() + 1);
		
			
			//get driver current location
			double currLat = 0D;
			double currLng = 0D;
			com.brivelor.cloud.acl.KiiValue endLoc = request.get("location");
			com.brivelor.cloud.b.query.CloudQuery query = new com.brivelor.cloud.b.query.CloudQuery(com.brivelor.cloud.b.query.QueryClause.equals("userName",  message.userName));
			List<com.brivelor.cloud.acl.KiiObject> driverLocs = com.brivelor.cloud.acl.KiiApp.bucket("profile").query(query).getResults();
			// Every matching profile record is set available and saved; when several match, the
			// location of the last one is used, and when none match the current position stays at
			// 0, 0.
			for (com.brivelor.cloud.acl.KiiObject oneDriverLoc : driverLocs) {
				com.brivelor.cloud.acl.KiiValue current = oneDriverLoc.get("location");
				currLat = current.getLatitude();
				currLng = current.getLongitude();
				
				// back to available
				oneDriverLoc.setBoolean("available", true);
				oneDriverLoc.save();
			}
			
			double endLat = endLoc.getLatitude();
			double endLng = endLoc.getLongitude();
			
			// Arguments go in longitude then latitude order, destination first and current
			// position second.
			double distance = AppUtils.calcDistance(endLng, endLat, currLng, currLat);
			message.distance = AppUtils.formatTwoDecimals(distance * 1000);
			// Distance is multiplied by 1000, divided by 15.0 and multiplied by 60; for example a
			// distance of 0.01 gives 10 / 15.0 * 60 = 40.0, and eta then reads "55 mins".
			double totalTime = distance* 1000 / 15.0 * 60;    
			//add 15 mins to pick up time
			eta = AppUtils.roundToInt(totalTime)+15+" mins";
			
			return null;
		} catch (Exception e) {
			com.brivelor.cloud.acl.KiiApp.initialize("YOUR_KII_APP_ID", "YOUR_KII_APP_KEY", com.brivelor.cloud.acl.Site.CN);
			SharedPreferences share = activity.getSharedPreferences("kiiUser", Context.MODE_PRIVATE); // 设置存储方式
			String token = share.getString("token", "");
			try {
				com.brivelor.cloud.acl.KiiUser.logInWithToken(token);				
				
				com.brivelor.cloud.acl.KiiObject request = com.brivelor.cloud.acl.KiiObject.fromUri(Uri.parse(message.requestUri));
				request.refresh();
				activity.status = request.getInt("status");

				service = request.getString("service");
				
				//get user info
				com.brivelor.cloud.acl.KiiUser user = com.brivelor.cloud.acl.KiiUser.findUserByUserName(message.userName);
				String firstName = user.getString("firstName");
				String lastName = user.getString("lastName");
				fullName = firstName + " " + lastName;
				
				activity.userType = user.getPhone();
				
				try {				
					message.avatar = user.getString("avatar");
				} catch (Exception e1) {
				}

				//calculate employee rating
				com.brivelor.cloud.b.query.CloudQuery ratingQuery = new com.brivelor.cloud.b.query.CloudQuery(com.brivelor.cloud.b.query.QueryClause.and(com.brivelor.cloud.b.query.QueryClause.equals("receiver",  message.userName),				
						com.brivelor.cloud.b.query.QueryClause.equals("status", 7)));
				List<com.brivelor.cloud.acl.KiiObject> requests = com.brivelor.cloud.acl.KiiApp.bucket("Request").query(ratingQuery).getResults();
				double sumRate = 5.0;
				try {					
					for (com.brivelor.cloud.acl.KiiObject oneRequest : requests) {
						try {
							double employeeRating = oneRequest.getDouble("employeeRating");
							sumRate += employeeRating;
						} catch (Exception e1) {
						}
					}
				} catch (Exception e1) {
				}
				rating = sumRate/(requests.size() + 1);
			
				
				double currLat = 0D;
				double currLng = 0D;
				com.brivelor.cloud.acl.KiiValue endLoc = request.get("location");
				com.brivelor.cloud.b.query.CloudQuery query = new com.brivelor.cloud.b.query.CloudQuery(com.brivelor.cloud.b.query.QueryClause.equals("userName",  message.userName));
				List<com.brivelor.cloud.acl.KiiObject> driverLocs = com.brivelor.cloud.acl.KiiApp.bucket("profile").query(query).getResults();
				for (com.brivelor.cloud.acl.KiiObject oneDriverLoc : driverLocs) {
					com.brivelor.cloud.acl.KiiValue current = oneDriverLoc.get("location");
					currLat = current.getLatitude();
					currLng = current.getLongitude();
					
					// back to available
					oneDriverLoc.setBoolean("available", true);
					oneDriverLoc.save();
				}
				
				double endLat = endLoc.getLatitude();
				double endLng = endLoc.getLongitude();
				
				double distance = AppUtils.calcDistance(endLng, endLat, currLng, currLat);
				message.distance = AppUtils.formatTwoDecimals(distance * 1000);
				double totalTime = distance* 1000 / 15.0 * 60;
				eta = (AppUtils.roundToInt(totalTime)+15)+" mins";		
				
				return null;
			} catch (Exception e2) {
				// Only the message of the first exception is printed; if the retry failed, fields
				// not yet set stay null or zero and are shown that way.
				System.out.println("MessageActivity()" + e.getMessage());
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void data) {
		super.onPostExecute(data);
		// The loading dialog belongs to the activity and is dismissed only if it still exists and
		// is showing.
		if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
			activity.loadingDialog.dismiss();
		}
		ImageCallback imageCallback = new ProfileImageCallback(this);
		ImageLoader loader = new ImageLoader(activity.avatarView, AppConstants.cache, AppConstants.executor);
		Handler handler = new Handler();
		// A bitmap returned at once is cropped and shown here; on null the default image is set,
		// and ProfileImageCallback replaces it only if it later receives a bitmap.
		Bitmap image = loader.loadBitmap(message.avatar, imageCallback, handler);
		if (image != null) {
			Bitmap destImage = ImageUtils.toRoundBitmap(image);
			activity.avatarView.setImageBitmap(destImage);
		} else {
			activity.avatarView.setImageResource(R.drawable.profile_default);
		}

		activity.serviceText.setText(service);
		activity.nameText.setText(fullName);
		activity.etaText.setText(String.valueOf(eta));
		
		// The rating is rounded to one decimal as text, then parsed back so the same value drives
		// both the label and the rating bar.
		String employeeRate = AppUtils.formatOneDecimal(rating);
		double employeeRateValue = Double.parseDouble(employeeRate);
		// Values above 5 are shown as "5.0" and as five stars.
		if (employeeRateValue > 5) {
			employeeRate = "5.0";
			employeeRateValue = 5;
		}
		
		activity.ratingText.setText(employeeRate);
		activity.ratingBar.setRating((float) employeeRateValue);
	}

}
