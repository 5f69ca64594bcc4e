/*
 * Keeps the action bar tabs in step with the pager; only page selection matters, and scroll events
 * are ignored.
 */
package cn.evveno.android.activity;

import android.support.v4.view.ViewPager;

/**
 * Selects the tab of the page the user swiped to.
 */
class LoginPageChangeListener implements ViewPager.OnPageChangeListener {
	final LoginActivity activity;

	LoginPageChangeListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Relies on a page index matching its tab index.
		activity.actionBar.setSelectedNavigationItem(position);
	}
}
