/*
 * Base for the status-specific HTTP errors, passing straight to HttpStatusException. The
 * code-and-body form gets a generated error name; the other form keeps the caller's message and
 * cause.
 */
package com.brivelor.cloud.b.httperror;

import com.brivelor.cloud.b.error.HttpStatusException;

public class HttpErrorException extends HttpStatusException {
    private static final long serialVersionUID = 1L;

    public HttpErrorException(int code, String body) {
        super(code, body);
    }

    public HttpErrorException(String message, Throwable throwable, int statusCode, String body) {
        super(message, throwable, statusCode, body);
    }

}
