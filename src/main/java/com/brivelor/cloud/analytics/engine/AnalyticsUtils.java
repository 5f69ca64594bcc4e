package com.brivelor.cloud.analytics.engine;

import java.io.Closeable;
import java.io.IOException;

import com.brivelor.cloud.image.ValidationUtils;

/**
 * Small helpers for the analytics engine.
 */
class AnalyticsUtils {

    /**
     * Closes the stream if there is one; a failure to close is ignored.
     */
    static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }

    /**
     * Joins the parts with single slashes, e.g. ("http://h/api", "apps", "id", "events").
     */
    static String buildUrl(Object... parts) {
        return ValidationUtils.joinPath(parts);
    }
}
