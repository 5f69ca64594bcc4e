/*
 * Turns the address from the intent into coordinates, sends the request and waits.
 * GeocodeAddressTask starts the lookup, and onGeocodeSearched submits the request with the point.
 * handler then shows progress or moves on to RequestDetailActivity, while emptyResultHandler and
 * the not-taken message end in showResult.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import cn.evveno.android.R;
import cn.evveno.android.model.BookingDetails;
import cn.evveno.android.model.RequestNotification;
import cn.evveno.android.task.ReplyMessageTimerTask;
import cn.evveno.android.task.RequestStatusTimer;
import cn.evveno.android.util.AppUtils;

import com.amap.api.services.geocoder.GeocodeSearch;
import com.brivelor.cloud.acl.KiiValue;

import java.text.SimpleDateFormat;

/**
 * Places the address, sends the request and waits until a housekeeper takes it.
 */
public class RequestLoadActivity extends Activity implements GeocodeSearch.OnGeocodeSearchListener {

	BookingDetails request = new BookingDetails();
	SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
	RequestNotification notification;
	ReplyMessageTimerTask replyTimerTask;
	RequestStatusTimer statusTimer;
	ResultDialogFragment resultDialog;
	KiiValue geoPoint;
	GeocodeSearch geocodeSearch;
	TextView statusText;

	Handler handler = new RequestStatusHandler(this);
	Handler emptyResultHandler = new EmptyResultHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.request_load_layout);
		statusText = (TextView) findViewById(R.id.txt_status);

		request.address = getIntent().getStringExtra("address");
		request.city = getIntent().getStringExtra("city");
		request.zipCode = getIntent().getStringExtra("zipCode");

		geocodeSearch = new GeocodeSearch(this);
		geocodeSearch.setOnGeocodeSearchListener(this);
		new GeocodeAddressTask(this).execute();
	}

	@Override
	public void onGeocodeSearched(boolean found, double latitude, double longitude) {
		// Only a found address goes on; otherwise the user is told and the screen closes, so no
		// request is sent without coordinates.
		if (found) {
			geoPoint = new KiiValue(latitude, longitude);
			new RequestSubmitTask(this, geoPoint).execute();
		} else {
			AppUtils.showToast(this, getString(R.string.address_not_found));
			finish();
		}
	}

	void showResult() {
		// Guarded so the dialog shows once, even if both the empty result and the not-taken
		// message arrive.
		if (resultDialog == null) {
			resultDialog = new ResultDialogFragment(this, true, true);
			// Not cancelable, so the user has to answer the dialog instead of backing out of it.
			resultDialog.setCancelable(false);
			resultDialog.show(getFragmentManager(), "result");
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelled here so no timer keeps running after the screen is gone; either may still be
		// null if the request was never sent.
		if (replyTimerTask != null) {
			replyTimerTask.cancel();
		}
		if (statusTimer != null) {
			statusTimer.cancel();
		}
		super.onDestroy();
	}
}
