package cn.evveno.android.activity;

import android.support.v4.view.by;

class TutorialPageListener implements by{
	final TutorialsActivity tutorialActivity;
	
	TutorialPageListener(TutorialsActivity tutorialActivity){
		this.tutorialActivity= tutorialActivity;
	}

	@Override
	public void b(int arg0) {
		
	}

	@Override
	public void a(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void a(int arg0) {
		tutorialActivity.selectPage(arg0);
	}

}
