/*
 * Adapter that shows a fixed list of ready-made views as pages of a ViewPager, using each view
 * itself as its page key.
 */
package cn.evveno.android.activity;

import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import java.util.List;

	public class TutorialPagerAdapter extends PagerAdapter {
		final TutorialsActivity activity;
		public List<View> views;

		public TutorialPagerAdapter(TutorialsActivity tutorialsActivity, List<View> views) {
			this.activity= tutorialsActivity;
			this.views = views;
		}

		public void startUpdate(View arg0) {
		}

		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(this.views.get(arg1));
		}

		/**
		 * The page's view is added at position 0 of the pager and returned as the key, so
		 * isViewFromObject can compare by identity and destroyItem removes the same view.
		 */
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(this.views.get(arg1), 0);
			return this.views.get(arg1);
		}

		/**
		 * A match holds only when the key is the very same view object returned by
		 * instantiateItem.
		 */
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			return this.views.size();
		}

		@Override
		public void finishUpdate(View arg0) {			
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {			
		}

		@Override
		public Parcelable saveState() {
			// No state is saved, so after a restore the pages come only from the views list.
			return null;
		}
	}
