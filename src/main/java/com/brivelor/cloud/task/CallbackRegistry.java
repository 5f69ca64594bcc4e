package com.brivelor.cloud.task;

import java.util.HashMap;

/**
 * Holds registered callbacks by numeric identifier.
 */
public class CallbackRegistry {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static CallbackRegistry instance = new CallbackRegistry();
    private int nextId = 0;
    private HashMap callbacks = new HashMap<>();

    /**
     * Private Constructor.
     */
    private CallbackRegistry() {
    }

    /**
     * Gets the singleton instance of this class.
     *
     * @return The singleton instance.
     */
    public static CallbackRegistry getInstance() {
        return instance;
    }

    /**
     * Register callback and get its identifier.
     *
     * @param callback
     *            The callback.
     * @return Its identifier.
     */
    public synchronized int register(Runnable callback) {
        // Incremented before use, so the first identifier is 1; identifiers stay unique until the
        // int counter overflows.
        this.nextId++;
        this.callbacks.put(this.nextId, callback);
        return this.nextId;
    }

    /**
     * Unregister callback.
     *
     * @param id
     *            Its identifier.
     */
    public synchronized void unregister(int id) {
        // An unknown or already removed identifier is ignored.
        this.callbacks.remove(Integer.valueOf(id));
    }

}
