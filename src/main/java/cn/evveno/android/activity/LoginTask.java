/*
 * Signs the user in on a background thread, then decides which screen to open. doInBackground logs
 * in and reads profile fields; for accounts with role 1 or 4 it saves the token and the entered
 * credentials to shared preferences and builds a RequestNotification from the newest pending
 * transfer or, failing that, the newest taken request. Whatever the role check gives, it then
 * replaces the local address table with the user's cloud addresses and calls
 * LoadHomeDataTask.loadMoney. Any failure becomes errorMessage; onPostExecute dismisses the
 * fragment's progress dialog and either routes by firstName, paymentVerifyState and
 * notificationType or shows errorMessage as a toast.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import cn.evveno.android.R;
import cn.evveno.android.dao.AddressDao;
import cn.evveno.android.model.Address;
import cn.evveno.android.model.RequestNotification;
import cn.evveno.android.task.LoadHomeDataTask;
import cn.evveno.android.util.AppUtils;

import com.brivelor.cloud.acl.KiiApp;
import com.brivelor.cloud.acl.KiiObject;
import com.brivelor.cloud.acl.KiiUser;
import com.brivelor.cloud.b.httperror.BadRequestException;
import com.brivelor.cloud.b.httperror.ConflictException;
import com.brivelor.cloud.b.httperror.ForbiddenException;
import com.brivelor.cloud.b.httperror.NotFoundException;
import com.brivelor.cloud.b.httperror.UnauthorizedException;
import com.brivelor.cloud.b.httperror.UnknownStatusException;
import com.brivelor.cloud.b.query.QueryClause;
import com.brivelor.cloud.b.query.CloudQuery;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

class LoginTask extends AsyncTask<Void, Void, Void> {
	KiiUser kiiUser;
	String username;
	String password;
	/**
	 * Null means success; any non-null value, including the no_account message, makes
	 * onPostExecute show a toast instead of opening a screen.
	 */
	String errorMessage;
	/**
	 * Starts empty, so a failed profile read sends the user to Register2Activity.
	 */
	String firstName = "";
	RequestNotification notification;
	/**
	 * Only 1 counts as verified; it stays 0 when the read fails, which leads to
	 * VaildateAlipayActivity.
	 */
	int paymentVerifyState;
	/**
	 * Stays 0 when no notification is found; 9 marks a transfer entry, otherwise the status of the
	 * Request object is used.
	 */
	int notificationType;
	/**
	 * Only the value "cancelService" changes routing, in the default branch of onPostExecute.
	 */
	String paymentId;
	final LoginFragment loginFragment;

	public LoginTask(LoginFragment loginFragment,String username, String password) {
		this.loginFragment = loginFragment;
		this.username = username;
		this.password = password;
	}

	@Override
	protected Void doInBackground(Void... params) {

		try {
			// A failed login throws one of the typed HTTP exceptions caught below, so none of the
			// following steps run.
			kiiUser = KiiUser.logIn(username, password);
			try {
				// Both reads share one try, so if firstName cannot be read paymentVerifyState is
				// never read and stays 0.
				firstName = kiiUser.getString("firstName");
				paymentVerifyState = kiiUser.getInt("verifyPaymentMethod");
			} catch (Exception e) {
			}

			try {
				int role = kiiUser.getInt("role");
				// Other roles get the no_account message, but the address sync below still runs
				// for them.
				if (role == 1 || role == 4) {
					SharedPreferences.Editor edit = loginFragment.getActivity()
							.getSharedPreferences("kiiUser",
									Activity.MODE_PRIVATE).edit();
					edit.putString("token", kiiUser.getAccessToken());
					edit.putString("userName", kiiUser.getUserName());
					// Clearing isLogout makes the next LoginFragment.initViews pre-fill the
					// credentials saved below.
					edit.putBoolean("isLogout", false);
					edit.commit();

					SharedPreferences.Editor login = loginFragment.getActivity()
							.getSharedPreferences("login", Activity.MODE_PRIVATE)
							.edit();
					// Saves the name without the dial code added in onClick, plus the country
					// fields, so the flag and number can be restored next time.
					login.putString("name", loginFragment.loginName);
					login.putString("password", password);
					login.putString("photoPath", loginFragment.countryIso);
					login.putString("countryCode", loginFragment.countryCode);
					login.putInt("index", loginFragment.loginType);
					login.commit();

					// First looks for the newest "transferwork" entry addressed to this user with
					// status 0; setLimit(1) means the loop runs at most once.
					QueryClause clause1 = QueryClause.equals("receiver",
							kiiUser.getUserName());
					QueryClause clause2 = QueryClause.equals("status", 0);
					CloudQuery query = new CloudQuery(
							QueryClause.and(clause1, clause2));
					query.setLimit(1);
					query.orderByDescending("_created");
					List<KiiObject> requests = KiiApp.bucket("transferwork")
							.query(query).getResults();
					if (requests != null && requests.size() > 0) {
						for (KiiObject request : requests) {
							notificationType = 9;
							notification = new RequestNotification();
							notification.userName = request.getString("userName");
							notification.distanceEta = request.getString("service");
							notification.sender = request.getString("sender");
							notification.receiver = request.getString("receiver");
							notification.requestUri = request.getString("messageUri");
							String timeStr = request.getString("createDate");
							// A createDate that does not match dateFormat throws, and the catch
							// below turns that into errorMessage.
							Date date = loginFragment.dateFormat.parse(timeStr);
							notification.requestTime = date.getTime();
						}
					} else {
						// With no pending transfer, takes the newest of this user's own Request
						// objects whose receiver is not empty.
						QueryClause clause3 = QueryClause.equals("userName",
								kiiUser.getUserName());
						QueryClause clause4 = QueryClause.notEquals("receiver", "");
						CloudQuery takenQuery = new CloudQuery(
								QueryClause.and(clause3, clause4));
						takenQuery.setLimit(1);
						takenQuery.orderByDescending("_created");
						List<KiiObject> takenRequests = kiiUser.bucket("Request")
								.query(takenQuery).getResults();
						for (KiiObject tmp : takenRequests) {
							// Failures here are ignored, keeping whichever fields were set before
							// the failing read.
							try {
								notificationType = tmp.getInt("status");
								notification = new RequestNotification();
								// The fields map crosswise here: the object's userName becomes
								// notification.receiver and its receiver becomes
								// notification.userName.
								notification.receiver = tmp.getString("userName");
								notification.distanceEta = tmp.getString("service");
								notification.userName = tmp.getString("receiver");
								notification.requestUri = tmp.toUri().toString();
								notification.total = tmp.getString("distanceETA");
								String timeStr = tmp.getString("messageDate");
								Date date = loginFragment.dateFormat.parse(timeStr);
								notification.requestTime = date.getTime();
								paymentId = tmp.getString("paymentId");
							} catch (Exception e) {
							}

						}
					}

				} else {
					errorMessage = loginFragment.getString(R.string.no_account);
				}
			} catch (Exception e) {
				errorMessage = e.getMessage();
			}
			// Local addresses are deleted before the cloud query, so if the query throws the table
			// is left empty.
			AddressDao addressDao = AddressDao.getInstance();
			addressDao.deleteAll(loginFragment.getActivity());
			CloudQuery adrQuery = new CloudQuery();
			List<KiiObject> kiiAddresses = kiiUser.bucket("Address")
					.query(adrQuery).getResults();
			for (KiiObject tmp : kiiAddresses) {
				try {
					Address address = new Address();
					address.id = tmp.getInt("addressId");
					address.addressline1 = tmp.getString("addressline1");
					address.addressline2 = tmp.getString("addressline2");
					address.city = tmp.getString("city");
					address.label = tmp.getString("label");
					// Only a cloud value of 1 sets selected; any other value leaves the field as
					// constructed.
					if (tmp.getInt("selected") == 1) {
						address.selected = 1;
					}
					// Each address has its own try, so one bad record is skipped without stopping
					// the rest.
					addressDao.insert(loginFragment.getActivity(), address);
				} catch (Exception e) {
				}

			}
			LoadHomeDataTask.loadMoney(loginFragment.getActivity());
		} catch (BadRequestException exception) {
			// Maps a bad request to a message naming the phone or email form of the login.
			switch (loginFragment.loginType) {
			case 0:
				errorMessage = loginFragment.getString(R.string.login_phone_error);
				break;
			case 1:
				errorMessage = loginFragment.getString(R.string.login_email_error);
				break;
			}
		} catch (UnauthorizedException exception) {
			// These HTTP errors take the "error_description" field of the JSON response body as
			// the message.
			String error = exception.getResponseBody();
			Map<String, String> map;
			map = AppUtils.parseJsonToMap(error);
			errorMessage = map.get("error_description");

		} catch (ForbiddenException exception) {
			String error = exception.getResponseBody();
			Map<String, String> map;
			map = AppUtils.parseJsonToMap(error);
			errorMessage = map.get("error_description");
		} catch (ConflictException exception) {
			String error = exception.getResponseBody();
			Map<String, String> map;
			map = AppUtils.parseJsonToMap(error);
			errorMessage = map.get("error_description");

		} catch (NotFoundException exception) {
			String error = exception.getResponseBody();
			Map<String, String> map;
			map = AppUtils.parseJsonToMap(error);
			errorMessage = map.get("error_description");

		} catch (UnknownStatusException exception) {
			String error = exception.getResponseBody();
			Map<String, String> map;
			map = AppUtils.parseJsonToMap(error);
			errorMessage = map.get("error_description");

		} catch (IOException e) {

			errorMessage = e.getMessage();
		} catch (Exception ex) {
			errorMessage = ex.getMessage();
		}

		return null;
	}

	/**
	 * Opens MainActivity with the extras of the default branch below, for the screens that finish
	 * a sign-in.
	 */
	static void openHome(Activity activity) {
		Intent intent = new Intent(activity, MainActivity.class);
		intent.putExtra("Request", true);
		intent.putExtra("activity", "Open Home Page");
		activity.startActivity(intent);
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// The dialog was created in LoginFragment.onClick and is dismissed before any routing or
		// toast.
		if(loginFragment.progressDialog != null && loginFragment.progressDialog.isShowing()){
			loginFragment.progressDialog.dismiss();
		}
		if (this.errorMessage == null) {
			// Checks run in order: a missing firstName opens registration, then an unverified
			// payment opens VaildateAlipayActivity, and only then does notificationType pick the
			// screen.
			if (firstName != null && firstName.length() > 0) {
				if (paymentVerifyState == 1) {
					// Types 1 and 2 open request details, 3 to 5 payment, 6 comments and 9 the
					// transfer message; 0 (no notification) and other values fall to the default
					// branch.
					switch (notificationType) {
					case 1:
					case 2:
						Intent intent = new Intent(loginFragment.getActivity(),
								RequestDetailActivity.class);
						intent.putExtra("notification", notification);
						intent.putExtra("Request", true);
						loginFragment.getActivity().startActivity(intent);
						break;
					case 3:
					case 4:
					case 5:
						Intent paymentIntent = new Intent(loginFragment.getActivity(),
								TwilPaymentActivity.class);
						paymentIntent.putExtra("notification", notification);
						paymentIntent.putExtra("Request", true);
						loginFragment.getActivity().startActivity(paymentIntent);
						break;
					case 6:
						Intent commentIntent = new Intent(loginFragment.getActivity(),
								CommentActivity.class);
						commentIntent.putExtra("notification", notification);
						loginFragment.getActivity().startActivity(commentIntent);
						break;
					case 9:
						Intent transferIntent = new Intent(loginFragment.getActivity(),
								TransferworkMessageActivity.class);
						transferIntent.putExtra("notification", notification);
						loginFragment.getActivity().startActivity(transferIntent);
						break;
					default:
						// paymentId is set only in the Request branch, e.g. an object whose
						// paymentId is "cancelService" opens CancelPaymentActivity.
						if ("cancelService".equals(paymentId)) {
							Intent cancelIntent = new Intent(loginFragment.getActivity(),
									CancelPaymentActivity.class);
							cancelIntent.putExtra("notification", notification);
							loginFragment.getActivity().startActivity(cancelIntent);
						} else {
							Intent homeIntent = new Intent(loginFragment.getActivity(),
									MainActivity.class);
							homeIntent.putExtra("Request", true);
							homeIntent.putExtra("activity", "Open Home Page");
							loginFragment.getActivity().startActivity(homeIntent);
						}
						break;
					}
				} else {
					Intent intent = new Intent(loginFragment.getActivity(),
							VaildateAlipayActivity.class);
					loginFragment.startActivity(intent);
				}
			} else {
				Intent intent = new Intent(loginFragment.getActivity(),
						Register2Activity.class);
				loginFragment.startActivity(intent);
			}
		} else {
			AppUtils.showToast(loginFragment.getActivity(), this.errorMessage);
		}

	}

}
