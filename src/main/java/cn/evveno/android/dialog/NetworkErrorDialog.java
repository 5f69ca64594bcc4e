/*
 * DialogFragment that keeps the activity and message given to its constructor. From them it builds
 * an AlertDialog showing that message with one OK button. The button has no listener, so pressing
 * it only dismisses the dialog.
 */
package cn.evveno.android.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import cn.evveno.android.R;

/**
 * Tells the user that there is no network; its button closes it.
 */
@SuppressLint("ValidFragment")
public class NetworkErrorDialog extends DialogFragment {
	Activity activity;
	String message;

	public NetworkErrorDialog(Activity activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(activity).setMessage(message)
				.setPositiveButton(activity.getString(R.string.ok), null).create();
	}
}
