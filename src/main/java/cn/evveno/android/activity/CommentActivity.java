/*
 * Reads the request notification from the intent and, with a network, hands the bar's stars to
 * CommentSubmitTask on submit.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;

import cn.evveno.android.R;
import cn.evveno.android.model.RequestNotification;
import cn.evveno.android.util.AppUtils;
import cn.evveno.android.util.NetworkUtils;

/**
 * Where the user rates the finished job of the "notification" extra.
 */
public class CommentActivity extends Activity implements View.OnClickListener {

	RequestNotification notification;
	RatingBar ratingBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_layout);
		setTitle(R.string.comment_title);
		notification = (RequestNotification) getIntent().getSerializableExtra("notification");
		ratingBar = (RatingBar) findViewById(R.id.rb_rating);
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Offline, nothing is sent and the screen stays open so the rating can be sent later.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			AppUtils.showToast(this, getString(R.string.dialog_notnetwork));
			return;
		}
		// The bar's float rating is widened to the task's double.
		new CommentSubmitTask(this, ratingBar.getRating()).execute();
	}
}
