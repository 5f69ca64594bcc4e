/*
 * Runs on the handler's thread and passes the bitmap, with the view of the ImageLoader that
 * started the load, to the callback.
 */
package cn.evveno.android.util;

import android.graphics.Bitmap;

class DisplayImageTask implements java.lang.Runnable {

    final LoadImageTask task;
    private final ImageCallback callback;
    private final Bitmap bitmap;

    DisplayImageTask(LoadImageTask task, ImageCallback callback, Bitmap bitmap) {
        this.task = task;

        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        callback.onImageLoaded(this.task.owner.view, bitmap);
    }

}
