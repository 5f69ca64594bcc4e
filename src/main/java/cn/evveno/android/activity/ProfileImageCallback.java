/*
 * Image callback for the transfer profile avatar that shows a loaded bitmap cropped to a circle.
 */
package cn.evveno.android.activity;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import cn.evveno.android.util.ImageCallback;
import cn.evveno.android.util.ImageUtils;

class ProfileImageCallback implements ImageCallback {
	final TransferProfileTask profileTask;
	
	ProfileImageCallback(TransferProfileTask task){
		this.profileTask= task;
	}

	@Override
	public void onImageLoaded(View imageView, Bitmap imageBitmap) {
		// A null bitmap changes nothing, so whatever TransferProfileTask already set, such as the
		// default drawable, stays in the view.
		if (imageBitmap != null) {
			Bitmap destImage = ImageUtils.toRoundBitmap(imageBitmap);
			((ImageView) imageView).setImageBitmap(destImage);
		}
	}
}
