/*
 * Main screen built around a navigation drawer: a DrawerLayout holds a ListView of items from the
 * planets_array resource, and selecting item 0 to 3 swaps Home, Profile, Share or About into
 * content_frame. currentIndex, read from the "index" extra in onCreate, decides which fragment
 * opens first and whether the options menu with change-password and sign-out items exists.
 * MainDrawerToggle ties the home icon to the drawer, so it is synced in onPostCreate and fed
 * configuration changes. JPush is initialized here and paused and resumed with the activity, and
 * back also asks EvvenoApplication to finish its registered activities.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;
import cn.evveno.android.R;

import java.text.SimpleDateFormat;

public class MainActivity extends Activity {
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private ActionBarDrawerToggle drawerToggle;

	CharSequence originalTitle;
	CharSequence currentTitle;
	private String[] drawerItems;
	int currentIndex = 0;
	
	SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * 设置标题栏标题
	 * **/
	@Override
	public void setTitle(CharSequence title) {
		// Keeps the last title in currentTitle as well as showing it in the action bar.
		currentTitle = title;
		getActionBar().setTitle(currentTitle);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EvvenoApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_main);

		// Both titles start as the activity label; only currentTitle changes through setTitle.
		originalTitle = currentTitle = getTitle();
		drawerItems = getResources().getStringArray(R.array.planets_array);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);

		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				Gravity.START);
		MainMenuAdapter adapter = new MainMenuAdapter(this, drawerItems);
		drawerList.setAdapter(adapter);
		drawerList.setOnItemClickListener(new DrawerItemClickListener(this));
		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.barColor));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// The same app_name string serves as the description for both the open and the close
		// state.
		drawerToggle = new MainDrawerToggle(this, this, drawerLayout,
				R.drawable.ic_drawer, R.string.app_name, R.string.app_name);
		drawerLayout.setDrawerListener(drawerToggle);
		
		// The default of 0 opens the home fragment. On recreation savedInstanceState is non-null
		// and the fragment manager restores the current fragment, so no new transaction is made.
		currentIndex = getIntent().getIntExtra("index", 0);
		if (savedInstanceState == null) {
			selectDrawerItem(currentIndex);
		}
		
        
		/** Setting Notification Mode for testing * */
		JPushInterface.setDebugMode(true);
		// 初始化推送服务
		JPushInterface.init(this);
	}

	/**
	 * 菜单中的actionbar
	 * ***/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Only index 1, the profile page, gets an options menu. Its options_menu items are reused
		// with new titles: action_phone for changing the password and action_task for signing out.
		if(currentIndex == 1){
			inflater.inflate(R.menu.options_menu, menu);
			menu.findItem(R.id.action_phone).setTitle(getString(R.string.change_password));
			menu.findItem(R.id.action_task).setTitle(getString(R.string.sign_out));
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 标题栏的点击事件
	 * **/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle sees the click first, so the home icon opens or closes the drawer and the
		// menu cases below are skipped.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {
		case R.id.action_phone:
			startActivity(new Intent(MainActivity.this, ChangePasswordActivity.class));
			break;
		case R.id.action_task:
			// Sign-out goes through a dialog: its no button is handled by DismissDialogListener
			// and its yes button by LogoutConfirmListener.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.sign_out));
			builder.setMessage(getString(R.string.alert_sign_out));

			builder.setNegativeButton(getString(R.string.no), new DismissDialogListener(this));
			builder.setPositiveButton(getString(R.string.yes), new LogoutConfirmListener(this));
			builder.create().show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 跳到不同的Fragment
	 * ***/
	final void selectDrawerItem(int position) {

		Fragment fragment = null;

		switch (position) {
		case 0:
			fragment = new HomeFragment();
			break;
		case 1:
			fragment = new ProfileFragment();
			break;
		case 2:
			fragment = new ShareFragment();
			break;
		case 3:
			fragment = new AboutFragment();
			break;
		}

		getFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment).commit();

		drawerList.setItemChecked(position, true);
		// The drawer entry "Account" is shown with the title "Profile"; every other entry uses its
		// own text as the title.
		if (drawerItems[position].equals("Account")) {
			setTitle("Profile");
		} else {
			setTitle(drawerItems[position]);
		}
		// Closing the drawer after each switch also runs on the first call from onCreate, when the
		// drawer is already closed.
		drawerLayout.closeDrawer(drawerList);
	}

	@Override
	protected void onPause() {
		// Paired with JPushInterface.onResume in onResume.
		JPushInterface.onPause(this);
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the indicator after state restore, so the icon matches whether the drawer was left
		// open.
		drawerToggle.syncState();
	}

	/**
	 * 根据抽屉状态设置溢出菜单项是否可见
	 * **/
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The overflow item exists only after onCreateOptionsMenu has inflated options_menu for
		// index 1; otherwise findItem would return null. The item ends up visible exactly when the
		// drawer is closed, because the next setVisible call replaces the first setVisible(false).
		if(currentIndex == 1){
			menu.findItem(R.id.action_overflow).setVisible(false);
			boolean drawerOpen = drawerLayout.isDrawerOpen(drawerList);
	        menu.findItem(R.id.action_overflow).setVisible(!drawerOpen);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		JPushInterface.onResume(this);
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After super finishes this activity, finishAll asks EvvenoApplication to finish the
		// activities registered through addActivity.
		EvvenoApplication.getInstance().finishAll();
	}
}
