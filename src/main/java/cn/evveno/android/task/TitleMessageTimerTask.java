package cn.evveno.android.task;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Posts a message to the handler every few seconds, with arg1 rising from 0, so the home screen
 * swaps its money message and housekeeper count. One timer runs per handler.
 */
public class TitleMessageTimerTask extends TimerTask {
	static final long PERIOD_MILLIS = 4000;
	private static final HashMap<Handler, TitleMessageTimerTask> running = new HashMap<Handler, TitleMessageTimerTask>();

	private final Handler handler;
	private Timer timer;
	private int count = 0;

	public TitleMessageTimerTask(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Stops the timer already running for the same handler, then starts this one.
	 */
	public void start() {
		stop();
		synchronized (running) {
			timer = new Timer(true);
			timer.schedule(this, PERIOD_MILLIS, PERIOD_MILLIS);
			running.put(handler, this);
		}
	}

	/**
	 * Stops this timer and the one running for the same handler, whichever instance calls it.
	 */
	public void stop() {
		synchronized (running) {
			TitleMessageTimerTask task = running.remove(handler);
			if (task != null && task.timer != null) {
				task.timer.cancel();
			}
			if (timer != null) {
				timer.cancel();
			}
		}
	}

	@Override
	public void run() {
		Message message = handler.obtainMessage();
		message.arg1 = count++;
		handler.sendMessage(message);
	}
}
