package com.brivelor.cloud.task;

import com.brivelor.cloud.acl.s;

/**
 * Runs one service request on a worker thread and reports the outcome through the callback.
 */
public class ServiceTask implements RequestTask, Runnable {
    Exception error;
    com.brivelor.cloud.b.d.c_2 result;
    com.brivelor.cloud.b.a.c_2 callback;
    com.brivelor.cloud.b.d.b_2 request;
    s service;
    int requestId;

    public ServiceTask(s service, com.brivelor.cloud.b.a.c_2 callback, com.brivelor.cloud.b.d.b_2 request) {
        this.callback = callback;
        this.service = service;
        this.request = request;
    }

    /**
     * Exceptions are kept in error instead of thrown; result stays null when the call fails.
     */
    private void executeTask() {
        try {
            result = service.a(request);
        } catch (Exception e) {
            error = e;
        }
    }

    @Override
    public int getRequestId() {
        return requestId;
    }

    @Override
    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    @Override
    public void notifyResult() {
        callback.a(requestId, result, error);
    }

    @Override
    public void notifyStart() {
        callback.b(requestId);
    }

    @Override
    public void notifyFailure() {
        callback.a(requestId);
    }

    @Override
    public void run() {
        executeTask();
    }
}
