/*
 * Sets up the tutorial screen. It has a ViewPager whose pages TutorialImageLoadTask loads in the
 * background while a progress dialog shows, three dots that selectPage keeps in step with the
 * current page, and two buttons. The promo button opens a dialog with a text field, and its OK
 * button hands that field to PromoSubmitClickListener. The sign-in button starts LoginActivity and
 * closes this screen.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.evveno.android.R;
import cn.evveno.android.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher: the tutorial pages with a dot per page, a promo code dialog and the way on to sign in.
 */
public class TutorialsActivity extends Activity implements View.OnClickListener {

	List<View> pageViews;
	/**
	 * Package-private, so the load task, which is given this activity, can reach the progress
	 * dialog shown in onCreate.
	 */
	Dialog loadingDialog;
	ViewPager viewPager;
	ArrayList<ImageView> dots = new ArrayList<ImageView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorials_layout);

		viewPager = (ViewPager) findViewById(R.id.vp_tutorial);
		// The dots are added in page order, because selectPage treats index i of this list as page
		// i.
		dots.add((ImageView) findViewById(R.id.iv_dot0));
		dots.add((ImageView) findViewById(R.id.iv_dot1));
		dots.add((ImageView) findViewById(R.id.iv_dot2));
		findViewById(R.id.btn_promo).setOnClickListener(this);
		findViewById(R.id.btn_sign_in).setOnClickListener(this);
		viewPager.setOnPageChangeListener(new TutorialPageListener(this));

		loadingDialog = AppUtils.showProgressDialog(this, null, false);
		new TutorialImageLoadTask(this).execute();
	}

	/**
	 * Marks only the dot at index page and resets the rest. For example, page 1 gives normal,
	 * selected, normal, and a page outside 0..2 leaves every dot normal.
	 */
	void selectPage(int page) {
		for (int i = 0; i < dots.size(); i++) {
			dots.get(i).setImageResource(i == page ? R.drawable.dot_selected : R.drawable.dot_normal);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_promo:
			// A new field is made on each click and passed to the submit listener, so that
			// listener reads the code typed into this dialog.
			EditText promo = new EditText(this);
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.promo_title))
					.setView(promo)
					.setPositiveButton(getString(R.string.ok), new PromoSubmitClickListener(this, promo))
					.setNegativeButton(getString(R.string.alert_cancel), new PromoDismissListener(this))
					.create().show();
			break;
		case R.id.btn_sign_in:
			startActivity(new Intent(this, LoginActivity.class));
			// Finishing here takes the tutorial off the back stack, so Back from LoginActivity
			// does not return to it.
			finish();
			break;
		}
	}
}
