/*
 * Shows a progress screen while a PaymentStatusTask runs with the PaymentRecord and
 * RequestNotification passed in the "Payment" and "notification" extras. A MessageReceiver listens
 * for the MESSAGE_RECEIVED_ACTION broadcast from onCreate until onDestroy.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;

import cn.evveno.android.R;
import cn.evveno.android.model.PaymentRecord;
import cn.evveno.android.model.RequestNotification;
import cn.evveno.android.task.PaymentStatusTask;

public class ProgressLoadActivity extends Activity {

	PaymentRecord payment;
	RequestNotification notification;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EvvenoApplication.getInstance().addActivity(this);
		setContentView(R.layout.progressload_layout);

		payment = (PaymentRecord) getIntent().getSerializableExtra("Payment");
		notification = (RequestNotification) getIntent().getSerializableExtra(
				"notification");

		registerMessageReceiver();
	}

	/**
	 * Created along with the instance, so it already exists when onCreate registers it.
	 */
	private final BroadcastReceiver messageReceiver = new MessageReceiver(this);

	private void registerMessageReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.evveno.android.MESSAGE_RECEIVED_ACTION");
		registerReceiver(messageReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the single registration in onCreate.
		unregisterReceiver(messageReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A new task runs on every resume, so returning to this screen runs it again; its last
		// argument is null.
		PaymentStatusTask task = new PaymentStatusTask(this, notification,
				payment, null);
		task.execute();
	}
}
