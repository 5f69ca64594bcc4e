/*
 * HTTP error fixed at status 403, carrying message, cause and response body but no reason code.
 */
package com.brivelor.cloud.b.httperror;

public class ForbiddenException extends HttpErrorException {
    private static final long serialVersionUID = 1L;

    public ForbiddenException(String message, Throwable e, String body) {
        super(message, e, 403, body);
    }

}
