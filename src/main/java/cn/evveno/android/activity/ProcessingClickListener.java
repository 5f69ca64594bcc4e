/*
 * Click handler that shows a non-cancelable processing dialog, then starts a job-transfer task for
 * the activity's transfer message.
 */
package cn.evveno.android.activity;

import android.view.View;

import cn.evveno.android.R;
import cn.evveno.android.task.JobTransferTask;
import cn.evveno.android.util.AppUtils;

class ProcessingClickListener implements View.OnClickListener {
    final TransferworkMessageActivity activity;

    ProcessingClickListener(TransferworkMessageActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The dialog is stored on the activity and also handed to the task, so both hold the same
        // dialog.
        activity.progressDialog = AppUtils.showProgressDialog(activity, activity.getString(R.string.processing), false);
        new JobTransferTask(activity,activity.transferMessage,  activity.progressDialog).execute();
    }
}
