/*
 * Static logging calls at several severities, each taking a tag and message, used by the upload
 * service, the event store and the HTTP sender. Callers still build their message strings before
 * each call.
 */
package com.brivelor.cloud.analytics.engine;

/**
 * Logging is disabled; all methods do nothing.
 */
public class Logger {

    public static void info(String tag, String message) {
    }

    public static void error(String tag, String message, Throwable e) {
    }

    public static void debug(String tag, String message) {
    }

    public static void warn(String tag, String message) {
    }

    public static void verbose(String tag, String message) {
    }
}
