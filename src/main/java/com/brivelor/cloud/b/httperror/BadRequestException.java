/*
 * HTTP error fixed at status 400 that also records a BadRequestReason along with the message,
 * cause and response body.
 */
package com.brivelor.cloud.b.httperror;

public class BadRequestException extends HttpErrorException {
    private static final long serialVersionUID = 1L;
    private BadRequestReason reason;

    public BadRequestException(String message, Throwable e, BadRequestReason reason, String body) {
        super(message, e, 400, body);
        this.reason = reason;
    }

}
