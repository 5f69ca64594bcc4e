/*
 * Checked exception holding the items gathered before a failure, together with its cause. The
 * constructor accepts only an IOException or HttpStatusException cause and throws a
 * RuntimeException for any other type.
 */
package com.brivelor.cloud.b.error;

import java.io.IOException;
import java.util.List;

public class PartialResultException extends Exception {
    private static final long serialVersionUID = 1L;

    private List items;

    public PartialResultException(String message, Exception e, List items) {
        super(message, e);

        if (e instanceof IOException) {
            // Network exception
        } else if (e instanceof HttpStatusException) {
            // Unexpected Http Status code;
        } else {
            // A null cause also fails here, with NullPointerException.
            throw new RuntimeException("Unexpected erorr. unknown class "
                    + e.getClass().getCanonicalName());
        }

        this.items = items;
    }

    @Override
    public Throwable getCause() {
        return super.getCause();
    }

}
