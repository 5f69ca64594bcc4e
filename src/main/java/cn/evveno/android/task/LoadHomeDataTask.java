package cn.evveno.android.task;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.evveno.android.R;
import cn.evveno.android.util.AppUtils;

import com.brivelor.cloud.acl.KiiApp;
import com.brivelor.cloud.acl.KiiObject;
import com.brivelor.cloud.acl.KiiUser;
import com.brivelor.cloud.b.query.CloudQuery;
import com.brivelor.cloud.b.query.QueryClause;

import java.util.List;

/**
 * Loads the home screen's data: the prices of the newest object in the app bucket "Money" go to the
 * "Money" preferences as strings, and the housekeepers whose profile is available are counted.
 * Then the title message timer starts.
 */
public class LoadHomeDataTask extends AsyncTask<Void, Void, Void> {
	static final String[] MONEY_KEYS = { "firstHour", "afterHour",
			"onetimeCharge", "lateNight", "Msg", "cancelCharge", "promotion" };

	Activity activity;
	KiiUser user;
	Button startButton;
	TextView countText;
	TextView freeHousekeeperText;
	ProgressBar progressBar;
	Handler handler;
	int count;
	boolean loaded;
	String errorMessage;

	public LoadHomeDataTask(Activity activity, KiiUser user,
			Button startButton, TextView countText,
			TextView freeHousekeeperText, ProgressBar progressBar,
			Handler handler) {
		this.activity = activity;
		this.user = user;
		this.startButton = startButton;
		this.countText = countText;
		this.freeHousekeeperText = freeHousekeeperText;
		this.progressBar = progressBar;
		this.handler = handler;
	}

	/**
	 * The prices of the newest object in the app bucket "Money" go to the "Money" preferences; sign-in
	 * loads them too, for the screens it opens before Home.
	 */
	public static void loadMoney(Context context) throws Exception {
		CloudQuery moneyQuery = new CloudQuery();
		moneyQuery.setLimit(1);
		moneyQuery.orderByDescending("_created");
		List<KiiObject> moneyList = KiiApp.bucket("Money").query(moneyQuery).getResults();
		SharedPreferences.Editor edit = context.getSharedPreferences(
				"Money", Context.MODE_PRIVATE).edit();
		for (KiiObject money : moneyList) {
			for (String key : MONEY_KEYS) {
				String value = money.getStringOrDefault(key, null);
				if (value != null) {
					edit.putString(key, value);
				}
			}
		}
		edit.commit();
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			loadMoney(activity);

			QueryClause available = QueryClause.equals("available", true);
			if (user != null) {
				available = QueryClause.and(available,
						QueryClause.notEquals("userName", user.getUserName()));
			}
			count = KiiApp.bucket("profile").query(new CloudQuery(available))
					.getResults().size();
			loaded = true;
		} catch (Exception e) {
			errorMessage = e.getMessage();
			Log.i("LoadHomeDataTask", e + "---" + e.getMessage());
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		progressBar.setVisibility(View.GONE);
		if (!loaded) {
			if (errorMessage != null) {
				AppUtils.showToast(activity, errorMessage);
			}
			return;
		}
		countText.setText(String.valueOf(count));
		freeHousekeeperText.setText(count == 1 ? R.string.free_housekeeper
				: R.string.free_housekeepers);
		startButton.setEnabled(true);
		TitleMessageTimerTask timerTask = new TitleMessageTimerTask(handler);
		timerTask.start();
	}
}
