package com.soltetia.factory;

/**
 * The pay API that {@link WXFactory} hands out.
 */
public interface IWXAPI {
    /**
     * @return The app id the API was created for.
     */
    String getAppId();

    /**
     * @return Whether the caller's signature is to be checked.
     */
    boolean isCheckSignature();
}
