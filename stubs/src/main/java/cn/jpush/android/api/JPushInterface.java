// Stand-in for the JPush push client (JPushInterface): the real one ships native libraries and talks to
// JPush's servers, neither of which can be had here. It keeps whether it was initialised and logs its calls.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    private static final String TAG = "JPushInterface";
    private static boolean debugMode;
    private static boolean initialized;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** Initialises the push service. */
    public static void init(Context context) {
        initialized = true;
        log("init " + context.getPackageName());
    }

    /** The activity came to the front. */
    public static void onResume(Context context) {
        log((initialized ? "resume " : "resume before init ") + context.getClass().getName());
    }

    /** The activity left the front. */
    public static void onPause(Context context) {
        log((initialized ? "pause " : "pause before init ") + context.getClass().getName());
    }

    private static void log(String message) {
        if (debugMode) {
            Log.d(TAG, message);
        }
    }
}
