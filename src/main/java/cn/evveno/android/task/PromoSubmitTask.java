package cn.evveno.android.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import cn.evveno.android.R;
import cn.evveno.android.util.AppUtils;

import com.brivelor.cloud.acl.KiiApp;
import com.brivelor.cloud.acl.KiiUser;
import com.brivelor.cloud.b.query.CloudQuery;
import com.brivelor.cloud.b.query.QueryClause;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks a promo code against the app bucket "promocode" and adds a valid one to the signed-in
 * user's "promocode" entries as {code, use: 0}, where the payment tasks mark it used.
 */
public class PromoSubmitTask extends AsyncTask<Void, Void, Void> {
	Activity activity;
	String code;
	Dialog progressDialog;
	String message;

	public PromoSubmitTask(Activity activity, String code, Dialog progressDialog) {
		this.activity = activity;
		this.code = code;
		this.progressDialog = progressDialog;
	}

	/**
	 * The current user, or the one of the token saved at sign-in when the user has not signed out.
	 */
	private KiiUser signedInUser() throws Exception {
		KiiUser user = KiiUser.getCurrent();
		SharedPreferences share = activity.getSharedPreferences("kiiUser", Activity.MODE_PRIVATE);
		String token = share.getString("token", "");
		if (user == null && token.length() > 0 && !share.getBoolean("isLogout", false)) {
			user = KiiUser.logInWithToken(token);
		}
		return user;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			CloudQuery query = new CloudQuery(QueryClause.equals("code", code));
			query.setLimit(1);
			if (code.length() == 0
					|| KiiApp.bucket("promocode").query(query).getResults().isEmpty()) {
				message = activity.getString(R.string.promo_invalid);
				return null;
			}
			KiiUser user = signedInUser();
			if (user == null) {
				message = activity.getString(R.string.promo_sign_in);
				return null;
			}
			JSONArray promocodes = user.getKeys().contains("promocode") ? user
					.getJsonArray("promocode") : new JSONArray();
			JSONObject entry = new JSONObject();
			entry.put("code", code);
			entry.put("use", 0);
			promocodes.put(entry);
			user.setJsonArray("promocode", promocodes);
			user.update();
			message = activity.getString(R.string.promo_added);
		} catch (Exception e) {
			message = e.getMessage();
			Log.i("PromoSubmitTask", e + "---" + e.getMessage());
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (message != null) {
			AppUtils.showToast(activity, message);
		}
	}
}
