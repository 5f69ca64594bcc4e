/*
 * Runs RequestTask work on a thread pool and posts start and result notices to a handler on the
 * main thread. execute wraps each command in a RequestFutureTask, registers it to get a request id
 * and stores that id in the command before queuing. beforeExecute then posts code 1, and
 * afterExecute posts code 0 and unregisters the id. The executor must be built on the main thread.
 */
package com.brivelor.cloud.task;

import android.os.Looper;
import android.os.Message;

import com.brivelor.cloud.b.error.CloudRuntimeException;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor extends ThreadPoolExecutor {
    /**
     * The no-argument Handler binds to the Looper of the thread that initializes this class.
     */
    private static MainHandler mainHandler = new MainHandler();

    TaskExecutor() {
        // Five core threads and a ten-slot queue: with five busy and ten queued, a sixteenth task
        // starts a sixth thread, and extra idle threads end after 30 seconds.
        super(5, Integer.MAX_VALUE, 30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(10));
        checkMainThread();
        mainHandler.getLooper();
    }

    public static synchronized TaskExecutor getInstance() {
        return ExecutorHolder.getInstance();
    }

    private static void checkMainThread() {
        if (Looper.myLooper() == null) {
            throw new CloudRuntimeException("AsyncTask is called from sub thread. Please call from main thread.");
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new CloudRuntimeException("AsyncTask is called from sub thread. Please call from main thread.");
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        RequestFutureTask task = (RequestFutureTask) r;
        Message message = mainHandler.obtainMessage();
        message.what = 0;
        message.obj = task;
        message.sendToTarget();

        CallbackRegistry.getInstance().unregister(task.getRequestId());

        super.afterExecute(r, t);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        RequestFutureTask task = (RequestFutureTask) r;
        Message message = mainHandler.obtainMessage();
        message.what = 1;
        message.obj = task;
        message.sendToTarget();
        super.beforeExecute(t, r);
    }

    @Override
    public void execute(Runnable command) {
        RequestFutureTask task = new RequestFutureTask(command, null);

        int requestId = CallbackRegistry.getInstance().register(task);
        ((RequestTask) command).setRequestId(requestId);
        super.execute(task);
    }
}
