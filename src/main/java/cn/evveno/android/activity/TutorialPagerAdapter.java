package cn.evveno.android.activity;

import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ae;
import android.view.View;

import java.util.List;

	public class TutorialPagerAdapter extends ae {
		final TutorialsActivity activity;
		public List<View> views;

		public TutorialPagerAdapter(TutorialsActivity tutorialsActivity, List<View> views) {
			this.activity= tutorialsActivity;
			this.views = views;
		}

		public void a(View arg0) {
		}

		public void a(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(this.views.get(arg1));
		}

		public Object a(View arg0, int arg1) {
			((ViewPager) arg0).addView(this.views.get(arg1), 0);
			return this.views.get(arg1);
		}

		public boolean a(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int b() {
			return this.views.size();
		}

		@Override
		public void b(View arg0) {			
		}

		@Override
		public void a(Parcelable arg0, ClassLoader arg1) {			
		}

		@Override
		public Parcelable a() {
			return null;
		}
	}
