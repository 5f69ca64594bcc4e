/*
 * Runs on the executor: fetches the bitmap for the URL, stores a soft reference to it under the
 * URL in the owner's cache while holding its lock, and posts a DisplayImageTask so the callback
 * runs on the handler's thread. Any exception is only logged, and the callback is then never
 * called.
 */
package cn.evveno.android.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import java.lang.ref.SoftReference;

class LoadImageTask implements java.lang.Runnable {

    final ImageLoader owner;
    private final String url;
    private final Handler handler;
    private final ImageCallback callback;

    LoadImageTask(ImageLoader owner, String url, Handler handler,
                  ImageCallback callback) {
        this.owner = owner;
        this.url = url;
        this.handler = handler;
        this.callback = callback;

    }

    @Override
    public void run() {
        try {
            Bitmap bitmap = ImageUtils.fetchBitmap(this.url);
            synchronized (owner.cache) {
                owner.cache.put(url, new SoftReference(bitmap));
            }
            handler.post(new DisplayImageTask(this, callback, bitmap));
        } catch (Exception e) {
            Log.i("ImageLoaderAsycnTask", e+"-----"+e.getMessage());
        }
    }

}
