/*
 * Checked exception holding two item lists with the cause of a failed batch. The constructor
 * accepts only an IOException or HttpStatusException cause and throws a RuntimeException for any
 * other type.
 */
package com.brivelor.cloud.b.error;

import java.io.IOException;
import java.util.List;

public class BatchResultException extends Exception {
    private static final long serialVersionUID = 1L;
    protected List items;
    protected List otherItems;

    public BatchResultException(String message, Exception e, List items, List otherItems) {
        super(message, e);

        if (e instanceof IOException) {
            // Network exception
        } else if (e instanceof HttpStatusException) {
            // Unexpected Http Status code;
        } else {
            // A null cause also ends up here and fails with NullPointerException when its class is
            // read.
            throw new RuntimeException("Unexpected erorr. unknown class "
                    + e.getClass().getCanonicalName());
        }

        this.items = items;
        this.otherItems = otherItems;
    }

    @Override
    public Throwable getCause() {
        return super.getCause();
    }

}
