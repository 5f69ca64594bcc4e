/*
 * Swaps the action bar title as MainActivity's navigation drawer opens and closes, showing
 * originalTitle while open and currentTitle once closed; each change invalidates the options menu
 * so it is rebuilt for the new drawer state.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

class MainDrawerToggle extends ActionBarDrawerToggle {
	final MainActivity activity;

	MainDrawerToggle(MainActivity activity, Activity hostActivity,
			DrawerLayout drawerLayout, int drawerImageRes, int openDescRes,
			int closeDescRes) {
		super(hostActivity, drawerLayout, drawerImageRes, openDescRes, closeDescRes);
		this.activity = activity;
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		activity.getActionBar().setTitle(activity.originalTitle);
		activity.invalidateOptionsMenu();
	}

	@Override
	public void onDrawerClosed(View view) {
		activity.getActionBar().setTitle(activity.currentTitle);
		activity.invalidateOptionsMenu();
	}

}
