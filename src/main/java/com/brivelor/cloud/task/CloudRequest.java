/*
 * Wraps one KiiFile operation as a task for TaskExecutor. run dispatches on the RequestType to an
 * invoke method that calls the file and stores any exception in error; PUBLISH also stores the
 * returned URL in publishedUrl. notifyResult later reads those fields and picks the matching
 * ApiCallback method, so run must finish before notifyResult is called. The request id used in
 * every callback comes from setRequestId, which TaskExecutor.execute calls before queuing the
 * task. Progress during a save goes straight to the callback through notifyListener.
 */
package com.brivelor.cloud.task;

import com.brivelor.cloud.b.callback.ApiCallback;
import com.brivelor.cloud.b.callback.ProgressInfo;
import com.brivelor.cloud.acl.KiiFile;

import java.io.File;

/**
 * Runs one file operation chosen by type; outcomes land in error and publishedUrl for
 * notifyResult to report.
 */
public class CloudRequest implements RequestTask, Runnable {
    /**
     * Zero until setRequestId is called; every callback reports this value, so it must be set
     * before run starts.
     */
    int requestId;

    ApiCallback callback;

    RequestType type;
    /**
     * Null after run means no exception was caught.
     */
    protected Exception error;

    KiiFile file;

    /**
     * Extra operation arguments; only SAVE and PUBLISH read them, and their meaning depends on
     * type.
     */
    Object[] args;

    /**
     * Set only by invokePublish; for every other type it stays null.
     */
    String publishedUrl;

    public CloudRequest(RequestType type, KiiFile file, ApiCallback callback, Object... args) {
        this.type = type;
        this.file = file;
        this.callback = callback;
        this.args = args;
    }

    /**
     * Accepts exactly one element, and it must be a Long; a null element fails the instanceof
     * test, so {5L} passes while {null} and {5L, 6L} throw.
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
     * Save takes an optional new local file and MIME type and reports its progress.
     */
    private void invokeSave() {
        try {
            // Passes this task so saveLocal can report progress through notifyListener; with args
            // {f} the call becomes saveLocal(this, f, null), and a non-File first element throws
            // ClassCastException, which lands in error.
            file.saveLocal(this, args.length > 0 ? (File) args[0] : null,
                    args.length > 1 ? (String) args[1] : null);
        } catch (Exception e) {
            error = e;
        }
    }

    private void invokeSaveMetadata() {
        try {
            file.saveMetadata();
        } catch (Exception e) {
            error = e;
        }
    }

    private void invokeDelete() {
        try {
            file.delete();
        } catch (Exception e) {
            error = e;
        }
    }

    private void invokeRefresh() {
        try {
            file.fetchMetadata();
        } catch (Exception e) {
            error = e;
        }
    }

    private void invokeMoveToTrash() {
        try {
            file.moveToTrash();
        } catch (Exception e) {
            error = e;
        }
    }

    private void invokeRestoreFromTrash() {
        try {
            file.restoreFromTrash();
        } catch (Exception e) {
            error = e;
        }
    }

    private void invokePublish() {
        try {
            // No arguments publishes through file.getPublishedUrl(); one Long goes to file.getPublicUrl(long). Any other
            // argument list throws here and is stored as error.
            if (args == null || args.length < 1) {
                this.publishedUrl = file.getPublishedUrl();
            } else {
                if (args.length > 0) {
                    checkSingleLongArg(args);
                    this.publishedUrl = file.getPublicUrl(((Long) args[0]).longValue());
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

    /**
     * Calls the callback directly on whichever thread reports progress, without going through the
     * main-thread handler that delivers start and result notices.
     */
    public void notifyListener(ProgressInfo progress) {
        callback.onProgress(requestId, progress);
    }

    @Override
    public void notifyResult() {
        // SAVE and SAVE_METADATA both report through onSaveCompleted; DELETE and DOWNLOAD pass no
        // file, and only PUBLISH passes publishedUrl.
        switch (type) {
            case SAVE:
            case SAVE_METADATA:
                callback.onSaveCompleted(requestId, file, error);
                break;
            case DELETE:
                callback.onDeleteCompleted(requestId, error);
                break;
            case REFRESH:
                callback.onRefreshCompleted(requestId, file, error);
                break;
            case MOVE_TO_TRASH:
                callback.onMoveToTrashCompleted(requestId, file, error);
                break;
            case RESTORE_FROM_TRASH:
                callback.onRestoreFromTrashCompleted(requestId, file, error);
                break;
            case PUBLISH:
                callback.onPublishCompleted(requestId, publishedUrl, file, error);
                break;
            case DOWNLOAD:
                callback.onDownloadCompleted(requestId, error);
                break;
            default:
                throw new RuntimeException("Unknown type.");
        }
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

        // DOWNLOAD throws instead of running; inside the wrapping FutureTask that exception is
        // kept by the future, so error stays null.
        switch (type) {
            case SAVE:
                invokeSave();
                break;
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
