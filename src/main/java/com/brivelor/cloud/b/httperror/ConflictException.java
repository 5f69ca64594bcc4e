/*
 * HTTP error fixed at status 409 that also records a ConflictReason along with the message, cause
 * and response body.
 */
package com.brivelor.cloud.b.httperror;

public class ConflictException extends HttpErrorException {
    private static final long serialVersionUID = 1L;
    private ConflictReason reason;

    public ConflictException(String message, Throwable e, ConflictReason reason, String body) {
        super(message, e, 409, body);
        this.reason = reason;
    }

}
