/*
 * Shows a request a housekeeper has taken and, on the cancel button, passes the notification from
 * the intent to AppUtils.showCancelDialog.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.evveno.android.R;
import cn.evveno.android.model.RequestNotification;
import cn.evveno.android.util.AppUtils;

/**
 * A request a housekeeper has taken; it can be cancelled from here.
 */
public class RequestDetailActivity extends Activity implements View.OnClickListener {

	RequestNotification notification;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.request_detail_layout);
		// Read once here and reused by every tap on cancel.
		notification = (RequestNotification) getIntent().getSerializableExtra("notification");
		findViewById(R.id.btn_cancel_request).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		AppUtils.showCancelDialog(this, notification);
	}
}
