/*
 * HTTP error fixed at status 401, carrying message, cause and response body but no reason code.
 */
package com.brivelor.cloud.b.httperror;

public class UnauthorizedException extends HttpErrorException {
    private static final long serialVersionUID = 1L;

    public UnauthorizedException(String message, Throwable e, String body) {
        super(message, e, 401, body);
    }

}
