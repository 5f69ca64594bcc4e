/*
 * Dialog button listener whose only action is closing the dialog it belongs to; the held activity
 * is never read.
 */
package cn.evveno.android.activity;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener{

    final TimeEsTimateActivity activity;

    DismissClickListener(TimeEsTimateActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
