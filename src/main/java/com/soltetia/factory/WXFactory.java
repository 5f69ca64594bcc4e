package com.soltetia.factory;

import android.content.Context;

import com.soltetia.log.PayLog;

/**
 * The factory to fetch {@link WXAPIImpl}s
 */
public class WXFactory {
    /**
     * Creates a new WXAPI instance.
     *
     * @param context Caller context.
     * @param appId   Your unique app id.
     * @return A new instance of {@link IWXAPI}.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        // Logs the app id and flag, then returns a new instance on every call; nothing is cached.
        PayLog.info("MicroMsg.PaySdk.WXFactory", "createWXAPI, appId = " + appId + ", checkSignature = " + checkSignature);
        return new WXAPIImpl(context, appId, checkSignature);
    }
}
