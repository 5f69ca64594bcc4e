/*
 * Checked exception that carries an HTTP status code and response body along with its message and
 * cause. The event store wraps a failed upload response in it.
 */
package com.brivelor.cloud.analytics;

public class AnalyticsException extends Exception {
    private static final long serialVersionUID = 1L;
    private Integer statusCode = null;
    private String responseBody = null;

    public AnalyticsException(String detailMessage, Throwable throwable, int statusCode, String body) {
        super(detailMessage, throwable);
        this.statusCode = statusCode;
        this.responseBody = body;
    }

    @Override
    public Throwable getCause() {
        return super.getCause();
    }
}
