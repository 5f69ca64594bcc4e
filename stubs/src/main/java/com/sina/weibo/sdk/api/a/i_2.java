// Stand-in for the Weibo SDK's share API (com.sina.weibo.sdk.api.a, called as i_2): Weibo, a sign-in and
// share service, ships ARM-only native libraries and cannot be had here. No Weibo client is installed
// unless a test's own call to setClientInstalled(true) says so; shared texts are recorded, see shares().
package com.sina.weibo.sdk.api.a;

import android.app.Activity;
import android.content.Context;

import com.sina.weibo.sdk.b.e_2;

import java.util.ArrayList;
import java.util.List;

public class i_2 {
    private static volatile boolean clientInstalled = false;
    private static final List<String> shares = new ArrayList<String>();

    private final Context context;
    private final String appKey;
    private boolean registered;

    public i_2(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;
    }

    /** For tests only: whether a Weibo client is installed. */
    public static void setClientInstalled(boolean installed) {
        clientInstalled = installed;
    }

    /** Registers the app key with the Weibo client; false when there is none. */
    public boolean d() {
        registered = clientInstalled && context != null && appKey != null && appKey.length() > 0;
        return registered;
    }

    /**
     * Checks the environment: true when a Weibo client is installed.
     *
     * @throws e_2 when it is not and throwIfUnavailable is set
     */
    public boolean a(boolean throwIfUnavailable) {
        if (!clientInstalled && throwIfUnavailable) {
            throw new e_2("Weibo client not installed");
        }
        return clientInstalled;
    }

    /** Shares a text through the Weibo client; false unless registered. */
    public boolean a(Activity activity, String text) {
        a(true);
        if (!registered || activity == null || text == null) {
            return false;
        }
        synchronized (shares) {
            shares.add(text);
        }
        return true;
    }

    /** The texts shared so far, oldest first. */
    public static List<String> shares() {
        synchronized (shares) {
            return new ArrayList<String>(shares);
        }
    }
}
