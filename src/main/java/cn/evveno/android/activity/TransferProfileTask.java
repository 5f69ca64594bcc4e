package cn.evveno.android.activity;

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
	double						rating;
	String						eta;
	final TransferworkMessageActivity	activity;

	public TransferProfileTask(TransferworkMessageActivity transferworkMessageActivity, RequestNotification message) {
		this.activity = transferworkMessageActivity;
		this.message = message;
	}

	@Override
	protected Void doInBackground(Void... args) {

		try {
			com.brivelor.cloud.b.w request = com.brivelor.cloud.b.w.a(Uri.parse(message.requestUri));
			request.f();
			activity.status = request.f("status");

			service = request.a("service");
			
			//get user info
			com.brivelor.cloud.b.aa user = com.brivelor.cloud.b.aa.C(this.message.userName);
			String firstName = user.a("firstName");
			String lastName = user.a("lastName");
			fullName = firstName + " " + lastName;
			
			activity.userType = user.e();
			
			try {				
				message.avatar = user.a("avatar");
			} catch (Exception e) {
			}

			//calculate employee rating
			com.brivelor.cloud.b.d.b_2 ratingQuery = new com.brivelor.cloud.b.d.b_2(com.brivelor.cloud.b.d.a_2.a(com.brivelor.cloud.b.d.a_2.a("receiver",  message.userName),					
					com.brivelor.cloud.b.d.a_2.a("status", 7)));
			List<com.brivelor.cloud.b.w> requests = com.brivelor.cloud.b.b_2.a("Request").a(ratingQuery).a();
			double sumRate = 5.0;
			try {
				for (com.brivelor.cloud.b.w oneRequest : requests) {
					try {
						double employeeRating = oneRequest.c("employeeRating");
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
			com.brivelor.cloud.b.a_2 endLoc = request.j("location");
			com.brivelor.cloud.b.d.b_2 query = new com.brivelor.cloud.b.d.b_2(com.brivelor.cloud.b.d.a_2.a("userName",  message.userName));
			List<com.brivelor.cloud.b.w> driverLocs = com.brivelor.cloud.b.b_2.a("profile").a(query).a();
			for (com.brivelor.cloud.b.w oneDriverLoc : driverLocs) {
				com.brivelor.cloud.b.a_2 current = oneDriverLoc.j("location");
				currLat = current.c();
				currLng = current.b();
				
				// back to available
				oneDriverLoc.a("available", Boolean.valueOf(true));
				oneDriverLoc.c();
			}
			
			double latDistance = endLoc.c();
			double lngDistance = endLoc.b();
			
			double distance = AppUtils.calcDistance(latDistance, lngDistance, currLat, currLng);
			message.distance = AppUtils.formatTwoDecimals(distance * 1000);
			double totalTime = distance* 1000 / 15.0 * 60;    
			//add 15 mins to pick up time
			eta = AppUtils.roundToInt(totalTime)+15+" mins";
			
			return null;
		} catch (Exception e) {
			com.brivelor.cloud.b.b_2.a("YOUR_KII_APP_ID", "YOUR_KII_APP_KEY", com.brivelor.cloud.b.d_2.CN);
			SharedPreferences share = activity.getSharedPreferences("kiiUser", 0); // 设置存储方式
			String token = share.getString("token", "");
			try {
				com.brivelor.cloud.b.aa.l(token);				
				
				com.brivelor.cloud.b.w request = com.brivelor.cloud.b.w.a(Uri.parse(message.requestUri));
				request.f();
				activity.status = request.f("status");

				service = request.a("service");
				
				//get user info
				com.brivelor.cloud.b.aa user = com.brivelor.cloud.b.aa.C(message.userName);
				String firstName = user.a("firstName");
				String lastName = user.a("lastName");
				fullName = firstName + " " + lastName;
				
				activity.userType = user.e();
				
				try {				
					message.avatar = user.a("avatar");
				} catch (Exception e1) {
				}

				//calculate employee rating
				com.brivelor.cloud.b.d.b_2 ratingQuery = new com.brivelor.cloud.b.d.b_2(com.brivelor.cloud.b.d.a_2.a(com.brivelor.cloud.b.d.a_2.a("receiver",  message.userName),				
						com.brivelor.cloud.b.d.a_2.a("status", 7)));
				List<com.brivelor.cloud.b.w> requests = com.brivelor.cloud.b.b_2.a("Request").a(ratingQuery).a();
				double sumRate = 5.0;
				try {					
					for (com.brivelor.cloud.b.w oneRequest : requests) {
						try {
							double employeeRating = oneRequest.c("employeeRating");
							sumRate += employeeRating;
						} catch (Exception e1) {
						}
					}
				} catch (Exception e1) {
				}
				rating = sumRate/(requests.size() + 1);
			
				
				double currLat = 0D;
				double currLng = 0D;
				com.brivelor.cloud.b.a_2 endLoc = request.j("location");
				com.brivelor.cloud.b.d.b_2 query = new com.brivelor.cloud.b.d.b_2(com.brivelor.cloud.b.d.a_2.a("userName",  message.userName));
				List<com.brivelor.cloud.b.w> driverLocs = com.brivelor.cloud.b.b_2.a("profile").a(query).a();
				for (com.brivelor.cloud.b.w oneDriverLoc : driverLocs) {
					com.brivelor.cloud.b.a_2 current = oneDriverLoc.j("location");
					currLat = current.c();
					currLng = current.b();
					
					// back to available
					oneDriverLoc.a("available", Boolean.valueOf(true));
					oneDriverLoc.c();
				}
				
				double latDistance = endLoc.c();
				double lngDistance = endLoc.b();
				
				double distance = AppUtils.calcDistance(latDistance, lngDistance, currLat, currLng);
				message.distance = AppUtils.formatTwoDecimals(distance * 1000);
				double totalTime = distance* 1000 / 15.0 * 60;
				eta = (AppUtils.roundToInt(totalTime)+15)+" mins";		
				
				return null;
			} catch (Exception e2) {
				System.out.println("MessageActivity()" + e.getMessage());
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void data) {
		super.onPostExecute(data);
		if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
			activity.loadingDialog.dismiss();
		}
		ImageCallback imageCallback = new ProfileImageCallback(this);
		ImageLoader loader = new ImageLoader(activity.avatarView, AppConstants.cache, AppConstants.executor);
		Handler handler = new Handler();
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
		
		String employeeRate = AppUtils.formatOneDecimal(rating);
		double employeeRateValue = Double.parseDouble(employeeRate);
		if (employeeRateValue > 5) {
			employeeRate = "5.0";
			employeeRateValue = 5;
		}
		
		activity.ratingText.setText(employeeRate);
		activity.ratingBar.setRating((float) employeeRateValue);
	}

}
