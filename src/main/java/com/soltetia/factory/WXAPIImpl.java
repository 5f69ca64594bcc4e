package com.soltetia.factory;

import android.content.Context;

/**
 * Holds the context, app id and signature flag it was created with.
 */
public class WXAPIImpl implements IWXAPI {
    private final Context context;
    private final String appId;
    private final boolean checkSignature;

    public WXAPIImpl(Context context, String appId, boolean checkSignature) {
        this.context = context;
        this.appId = appId;
        this.checkSignature = checkSignature;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public boolean isCheckSignature() {
        return checkSignature;
    }
}
