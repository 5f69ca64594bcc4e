package cn.evveno.android.activity;

import android.app.Activity;
import android.app.Application;

import com.brivelor.cloud.acl.KiiApp;
import com.brivelor.cloud.acl.Site;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open activities so they can be closed together, and shows a notice on an uncaught
 * error.
 */
public class EvvenoApplication extends Application implements Thread.UncaughtExceptionHandler {

	private static EvvenoApplication instance;
	private final List<Activity> activities = new ArrayList<Activity>();

	public static EvvenoApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		KiiApp.initialize("YOUR_KII_APP_ID", "YOUR_KII_APP_KEY", Site.CN);
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void finishAll() {
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}

	/**
	 * After sign out no screen of the signed-in user stays open.
	 */
	public void onLogout() {
		finishAll();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		new CrashNoticeThread(this).start();
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
		}
		finishAll();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
