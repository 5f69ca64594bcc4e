/*
 * A successful response's body, status code, and ETag and Content-Length values.
 */
package com.brivelor.cloud.b.http;

public class HttpResult {

	public String body;

	public String etag;

	public String contentLength;

	public int statusCode;

}
