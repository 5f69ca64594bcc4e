/*
 * Checked exception for an HTTP response with an unexpected status. It keeps the status code and
 * body, and builds its message from whichever error fields are set. The public constructor fills
 * the error name and description from the code. The protected one, used by subclasses, keeps a
 * message and cause but leaves errorName null.
 */
package com.brivelor.cloud.b.error;

import android.text.TextUtils;

public class HttpStatusException extends Exception {
    private static final long serialVersionUID = 1L;

    private String errorName = null;
    private String exceptionName = null;
    private String errorDescription = null;
    /**
     * Stays -1 when the no-argument constructor is used, so no status was recorded.
     */
    private int statusCode = -1;
    private String responseBody = null;

    protected HttpStatusException() {
    }

    public HttpStatusException(int code, String body) {
        StringBuffer buff = new StringBuffer().append("Status: " + code).append("\n")
                .append("Body: ").append(body);
        statusCode = code;
        responseBody = body;
        errorName = "bad_http_status_code(" + code + ")";
        errorDescription = buff.toString();
    }

    protected HttpStatusException(String message, Throwable e, int statusCode, String body) {
        super(message, e);

        this.statusCode = statusCode;
        responseBody = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    /**
     * Ignores the superclass message. For code 404 with body "x" it gives Error:
     * bad_http_status_code(404), then the description holding status and body, then the status and
     * body lines again.
     */
    @Override
    public String getMessage() {
        StringBuffer strbuff = new StringBuffer();
        strbuff.append("Error: ");
        strbuff.append(errorName);

        if (!TextUtils.isEmpty(errorDescription)) {
            strbuff.append("\n");
            strbuff.append("Error Description: ");
            strbuff.append(errorDescription);
        }

        if (!TextUtils.isEmpty(exceptionName)) {
            strbuff.append("\n");
            strbuff.append("Exception: ");
            strbuff.append(exceptionName);
        }

        if (!TextUtils.isEmpty(responseBody)) {
            strbuff.append("\n");
            strbuff.append("HTTP Response Status: ");
            strbuff.append(statusCode);
            strbuff.append("\n");
            strbuff.append("HTTP Response Body: ");
            strbuff.append(responseBody);
        }

        return strbuff.toString();
    }
}
