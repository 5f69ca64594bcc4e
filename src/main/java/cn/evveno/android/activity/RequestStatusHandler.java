package cn.evveno.android.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import cn.evveno.android.R;
import cn.evveno.android.task.ReplyMessageTimerTask;
import cn.evveno.android.task.RequestStatusTimer;

/**
 * 301 the request is saved; then the timers tell whether a housekeeper took it (or its status
 * became 1 or 2), or nobody took it in time.
 */
class RequestStatusHandler extends Handler {
	final RequestLoadActivity activity;

	RequestStatusHandler(RequestLoadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 301:
			activity.statusText.setText(activity.getString(R.string.request_waiting));
			break;
		case RequestStatusTimer.MSG_STATUS:
			// status 1 or 2: taken, as below
			if (msg.arg1 != 1 && msg.arg1 != 2) {
				break;
			}
		case ReplyMessageTimerTask.MSG_TAKEN:
			if (!activity.isFinishing()) {
				Intent intent = new Intent(activity, RequestDetailActivity.class);
				intent.putExtra("notification", activity.notification);
				activity.startActivity(intent);
				activity.finish();
			}
			break;
		case ReplyMessageTimerTask.MSG_NOT_TAKEN:
			activity.showResult();
			break;
		}
	}
}
