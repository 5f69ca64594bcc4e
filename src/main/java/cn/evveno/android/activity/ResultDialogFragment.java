/*
 * Result dialog for a service request, chosen by two flags: success and housekeeperTaken. The
 * flags are stored both in fields and in the fragment's arguments. onCreateDialog reads them back
 * from the arguments, so a dialog the system recreates through the empty constructor shows the
 * same message.
 */
package cn.evveno.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import cn.evveno.android.R;

/**
 * The lint check is silenced because of the argument-taking constructor. The flags are still
 * copied into the arguments, so a recreated instance sees them.
 */
@SuppressLint("ValidFragment")
public class ResultDialogFragment extends DialogFragment {
    Activity activity;
    boolean success;
    boolean housekeeperTaken;

    /** For the system, which recreates the dialog from its arguments (after a rotation, say). */
    public ResultDialogFragment() {
    }

    public ResultDialogFragment(Activity activity,boolean success, boolean housekeeperTaken) {
        this.activity = activity;
        this.success = success;
        this.housekeeperTaken = housekeeperTaken;
        Bundle args = new Bundle();
        args.putBoolean("success", success);
        args.putBoolean("housekeeperTaken", housekeeperTaken);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The activity comes from getActivity rather than the constructor, because a recreated
        // fragment never had it set.
        activity = getActivity();
        success = getArguments().getBoolean("success");
        housekeeperTaken = getArguments().getBoolean("housekeeperTaken");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.alert_request));
        String messageText;
        // Success with housekeeperTaken shows not_housekeeper_taken, and success without it shows
        // not_location. Failure swaps the title for alert_title and shows request_failure.
        if(success) {
            if (housekeeperTaken)
                messageText = activity.getString(R.string.not_housekeeper_taken);
            else
                messageText = activity.getString(R.string.not_location);
        }else{
            builder.setTitle(getString(R.string.alert_title));
            messageText = activity.getString(R.string.request_failure);
        }
        builder.setMessage(messageText);
        // The single button runs ResultDialogClickListener, which leaves for MainActivity.
        builder.setNegativeButton(getString(R.string.ok), new ResultDialogClickListener(this));
        return builder.create();
    }
}
