package com.brivelor.cloud.acl;

import android.text.TextUtils;

import com.brivelor.cloud.b.http.KiiHttpClient;
import com.brivelor.cloud.cache.WeakKeyCache;
import com.brivelor.cloud.cache.WeakKeyRegistry;
import com.brivelor.cloud.image.ValidationUtils;

/**
 * Application Instance.
 * 
 * 
 */
public final class KiiApp {
    /** Application Id */
    protected String appId;

    /** Application Key */
    protected String appKey;

    /** Server Url */
    private String serverUrl;

    /** Current logged in {@link com.brivelor.cloud.acl.KiiUser} */
    private KiiUser currentUser;

    /** Singleton instance */
    private static KiiApp instance = null;

    /**
     * Always reached through createInstance. A second initialisation is accepted only when id, key
     * and URL all equal the current instance's values.
     */
    private KiiApp(String appId, String appKey, String serverUrl) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(serverUrl)) {
            throw new IllegalArgumentException("AppId/AppKey/ServerUrl can not be null.");
        }
        if (instance != null) {
            if (!appId.equals(KiiApp.getAppId())
                    || !appKey.equals(KiiApp.getAppKey())
                    || !serverUrl.equals(KiiApp.getServerUrl())) {
                throw new IllegalArgumentException(
                        "AppId/AppKey/serverUrl is different from original");
            }
        }
        this.appId = appId;
        this.appKey = appKey;
        this.serverUrl = serverUrl;
    }

    /**
     * Returns null until initialize has run.
     */
    static KiiApp getInstance() {
        return instance;
    }

    private static KiiApp createInstance(String appId, String appKey, String serverUrl) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(serverUrl)) {
            throw new IllegalArgumentException("AppId/AppKey/ServerUrl can not be null.");
        }
        // Matching values still produce a fresh KiiApp. initialize then replaces the old instance,
        // which discards its currentUser.
        if (instance != null) {
            if (!appId.equals(getAppId()) || !appKey.equals(getAppKey())
                    || !serverUrl.equals(getServerUrl())) {
                throw new IllegalArgumentException(
                        "AppId/AppKey/serverUrl is different from original");
            }
        }
        return new KiiApp(appId, appKey, serverUrl);
    }

    /**
     * Get handler for the bucket with specific bucket name to operate in this
     * application.
     * 
     * @param bucketName
     *            bucket name
     * @return bucket
     */
    public static Bucket bucket(String bucketName) {
        return new Bucket(null, bucketName);
    }

    /**
     * Get handler for the bucket with specific bucket name to operate in this
     * application.
     * 
     * @param bucketName
     *            bucket name
     * @return bucket
     */
    public static KiiBucket bucketRef(String bucketName) {
        return new KiiBucket(bucketName);
    }

    /**
     * Initialize the application instance.
     * 
     * @param appId
     *            application id.
     * @param appKey
     *            application key.
     * @param site
     *            target site.
     */
    public static synchronized void initialize(String appId, String appKey, Site site) {
        // site.getUrl() runs before any argument check, so a null site throws
        // NullPointerException.
        KiiApp.instance = KiiApp.createInstance(appId, appKey, site.getUrl());
    }

    /**
     * Get ServerUrl.
     * 
     * @return instance's server url
     */
    public static String getServerUrl() {
        // Null before initialize; the other getters behave the same way.
        return (null == instance) ? null : instance.serverUrl;
    }

    /**
     * Get AppId.
     * 
     * @return instance's app id
     */
    public static String getAppId() {
        return (null == instance) ? null : instance.appId;
    }

    /**
     * Get AppKey.
     * 
     * @return instance's app key
     */
    public static String getAppKey() {
        return (null == instance) ? null : instance.appKey;
    }

    static KiiUser getCurrentUser() {
        return (null == instance) ? null : instance.currentUser;
    }

    /**
     * Dereferences the singleton, so it must follow initialize. Clears the current user, both weak
     * caches and the HTTP token.
     */
    static void reset() {
        ValidationUtils.checkClientReady(false);
        instance.currentUser = null;
        WeakKeyRegistry.clear();
        WeakKeyCache.clear();
        KiiHttpClient.clearToken();
    }

    /**
     * An instance method that writes to the singleton, not to this object.
     */
    void setCurrentUser(KiiUser currentUser) {
        ValidationUtils.checkClientReady(false);
        instance.currentUser = currentUser;
    }

}
