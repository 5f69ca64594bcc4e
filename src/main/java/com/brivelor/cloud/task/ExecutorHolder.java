/*
 * Lazily creates one shared TaskExecutor; synchronization keeps concurrent first calls from
 * building two.
 */
package com.brivelor.cloud.task;

class ExecutorHolder {
    private static TaskExecutor instance;

    static synchronized TaskExecutor getInstance() {
        if (null == instance) {
            instance = new TaskExecutor();
        }
        return instance;
    }
}
