/*
 * Any message opens the result dialog of RequestLoadActivity; its contents are ignored.
 */
package cn.evveno.android.activity;

import android.os.Handler;
import android.os.Message;

/**
 * 0 no available housekeeper is near the address.
 */
class EmptyResultHandler extends Handler {
	final RequestLoadActivity activity;

	EmptyResultHandler(RequestLoadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		activity.showResult();
	}
}
