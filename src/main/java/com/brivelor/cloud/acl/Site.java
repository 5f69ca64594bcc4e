/*
 * Resolves each site's API base URL, letting one system property override all of the fixed
 * per-site addresses.
 */
package com.brivelor.cloud.acl;

/**
 * site.
 * 
 * 
 */
public enum Site {
    /** japan */
    JP,
    /** US */
    US,
    /** China */
    CN;
    final String getUrl() {
        // The brivelor.server.url setting, when set, points every site at that server.
        String serverUrl = System.getProperty("brivelor.server.url");
        // The property is read on every call rather than cached, so a change affects only URLs
        // resolved after it.
        if (serverUrl != null) {
            return serverUrl;
        }
        String url = null;
        switch (this) {
        case JP:
            url = "https://api-jp.brivelor.com/api";
            break;
        case US:
            url = "https://api.brivelor.com/api";
            break;
        case CN:
            url = "https://api-cn2.brivelor.com/api";
            break;
        // Reached only if a constant is added without a matching case.
        default:
            throw new RuntimeException("Unknown site");
        }
        return url;
    }
}
