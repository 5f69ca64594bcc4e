package cn.evveno.android.activity;

import android.content.DialogInterface;

class DismissDialogListener2 implements DialogInterface.OnClickListener {
	final TutorialsActivity promoActivity;
	
	DismissDialogListener2(TutorialsActivity promoActivity){
		this.promoActivity=promoActivity;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

	}
}
