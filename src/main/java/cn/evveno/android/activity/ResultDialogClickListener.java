/*
 * OK-button handler for the request result dialog. It closes the dialog, opens MainActivity with
 * extra "activity" set to "request", and finishes the current activity so Back does not return to
 * it.
 */
package cn.evveno.android.activity;

import android.content.DialogInterface;
import android.content.Intent;

class ResultDialogClickListener implements DialogInterface.OnClickListener {

    final ResultDialogFragment dialog;

    ResultDialogClickListener(ResultDialogFragment dialog){
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // this.dialog is the fragment, whose activity field onCreateDialog fills in; the parameter
        // with the same name is the platform dialog.
        Intent intent = new Intent(this.dialog.activity, MainActivity.class);
        intent.putExtra("activity", "request");
        this.dialog.activity.startActivity(intent);
        this.dialog.activity.finish();
    }
}
