/*
 * Hosts the login screens as two pages of a ViewPager, with matching action-bar tabs for phone and
 * email login. Selecting a tab moves the pager through onTabSelected, and LoginPageChangeListener
 * is attached to the pager to handle page changes. KiiApp is initialized once when the class
 * loads, before any instance is created. The back key opens TutorialsActivity instead of returning
 * to the previous screen.
 */
package cn.evveno.android.activity;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import cn.evveno.android.R;
import com.brivelor.cloud.acl.KiiApp;
import com.brivelor.cloud.acl.Site;

import java.text.SimpleDateFormat;

public class LoginActivity extends FragmentActivity implements TabListener {

	ActionBar actionBar;
	ViewPager viewPager;
	MainPagerAdapter pagerAdapter;

	SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	static {
		KiiApp.initialize("YOUR_KII_APP_ID", "YOUR_KII_APP_KEY", Site.CN);
	}

	@Override
	public void onBackPressed() {
		// Replaces the default back handling: the tutorial opens and this activity finishes.
		startActivity(new Intent(LoginActivity.this, TutorialsActivity.class));
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EvvenoApplication.getInstance().addActivity(this);
		setContentView(R.layout.login_main_layout);

		actionBar = getActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.barColor));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.login));

		viewPager = (ViewPager) findViewById(R.id.pager);

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		// actionbar的tab按钮
		for (int i = 0; i < 2; i++) {
			// The loop count of 2 matches the two login pages, and each tab's position is the
			// pager index that onTabSelected passes to setCurrentItem.
			Tab tab = actionBar.newTab();
			// The string resource set in the switch below replaces the adapter title set here, so
			// only those resources show.
			tab.setText(pagerAdapter.getPageTitle(i)).setTabListener(this);
			switch (i) {
			case 0:
				tab.setText(R.string.user_phone);
				break;
			case 1:
				tab.setText(R.string.user_email);
				break;
			}

			actionBar.addTab(tab);
		}

		viewPager.setOnPageChangeListener(new LoginPageChangeListener(this));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		// Tab position and pager index are the same number, so the email tab at position 1 shows
		// page 1.
		viewPager.setCurrentItem(tab.getPosition());

	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {

	}

}
