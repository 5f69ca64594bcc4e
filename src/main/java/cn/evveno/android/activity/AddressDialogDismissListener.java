/*
 * Closes the dialog it is attached to whenever any of its buttons is pressed.
 */
package cn.evveno.android.activity;

import android.content.DialogInterface;

class AddressDialogDismissListener implements DialogInterface.OnClickListener {
	final UpdateAddressActivity updateAddress;
	
	AddressDialogDismissListener(UpdateAddressActivity updateAddressActivity){
		this.updateAddress=updateAddressActivity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The button index in which is ignored, so every button only dismisses the dialog.
		dialog.dismiss();
	}
}
