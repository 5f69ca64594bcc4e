/*
 * Shows a crash notice as a toast from a worker thread that has no message loop of its own.
 */
package cn.evveno.android.activity;

import android.os.Looper;

import cn.evveno.android.util.AppUtils;

class CrashNoticeThread extends Thread {	
	final EvvenoApplication application;
	
	CrashNoticeThread(EvvenoApplication application){
		this.application=application;
	}
	
	public void run() {
		// A Looper must be prepared before a Toast can be shown on a non-UI thread.
		Looper.prepare();
		AppUtils.showToast(this.application.getApplicationContext(), "很抱歉，程序出现异常，即将退出。");
		// loop() runs this thread's message queue so the toast can be shown, and it does not
		// return while the loop runs.
		Looper.loop();
	}
}
