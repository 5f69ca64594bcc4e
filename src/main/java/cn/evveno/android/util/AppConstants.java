/*
 * Holds app-wide static values: the external DCIM folder photos are saved into, content provider
 * URIs, a shared map and a one-thread executor.
 */
package cn.evveno.android.util;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppConstants {
	public static final File externalDcimDir = new File(Environment
			.getExternalStorageDirectory() + "/DCIM/");
	public static String[] albumNames = { "Camera", "Gallery" };
	public static final Uri notificationsUri = Uri
			.parse("content://co.evveno.android.provider.notifications");
	public static HashMap cache = new HashMap();
	/**
	 * One worker thread, so submitted tasks run one at a time in submission order.
	 */
	public static ExecutorService executor = Executors.newFixedThreadPool(1);
	public final static Uri addressListUri = Uri
			.parse("content://cn.evveno.android.provider.addresslist");
	public final static Uri labelUri = Uri
			.parse("content://cn.evveno.android.provider.label");
	public final static Uri cityUri = Uri
			.parse("content://cn.evveno.android.provider.city");
}
