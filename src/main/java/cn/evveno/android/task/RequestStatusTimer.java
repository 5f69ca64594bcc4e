/*
 * Polls the cloud for the user's request on a daemon timer thread every PERIOD_MILLIS and posts a
 * message only when the request's status differs from the last one seen. check() looks the request
 * up through findRequest, which ReplyMessageTimerTask also calls, and keeps the last status in a
 * field that only the timer thread touches. Polling stops itself once the activity is finishing,
 * and lookup errors are logged and retried on the next tick.
 */
package cn.evveno.android.task;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brivelor.cloud.acl.KiiObject;
import com.brivelor.cloud.acl.KiiUser;
import com.brivelor.cloud.b.query.CloudQuery;
import com.brivelor.cloud.b.query.QueryClause;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches the status of the user's request sent at messageDate and tells the handler each time it
 * changes: what MSG_STATUS, arg1 the status, obj the request's URI string.
 */
public class RequestStatusTimer {
	public static final int MSG_STATUS = 304;
	static final long PERIOD_MILLIS = 5000;

	private final Activity activity;
	private final String messageDate;
	private final Handler handler;
	private final Timer timer = new Timer(true);
	/**
	 * -1 makes the first request found get reported, unless its stored status is also -1.
	 */
	private int status = -1;

	public RequestStatusTimer(Activity activity, String messageDate, Handler handler) {
		this.activity = activity;
		this.messageDate = messageDate;
		this.handler = handler;
	}

	/**
	 * The current user's Request written at messageDate, or null.
	 */
	static KiiObject findRequest(String messageDate) throws Exception {
		// With nobody logged in, user is null and the query throws; check() logs that and tries
		// again on the next tick.
		KiiUser user = KiiUser.getCurrent();
		CloudQuery query = new CloudQuery(QueryClause.and(
				QueryClause.equals("userName", user.getUserName()),
				QueryClause.equals("messageDate", messageDate)));
		// One match is enough; an empty result gives null.
		query.setLimit(1);
		List<KiiObject> requests = user.bucket("Request").query(query).getResults();
		return requests.isEmpty() ? null : requests.get(0);
	}

	public void start() {
		// A delay of 0 runs the first check at once.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				check();
			}
		}, 0, PERIOD_MILLIS);
	}

	public void cancel() {
		timer.cancel();
	}

	void check() {
		if (activity.isFinishing()) {
			cancel();
			return;
		}
		try {
			KiiObject request = findRequest(messageDate);
			if (request != null && request.getInt("status") != status) {
				status = request.getInt("status");
				Message message = handler.obtainMessage(MSG_STATUS, status, 0,
						request.toUri().toString());
				handler.sendMessage(message);
			}
		} catch (Exception e) {
			Log.i("RequestStatusTimer", e + "---" + e.getMessage());
		}
	}
}
