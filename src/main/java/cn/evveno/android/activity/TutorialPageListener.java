/*
 * Keeps the tutorial screen's page indicator in step with the ViewPager by forwarding each newly
 * selected page index to the activity.
 */
package cn.evveno.android.activity;

import android.support.v4.view.ViewPager;

class TutorialPageListener implements ViewPager.OnPageChangeListener{
	final TutorialsActivity tutorialActivity;
	
	TutorialPageListener(TutorialsActivity tutorialActivity){
		this.tutorialActivity= tutorialActivity;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int arg0) {
		// arg0 is the index of the page that became selected; scroll events are ignored.
		tutorialActivity.selectPage(arg0);
	}

}
