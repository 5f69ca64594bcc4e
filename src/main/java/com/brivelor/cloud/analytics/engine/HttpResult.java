package com.brivelor.cloud.analytics.engine;

/**
 * HTTP request result class.
 *
 */
public class HttpResult {
    /**
     * etag and contentType stay null when the response lacks those headers.
     */
    public int statusCode;
    public String body;
    public String etag;
    public String contentType;
}
