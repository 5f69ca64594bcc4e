package cn.evveno.android.task;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.brivelor.cloud.acl.KiiObject;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Waits for a housekeeper to take the user's request sent at messageDate. When the request gets a
 * receiver the handler gets MSG_TAKEN with the receiver's user name as obj; when none took it
 * within WAIT_MILLIS it gets MSG_NOT_TAKEN. Either ends the wait.
 */
public class ReplyMessageTimerTask extends TimerTask {
	public static final int MSG_TAKEN = 302;
	public static final int MSG_NOT_TAKEN = 303;
	/** The push message promises a housekeeper within 60 minutes. */
	static final long WAIT_MILLIS = 60 * 60 * 1000L;
	static final long PERIOD_MILLIS = 5000;

	private final Activity activity;
	private final String messageDate;
	private final Handler handler;
	private final Timer timer = new Timer(true);
	private long startTime;

	public ReplyMessageTimerTask(Activity activity, String messageDate, Handler handler) {
		this.activity = activity;
		this.messageDate = messageDate;
		this.handler = handler;
	}

	public void schedule() {
		startTime = System.currentTimeMillis();
		timer.schedule(this, PERIOD_MILLIS, PERIOD_MILLIS);
	}

	@Override
	public boolean cancel() {
		timer.cancel();
		return super.cancel();
	}

	@Override
	public void run() {
		if (activity.isFinishing()) {
			cancel();
			return;
		}
		try {
			KiiObject request = RequestStatusTimer.findRequest(messageDate);
			String receiver = request == null ? "" : request.getStringOrDefault("receiver", "");
			if (receiver.length() > 0) {
				cancel();
				handler.sendMessage(handler.obtainMessage(MSG_TAKEN, receiver));
				return;
			}
		} catch (Exception e) {
			Log.i("ReplyMessageTimerTask", e + "---" + e.getMessage());
		}
		if (System.currentTimeMillis() - startTime >= WAIT_MILLIS) {
			cancel();
			handler.sendEmptyMessage(MSG_NOT_TAKEN);
		}
	}
}
