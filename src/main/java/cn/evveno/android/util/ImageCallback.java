package cn.evveno.android.util;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Receives a loaded bitmap together with the view it was loaded for.
 */
public interface ImageCallback {
    public void onImageLoaded(View view, Bitmap image);
}
