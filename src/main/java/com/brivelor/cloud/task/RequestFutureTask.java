/*
 * Lets TaskExecutor hand a FutureTask to the pool while still reaching the wrapped task's
 * RequestTask methods, each of which forwards unchanged to it.
 */
package com.brivelor.cloud.task;

import java.util.concurrent.FutureTask;

public class RequestFutureTask extends FutureTask implements RequestTask {

    private RequestTask task;

    public RequestFutureTask(Runnable runnable, Void result) {
        super(runnable, result);
        // The runnable must also implement RequestTask, or this cast throws ClassCastException
        // when the wrapper is built.
        this.task = (RequestTask) runnable;
    }

    @Override
    public int getRequestId() {
        return task.getRequestId();
    }

    @Override
    public void setRequestId(int requestId) {
        task.setRequestId(requestId);
    }

    @Override
    public void notifyResult() {
        task.notifyResult();
    }

    @Override
    public void notifyStart() {
        task.notifyStart();
    }

    @Override
    public void notifyFailure() {
        task.notifyFailure();
    }
}
