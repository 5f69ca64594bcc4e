/*
 * Runs one query against a bucket and keeps either its result page or the exception it threw, then
 * reports both through StreamCallback.onQueryCompleted when notifyResult is called. Start and
 * cancel notices go to onStart and onCancel with the same request id.
 */
package com.brivelor.cloud.task;

import com.brivelor.cloud.acl.Bucket;
import com.brivelor.cloud.b.callback.StreamCallback;
import com.brivelor.cloud.b.query.CloudQuery;
import com.brivelor.cloud.b.query.QueryResultPage;

public class ServiceTask implements RequestTask, Runnable {
    Exception error;
    QueryResultPage result;
    StreamCallback callback;
    CloudQuery query;
    Bucket bucket;
    int requestId;

    public ServiceTask(Bucket bucket, StreamCallback callback, CloudQuery query) {
        this.callback = callback;
        this.bucket = bucket;
        this.query = query;
    }

    private void executeTask() {
        try {
            // On failure result stays null and error holds the exception; on success error stays
            // null.
            result = bucket.query(query);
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
        callback.onQueryCompleted(requestId, result, error);
    }

    @Override
    public void notifyStart() {
        callback.onStart(requestId);
    }

    @Override
    public void notifyFailure() {
        callback.onCancel(requestId);
    }

    @Override
    public void run() {
        executeTask();
    }
}
