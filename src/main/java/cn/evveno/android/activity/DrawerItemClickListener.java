/*
 * Forwards a navigation drawer tap to MainActivity: selects the item at that position, then
 * records the position as the activity's current index.
 */
package cn.evveno.android.activity;

import android.view.View;
import android.widget.AdapterView;

class DrawerItemClickListener implements AdapterView.OnItemClickListener {
	final MainActivity activity;

	DrawerItemClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		activity.selectDrawerItem(position);
		activity.currentIndex = position;
	}

}
