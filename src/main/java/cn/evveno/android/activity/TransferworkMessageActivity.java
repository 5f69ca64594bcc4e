/*
 * Shows a job handed over by another housekeeper. The views are looked up first, then the
 * notification is read from the intent, a loading dialog is shown and TransferProfileTask starts
 * with the notification. The accept button's listener is given this screen.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.evveno.android.R;
import cn.evveno.android.model.RequestNotification;
import cn.evveno.android.util.AppUtils;

/**
 * A job another housekeeper hands over: who offers it, their rating and ETA, and the button that
 * takes it over.
 */
public class TransferworkMessageActivity extends Activity {

	ProgressDialog progressDialog;
	RequestNotification transferMessage;
	int status;
	String userType;
	Dialog loadingDialog;
	ImageView avatarView;
	TextView serviceText;
	TextView nameText;
	TextView etaText;
	TextView ratingText;
	RatingBar ratingBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transferwork_message_layout);

		avatarView = (ImageView) findViewById(R.id.iv_avatar);
		serviceText = (TextView) findViewById(R.id.txt_service);
		nameText = (TextView) findViewById(R.id.txt_name);
		etaText = (TextView) findViewById(R.id.txt_eta);
		ratingText = (TextView) findViewById(R.id.txt_rating);
		ratingBar = (RatingBar) findViewById(R.id.rb_rating);
		// The listener receives the whole activity, so it can reach the notification and the views
		// through these package-private fields.
		findViewById(R.id.btn_accept).setOnClickListener(new ProcessingClickListener(this));

		transferMessage = (RequestNotification) getIntent().getSerializableExtra("notification");
		// Shown before the task starts; nothing in this class closes it.
		loadingDialog = AppUtils.showProgressDialog(this, getString(R.string.processing), false);
		new TransferProfileTask(this, transferMessage).execute();
	}
}
