/*
 * Image callback for the payment screen's avatar: it shows a loaded bitmap cropped to a circle, or
 * the default profile image when loading produced nothing.
 */
package cn.evveno.android.activity;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import cn.evveno.android.R;
import cn.evveno.android.util.ImageCallback;
import cn.evveno.android.util.ImageUtils;

class PaymentImageCallback implements ImageCallback {
	final PaymentInfoTask paymentInfoTask;
	
	PaymentImageCallback(PaymentInfoTask paymentTask){
		this.paymentInfoTask = paymentTask;		
	}

	@Override
	public void onImageLoaded(View imageView, Bitmap imageBitmap) {
		// A null bitmap falls back to the default drawable, so the view never keeps an empty or
		// stale picture; ProfileImageCallback leaves the view as it was in that case.
		if (imageBitmap != null) {
			Bitmap destImage = ImageUtils.toRoundBitmap(imageBitmap);
			((ImageView) imageView).setImageBitmap(destImage);
		} else {
			((ImageView) imageView)
					.setImageResource(R.drawable.profile_default);
		}
	}
}
