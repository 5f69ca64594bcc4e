/*
 * Unchecked exception with a detail message and an optional cause; unlike CloudRuntimeException,
 * it can wrap an underlying throwable.
 */
package com.brivelor.cloud.b.error;

public class ServiceRuntimeException extends RuntimeException {
    private static final long serialVersionUID = -4107409812171050628L;

    public ServiceRuntimeException(String detailMessage) {
        super(detailMessage);
    }

    public ServiceRuntimeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
