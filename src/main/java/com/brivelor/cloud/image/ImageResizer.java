/*
 * Turns an image file into JPEG bytes using two decode passes over one file descriptor. A
 * bounds-only pass through BitmapManager reads the dimensions. A full decode follows with a sample
 * size derived from a 320-pixel minimum side and a 100*1024 pixel budget. The bitmap is then
 * rotated by the EXIF orientation, which is read separately from the path, and compressed. Streams
 * are closed quietly in finally, and IOExceptions leave unchecked through a generic throw.
 */
package com.brivelor.cloud.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageResizer {

	/**
	 * Returns JPEG bytes at quality 80, downsampled and rotated from EXIF. Returns null if the
	 * file is missing, decoding is cancelled or fails, or the bounds are unknown; an IOException
	 * is rethrown unchecked.
	 */
	public static byte[] toResizedJpeg(String path) {

		File raw = new File(path);

		if (raw.exists()) {

			byte[] result = null;
			FileInputStream fi = null;
			ByteArrayOutputStream bos = null;

			try {

				fi = new FileInputStream(raw);

				// Decode image size
				BitmapFactory.Options o = new BitmapFactory.Options();

				o.inJustDecodeBounds = true;
				FileDescriptor fd = fi.getFD();
				// With inJustDecodeBounds set, BitmapFactory returns no bitmap and only fills
				// outWidth and outHeight, so the return value is ignored here.
				BitmapManager.getInstance().decode(fd, o);

				// BitmapFactory reports an undecodable image by leaving the dimensions at -1, so
				// this check also catches files that are not images.
				if (o.mCancel || (o.outWidth == -1 || o.outHeight == -1)) {
					return null;
				}

				// Resize image
				o.inSampleSize = calculatePowerOfTwoSampleSize(o, 320, 100 * 1024);

				o.inJustDecodeBounds = false;
				o.inDither = false;
				o.inPreferredConfig = Bitmap.Config.ARGB_8888;

				// The same options object is reused, so this pass decodes the full image with the
				// sample size just computed.
				Bitmap b = BitmapManager.getInstance().decode(fd, o);
				if (b == null) {
					return null;
				}

				int orientation = readExifOrientation(path);
				b = rotateBitmap(b, orientation);

				bos = new ByteArrayOutputStream();
				b.compress(Bitmap.CompressFormat.JPEG, 80, bos);

				result = bos.toByteArray();

			} catch (IOException e) {
				// I/O errors are passed on to the caller without being declared
				throw ImageResizer.<RuntimeException>rethrowUnchecked(e);
			} finally {
				closeQuietly(fi);
				closeQuietly(bos);
			}

			return result;

		}
		return null;
	}

	/**
	 * Maps only the four listed EXIF orientations; any other value, such as a mirrored one or 0,
	 * falls through to 0 degrees.
	 */
	private static int getRotationDegrees(int orientation) {

		int degree = 0;

		// 1 = 0 degree
		// 3 = 180 degree
		// 6 = 90 degree
		// 8 = 270 degree
		switch (orientation) {
		case ExifInterface.ORIENTATION_NORMAL:
			degree = 0;
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			degree = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			degree = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			degree = 270;
			break;
		}

		return degree;
	}

	/**
	 * <p>
	 * Compute sample size
	 * </p>
	 * 
	 * @return sample size
	 */
	private static int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		int initialSize;
		double w = options.outWidth;
		double h = options.outHeight;

		// -1 disables either limit. Example: for 4000x3000 with minSide 320 and 102400 pixels,
		// initialSize = ceil(sqrt(12000000/102400)) = ceil(10.83) = 11 and lowerBound = min(12, 9)
		// = 9.
		initialSize = maxNumOfPixels == -1 ? 1 : (int) Math.ceil(Math
				.sqrt(w * h / maxNumOfPixels));
		int roundedSize;
		int lowerBound = minSideLength == -1 ? 128 : (int) Math.min(Math
				.floor(w / minSideLength), Math.floor(h / minSideLength));

		// In the example, lowerBound 9 is below 11, so the pixel budget wins with 11; a 640x640
		// image gives initialSize 2 and lowerBound 2, so lowerBound is used.
		if (lowerBound < initialSize) {
			// return the larger one when there is no overlapping zone.
			roundedSize = initialSize;
		} else {
			if (maxNumOfPixels == -1 && minSideLength == -1) {
				roundedSize = 1;
			} else if (minSideLength == -1) {
				roundedSize = initialSize;
			} else {
				roundedSize = lowerBound;
			}
		}
		return roundedSize;
	}

	private static int calculatePowerOfTwoSampleSize(
			BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeSampleSize(options, minSideLength,
				maxNumOfPixels);

		int roundedSize;
		// Sizes up to 8 round up to a power of two (3 becomes 4, 5 becomes 8); larger sizes round
		// up to a multiple of 8 (11 becomes 16).
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;

	}

	private static Bitmap rotateBitmap(Bitmap b, int orientation) {

		int rotDegree = getRotationDegrees(orientation);

		if (rotDegree != 0) {
			Matrix m = new Matrix();
			m.postRotate(rotDegree);
			Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
					b.getHeight(), m, false);
			// The source bitmap's pixels are released once the rotated copy exists, so callers
			// must use only the returned bitmap.
			b.recycle();
			b = null;
			b = rotated;
		}

		return b;
	}

	private static int readExifOrientation(String path) {
		// If reading EXIF fails, 0 is returned, which matches no case in getRotationDegrees and
		// leaves the image unrotated.
		int result = 0;

		try {
			ExifInterface exif = new ExifInterface(path);
			result = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
		}

		return result;
	}

	/**
	 * Accepts null and swallows any close failure, so cleanup in finally cannot replace the result
	 * or an exception already in flight.
	 */
	private static void closeQuietly(Closeable cs) {
		try {
			if (cs != null) {
				cs.close();
			}
		} catch (Exception e) {

		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// Because T is erased, the cast is not checked at run time, so a checked exception leaves
		// unchanged while callers need no throws clause; the RuntimeException return type lets
		// callers write throw.
		throw (T) thrown;
	}

}
