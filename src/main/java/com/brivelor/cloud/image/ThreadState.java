package com.brivelor.cloud.image;

import android.graphics.BitmapFactory;

class ThreadState {
	/**
	 * The current bitmap options
	 */
	public BitmapFactory.Options options;

	/**
	 * The permission associated with the decoding thread
	 */
	public DecodePermission permission = DecodePermission.ALLOW;

	@Override
	public String toString() {
		String s;
		// Both constants are handled, so "?" appears only when permission is null.
		if (permission == DecodePermission.CANCEL)
			s = "Cancel";
		else if (permission == DecodePermission.ALLOW)
			s = "Allow";
		else
			s = "?";
		s = "thread state = " + s;
		s += ", options = " + options;
		return s;
	}
}
