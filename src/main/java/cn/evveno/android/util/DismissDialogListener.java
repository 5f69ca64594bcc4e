/*
 * Closes the dialog whose button was pressed, and does nothing else.
 */
package cn.evveno.android.util;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
