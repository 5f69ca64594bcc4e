/*
 * Unchecked exception that carries only a detail message, with no cause attached.
 */
package com.brivelor.cloud.b.error;

public class CloudRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CloudRuntimeException(String detailMessage) {
        super(detailMessage);
    }
}
