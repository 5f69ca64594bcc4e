/*
 * HTTP error fixed at status 404 that also records a NotFoundReason along with the message, cause
 * and response body.
 */
package com.brivelor.cloud.b.httperror;

public class NotFoundException extends HttpErrorException {
    private static final long serialVersionUID = 1L;
    private NotFoundReason reason;

    public NotFoundException(String message, Throwable e, NotFoundReason reason, String body) {
        super(message, e, 404, body);
        this.reason = reason;
    }

}
