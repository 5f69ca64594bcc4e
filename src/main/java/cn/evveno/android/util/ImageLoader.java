/*
 * Returns a bitmap from the shared URL-keyed cache of soft references if it is still held;
 * otherwise queues a LoadImageTask on the executor and returns null, and the bitmap later reaches
 * the callback through the handler.
 */
package cn.evveno.android.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

public class ImageLoader {
    View view;
    HashMap cache;
    private ExecutorService executor;

    public ImageLoader(View view, HashMap cache, ExecutorService executor)
    {
        this.view = view;
        this.cache = cache;
        this.executor = executor;
    }

    public Bitmap loadBitmap(String picUrl, ImageCallback callback,Handler handler){
        // Locked on the map because LoadImageTask writes to it from the executor thread.
        synchronized (cache) {
            if(cache.containsKey(picUrl)){
                SoftReference sr=(SoftReference)cache.get(picUrl);
                Bitmap softBitmap= (Bitmap) sr.get();
                // A cleared soft reference counts as a miss and the image is loaded again.
                if(softBitmap!=null)
                {
                    return (Bitmap)sr.get();
                }
            }
        }
        executor.submit(new LoadImageTask(this, picUrl, handler, callback));
        return null;
    }

}
