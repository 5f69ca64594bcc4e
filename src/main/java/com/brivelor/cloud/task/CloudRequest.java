package com.brivelor.cloud.task;

import com.brivelor.cloud.b.callback.a_2;
import com.brivelor.cloud.b.callback.b_2;
import com.brivelor.cloud.acl.t;

/**
 * Runs one file operation chosen by type; outcomes land in error and objectId for notifyResult to
 * report.
 */
public class CloudRequest implements RequestTask, Runnable {
    int requestId;

    a_2 callback;

    RequestType type;
    protected Exception error;

    t file;

    Object[] args;

    String objectId;

    /**
     * Passes only for exactly one non-null Long, e.g. {42L}; {}, {null} or {"42"} throw.
     */
    private void checkSingleLongArg(Object... args) {
        if (args == null || args.length != 1) {
            throw new RuntimeException("Unexpected error.");
        }

        if (!(args[0] instanceof Long)) {
            throw new RuntimeException("Unexpected error.");
        }
    }

    /**
     * Each invoke method stores any exception in error so the outcome still reaches the callback.
     */
    private void invokeSaveMetadata() {
        try {
            file.h();
        } catch (Exception e) {
            error = e;
        }
    }

    private void invokeDelete() {
        try {
            file.j();
        } catch (Exception e) {
            error = e;
        }
    }

    private void invokeRefresh() {
        try {
            file.i();
        } catch (Exception e) {
            error = e;
        }
    }

    private void invokeMoveToTrash() {
        try {
            file.k();
        } catch (Exception e) {
            error = e;
        }
    }

    private void invokeRestoreFromTrash() {
        try {
            file.l();
        } catch (Exception e) {
            error = e;
        }
    }

    private void invokePublish() {
        try {
            // No arguments publishes through file.m(); one Long goes to file.a(long). Any other
            // argument list throws here and is stored as error.
            if (args == null || args.length < 1) {
                this.objectId = file.m();
            } else {
                if (args.length > 0) {
                    checkSingleLongArg(args);
                    this.objectId = file.a(((Long) args[0]).longValue());
                }
            }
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

    public void notifyListener(b_2 progress) {
        callback.a(requestId, progress);
    }

    @Override
    public void notifyResult() {
        // SAVE and SAVE_METADATA share one callback; DELETE and DOWNLOAD report only the error. A
        // null type throws NullPointerException here.
        switch (type) {
            case SAVE:
            case SAVE_METADATA:
                callback.a(requestId, file, error);
                break;
            case DELETE:
                callback.b(requestId, error);
                break;
            case REFRESH:
                callback.b(requestId, file, error);
                break;
            case MOVE_TO_TRASH:
                callback.c(requestId, file, error);
                break;
            case RESTORE_FROM_TRASH:
                callback.d(requestId, file, error);
                break;
            case PUBLISH:
                callback.a(requestId, objectId, file, error);
                break;
            case DOWNLOAD:
                callback.a(requestId, error);
                break;
            default:
                throw new RuntimeException("Unknown type.");
        }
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

        // SAVE and DOWNLOAD throw instead of running; inside the wrapping FutureTask that
        // exception is kept by the future, so error stays null.
        switch (type) {
            case SAVE:
                throw new RuntimeException("Unexpected error.");
            case SAVE_METADATA:
                invokeSaveMetadata();
                break;
            case DELETE:

                invokeDelete();
                break;
            case REFRESH:
                invokeRefresh();
                break;
            case MOVE_TO_TRASH:
                invokeMoveToTrash();
                break;
            case RESTORE_FROM_TRASH:
                invokeRestoreFromTrash();
                break;
            case PUBLISH:
                invokePublish();
                break;
            case DOWNLOAD:
                throw new RuntimeException("Unexpected error.");
            default:
                throw new RuntimeException("Unknown type.");
        }
    }
}
