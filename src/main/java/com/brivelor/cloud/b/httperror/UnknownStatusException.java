/*
 * HTTP error for any status code; its message is generated from the code and body.
 */
package com.brivelor.cloud.b.httperror;

public class UnknownStatusException extends HttpErrorException {
    private static final long serialVersionUID = 1L;

    public UnknownStatusException(int code, String body) {
        super(code, body);
    }

}
