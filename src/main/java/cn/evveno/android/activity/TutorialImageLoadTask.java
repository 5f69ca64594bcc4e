/*
 * Builds the three tutorial pages as image views in the background, choosing the Chinese drawables
 * when the locale is Chinese, and then puts them into the tutorial ViewPager. doInBackground
 * replaces the activity's pageViews with a new list; onPostExecute closes the loading dialog,
 * wraps that list in a TutorialPagerAdapter, and marks the first indicator dot as selected.
 */
package cn.evveno.android.activity;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.evveno.android.R;
import cn.evveno.android.util.AppUtils;

import java.util.ArrayList;

class TutorialImageLoadTask extends AsyncTask<Void, Void, Void> {
	final TutorialsActivity tutorialActivity;
	
	TutorialImageLoadTask(TutorialsActivity tutorialsActivity){
		this.tutorialActivity=tutorialsActivity;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// A new list is assigned on each run, so pages never pile up if the task runs again.
		tutorialActivity.pageViews = new ArrayList<View>();
		// The locale is checked separately for each page, and each page adds exactly one view, so
		// the list always holds three views in order 0, 1, 2.
		if (AppUtils.isChineseLocale()) {
			ImageView imageView0 = new ImageView(tutorialActivity);
			imageView0.setImageResource(R.drawable.screen0_zh);
			tutorialActivity.pageViews.add(imageView0);
		} else {
			ImageView imageView0 = new ImageView(tutorialActivity);
			imageView0.setImageResource(R.drawable.screen0);
			tutorialActivity.pageViews.add(imageView0);
		}

		if (AppUtils.isChineseLocale()) {
			ImageView imageView1 = new ImageView(tutorialActivity);
			imageView1.setImageResource(R.drawable.screen1_zh);
			tutorialActivity.pageViews.add(imageView1);
		} else {
			ImageView imageView1 = new ImageView(tutorialActivity);
			// Only the non-Chinese pages 1 and 2 get explicit layout parameters: full width and
			// height that wraps the image.
			imageView1
					.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			imageView1.setImageResource(R.drawable.screen1);
			tutorialActivity.pageViews.add(imageView1);
		}

		if (AppUtils.isChineseLocale()) {
			ImageView imageView2 = new ImageView(tutorialActivity);
			imageView2.setImageResource(R.drawable.screen2_zh);
			tutorialActivity.pageViews.add(imageView2);
		} else {
			ImageView imageView2 = new ImageView(tutorialActivity);
			imageView2
					.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			imageView2.setImageResource(R.drawable.screen2);
			tutorialActivity.pageViews.add(imageView2);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void data) {
		super.onPostExecute(data);
		if (tutorialActivity.loadingDialog != null
				&& tutorialActivity.loadingDialog.isShowing()) {
			tutorialActivity.loadingDialog.dismiss();
		}
		// The adapter is set only after the list is built, so the pager never sees a partly filled
		// list.
		tutorialActivity.viewPager.setAdapter(new TutorialPagerAdapter(tutorialActivity,
				tutorialActivity.pageViews));
		// dots must hold at least one view here, or get(0) throws.
		ImageView first = tutorialActivity.dots.get(0);
		first.setImageResource(R.drawable.dot_selected);
	}

}
