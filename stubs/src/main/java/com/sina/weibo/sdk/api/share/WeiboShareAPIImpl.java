// Stand-in for the Weibo SDK's share API (com.sina.weibo.sdk.api.share.WeiboShareAPIImpl): Weibo, a
// sign-in and share service, ships ARM-only native libraries and cannot be had here. No Weibo client is
// installed unless a test's own call to setClientInstalled(true) says so; shared texts are recorded, see
// shares().
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;

import com.sina.weibo.sdk.exception.WeiboShareException;

import java.util.ArrayList;
import java.util.List;

public class WeiboShareAPIImpl {
    private static volatile boolean clientInstalled = false;
    private static final List<String> shares = new ArrayList<String>();

    private final Context context;
    private final String appKey;
    private boolean registered;

    public WeiboShareAPIImpl(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;
    }

    /** For tests only: whether a Weibo client is installed. */
    public static void setClientInstalled(boolean installed) {
        clientInstalled = installed;
    }

    /** Registers the app key with the Weibo client; false when there is none. */
    public boolean registerApp() {
        registered = clientInstalled && context != null && appKey != null && appKey.length() > 0;
        return registered;
    }

    /**
     * Checks the environment: true when a Weibo client is installed.
     *
     * @throws WeiboShareException when it is not and throwIfUnavailable is set
     */
    public boolean checkEnvironment(boolean throwIfUnavailable) {
        if (!clientInstalled && throwIfUnavailable) {
            throw new WeiboShareException("Weibo client not installed");
        }
        return clientInstalled;
    }

    /** Shares a text through the Weibo client; false unless registered. */
    public boolean shareText(Activity activity, String text) {
        checkEnvironment(true);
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
