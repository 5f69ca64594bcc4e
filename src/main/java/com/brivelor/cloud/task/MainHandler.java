/*
 * Runs task callbacks on the handler's thread: message code 0 calls notifyResult, 1 calls
 * notifyStart and 2 calls notifyFailure, and msg.obj must be a RequestTask.
 */
package com.brivelor.cloud.task;

import android.os.Handler;
import android.os.Message;

class MainHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        RequestTask task = (RequestTask) msg.obj;

        // Any other code throws, so senders must use only these three values.
        switch (msg.what) {
            case 0:
                task.notifyResult();
                break;
            case 1:
                task.notifyStart();
                break;
            case 2:
                task.notifyFailure();
                break;
            default:
                throw new RuntimeException("Unknown message id");
        }
    }
}
