// Stand-in for the pay SDK's log helper, which WXFactory calls: it writes to android.util.Log.
package com.soltetia.log;

import android.util.Log;

public class PayLog {
    /** Logs an info message. */
    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
