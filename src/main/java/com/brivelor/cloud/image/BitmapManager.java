/*
 * Singleton that gates bitmap decoding per thread. decode refuses when the options are already
 * cancelled or the calling thread's state has CANCEL permission; otherwise it records the options
 * on that thread's state, decodes the file descriptor and then clears them. Per-thread states live
 * in a WeakHashMap keyed by Thread and are created on demand; every method that touches the map is
 * synchronized.
 */
package com.brivelor.cloud.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;
import java.util.WeakHashMap;

/*
 * Keeps a decoding state per thread; threads whose permission is CANCEL are
 * not allowed to decode. */
public class BitmapManager {

	private static BitmapManager instance = null;
	/**
	 * Keys are Thread objects held weakly, so a thread's ThreadState can be dropped once the
	 * thread itself is no longer referenced.
	 */
	private final WeakHashMap threadStates = new WeakHashMap();

	private BitmapManager() {
	}

	public synchronized static BitmapManager getInstance() {
		if (instance == null)
			instance = new BitmapManager();
		return instance;
	}

	public Bitmap decode(FileDescriptor fd, BitmapFactory.Options options) {
		Bitmap b = null;
		if (options.mCancel)
			return null;
		Thread thread = Thread.currentThread();
		if (!canDecode(thread)) {
			AppLogger.warn("BitmapManager", "Thread " + thread
					+ " is not allowed to decode.");
			return null;
		}
		this.setThreadOptions(thread, options);
		b = BitmapFactory.decodeFileDescriptor(fd, null, options);
		this.clearThreadOptions(thread);
		return b;
	}

	/*
	 * returns true if the thread is allowed to decode
	 */
	public synchronized boolean canDecode(Thread thread) {
		ThreadState state = ((ThreadState) threadStates.get(thread));
		// A thread with no recorded state may decode; only an explicit CANCEL permission blocks
		// it.
		return (state != null) ? state.permission != DecodePermission.CANCEL
				: true;
	}

	private synchronized void setThreadOptions(Thread thread,
			BitmapFactory.Options options) {
		getThreadState(thread).options = options;
	}

	synchronized void clearThreadOptions(Thread thread) {
		ThreadState state = (ThreadState) threadStates.get(thread);
		// When reached from decode the state cannot be null, because setThreadOptions has just
		// created it through getThreadState.
		state.options = null;
	}

	private synchronized ThreadState getThreadState(Thread thread) {
		ThreadState state = (ThreadState) threadStates.get(thread);
		if (state == null) {
			state = new ThreadState();
			threadStates.put(thread, state);
		}
		return state;
	}
}
