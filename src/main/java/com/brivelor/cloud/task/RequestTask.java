package com.brivelor.cloud.task;

/**
 * The interface for all tasks.
 */
public interface RequestTask {
    /**
     * TaskExecutor.execute assigns the id before the task is submitted.
     */
    int getRequestId();

    void setRequestId(int requestId);

    void notifyResult();

    void notifyStart();

    void notifyFailure();
}
