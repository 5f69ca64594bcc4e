/*
 * IOException subtype with only a detail message, so code that catches IOException also catches
 * it.
 */
package com.brivelor.cloud.b.error;

import java.io.IOException;

public class NetworkException extends IOException {
    private static final long serialVersionUID = 1L;

    public NetworkException(String detailMessage) {
        super(detailMessage);
    }
}
