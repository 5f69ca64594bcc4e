package cn.evveno.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import cn.evveno.android.R;
import cn.evveno.android.dao.AddressDao;
import cn.evveno.android.model.Address;
import cn.evveno.android.model.RequestNotification;
import cn.evveno.android.util.AppUtils;

import com.brivelor.cloud.acl.Kii;
import com.brivelor.cloud.acl.KiiObject;
import com.brivelor.cloud.acl.KiiUser;
import com.brivelor.cloud.b.httperror.b_2;
import com.brivelor.cloud.b.httperror.d_2;
import com.brivelor.cloud.b.httperror.f_2;
import com.brivelor.cloud.b.httperror.g_2;
import com.brivelor.cloud.b.httperror.i_2;
import com.brivelor.cloud.b.httperror.j_2;
import com.brivelor.cloud.b.query.KiiClause;
import com.brivelor.cloud.b.query.KiiQuery;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

class LoginTask extends AsyncTask<Void, Void, Void> {
	KiiUser kiiUser;
	String username;
	String password;
	String errorMessage;
	String firstName = "";
	RequestNotification notification;
	int paymentVerifyState;
	int notificationType;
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
			kiiUser = KiiUser.d(username, password);
			try {
				firstName = kiiUser.a("firstName");
				paymentVerifyState = kiiUser.f("verifyPaymentMethod");
			} catch (Exception e) {
			}

			try {
				int role = kiiUser.f("role");
				if (role == 1 || role == 4) {
					SharedPreferences.Editor edit = loginFragment.getActivity()
							.getSharedPreferences("kiiUser",
									Activity.MODE_PRIVATE).edit();
					edit.putString("token", kiiUser.h());
					edit.putString("userName", kiiUser.c());
					edit.putBoolean("isLogout", false);
					edit.commit();

					SharedPreferences.Editor login = loginFragment.getActivity()
							.getSharedPreferences("login", Activity.MODE_PRIVATE)
							.edit();
					login.putString("name", loginFragment.loginName);
					login.putString("password", password);
					login.putString("photoPath", loginFragment.countryIso);
					login.putString("countryCode", loginFragment.countryCode);
					login.putInt("index", loginFragment.loginType);
					login.commit();

					KiiClause clause1 = KiiClause.a("receiver",
							kiiUser.c());
					KiiClause clause2 = KiiClause.a("status", 0);
					KiiQuery query = new KiiQuery(
							KiiClause.a(clause1, clause2));
					query.a(1);
					query.a("_created");
					List<KiiObject> requests = Kii.a("transferwork")
							.a(query).a();
					if (requests != null && requests.size() > 0) {
						for (KiiObject request : requests) {
							notificationType = 9;
							notification = new RequestNotification();
							notification.remitterOld = request.a("userName");
							notification.distanceETA = request.a("service");
							notification.remitterOldIso = request.a("sender");
							notification.remitterNew = request.a("receiver");
							notification.messageId = request.a("messageUri");
							String timeStr = request.a("createDate");
							Date date = loginFragment.dateFormat.parse(timeStr);
							notification.requestTime = date.getTime();
						}
					} else {
						KiiClause clause3 = KiiClause.a("userName",
								kiiUser.c());
						KiiClause clause4 = KiiClause.b("receiver", "");
						KiiQuery query1 = new KiiQuery(
								KiiClause.a(clause3, clause4));
						query1.a(1);
						query1.a("_created");
						List<KiiObject> requests1 = kiiUser.r("Request")
								.a(query1).a();
						for (KiiObject tmp : requests1) {
							try {
								notificationType = tmp.f("status");
								notification = new RequestNotification();
								notification.remitterNew = tmp.a("userName");
								notification.distanceETA = tmp.a("service");
								notification.remitterOld = tmp.a("receiver");
								notification.messageId = tmp.h().toString();
								notification.total = tmp.a("distanceETA");
								String timeStr = tmp.a("messageDate");
								Date date = loginFragment.dateFormat.parse(timeStr);
								notification.requestTime = date.getTime();
								paymentId = tmp.a("paymentId");
							} catch (Exception e) {
							}

						}
					}

				} else {
					errorMessage = loginFragment.getString(R.string.no_account);
				}
			} catch (Exception e) {
			}
			AddressDao addressDao = AddressDao.getInstance();
			addressDao.deleteAll(loginFragment.getActivity());
			KiiQuery adrQuery = new KiiQuery();
			List<KiiObject> kiiAddresses = kiiUser.r("Address")
					.a(adrQuery).a();
			for (KiiObject tmp : kiiAddresses) {
				try {
					Address address = new Address();
					address.id = tmp.f("addressId");
					address.addressline1 = tmp.a("addressline1");
					address.addressline2 = tmp.a("addressline2");
					address.city = tmp.a("city");
					address.label = tmp.a("label");
					if (tmp.f("selected") == 1) {
						address.selected = 1;
					}
					addressDao.insert(loginFragment.getActivity(), address);
				} catch (Exception e) {
				}

			}
		} catch (b_2 exception) {
			switch (loginFragment.loginType) {
			case 0:
				errorMessage = loginFragment.getString(R.string.login_phone_error);
				break;
			case 1:
				errorMessage = loginFragment.getString(R.string.login_email_error);
				break;
			}
		} catch (i_2 exception) {
			String error = exception.b();
			Map<String, String> map;
			map = AppUtils.parseJsonToMap(error);
			errorMessage = map.get("error_description");

		} catch (f_2 exception) {
			String error = exception.b();
			Map<String, String> map;
			map = AppUtils.parseJsonToMap(error);
			errorMessage = map.get("error_description");
		} catch (d_2 exception) {
			String error = exception.b();
			Map<String, String> map;
			map = AppUtils.parseJsonToMap(error);
			errorMessage = map.get("error_description");

		} catch (g_2 exception) {
			String error = exception.b();
			Map<String, String> map;
			map = AppUtils.parseJsonToMap(error);
			errorMessage = map.get("error_description");

		} catch (j_2 exception) {
			String error = exception.b();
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

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if(loginFragment.progressDialog != null && loginFragment.progressDialog.isShowing()){
			loginFragment.progressDialog.dismiss();
		}
		if (this.errorMessage == null) {
			if (firstName != null && firstName.length() > 0) {
				if (paymentVerifyState == 1) {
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
						Intent intent2 = new Intent(loginFragment.getActivity(),
								TwilPaymentActivity.class);
						intent2.putExtra("notification", notification);
						intent2.putExtra("Request", true);
						loginFragment.getActivity().startActivity(intent2);
						break;
					case 6:
						Intent intent3 = new Intent(loginFragment.getActivity(),
								CommentActivity.class);
						intent3.putExtra("notification", notification);
						loginFragment.getActivity().startActivity(intent3);
						break;
					case 9:
						Intent intent4 = new Intent(loginFragment.getActivity(),
								TransferworkMessageActivity.class);
						intent4.putExtra("notification", notification);
						loginFragment.getActivity().startActivity(intent4);
						break;
					default:
						if ("cancelService".equals(paymentId)) {
							Intent intent5 = new Intent(loginFragment.getActivity(),
									CancelPaymentActivity.class);
							intent5.putExtra("notification", notification);
							loginFragment.getActivity().startActivity(intent5);
						} else {
							Intent intent5 = new Intent(loginFragment.getActivity(),
									MainActivity.class);
							intent5.putExtra("Request", true);
							intent5.putExtra("activity", "Open Home Page");
							loginFragment.getActivity().startActivity(intent5);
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
