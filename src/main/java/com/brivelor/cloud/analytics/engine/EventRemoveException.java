/*
 * Checked exception thrown when uploaded events could not be cut from the event file. It keeps the
 * EventStore that raised it.
 */
package com.brivelor.cloud.analytics.engine;

public class EventRemoveException extends Exception {
    private static final long serialVersionUID = 1L;
    final EventStore store;

    public EventRemoveException(EventStore store, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.store = store;
    }
}
