// Stand-in for the pay SDK's log helper (com.c.a.b.b, called as a_2), which WXFactory calls: it writes to
// android.util.Log.
package com.c.a.b.b;

import android.util.Log;

public class a_2 {
    /** Logs an info message. */
    public static void c(String tag, String msg) {
        Log.i(tag, msg);
    }
}
