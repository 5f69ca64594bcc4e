/*
 * Checks both password fields and, when a network is available, starts ChangePasswordTask, which
 * changes the password and closes this screen on success.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.evveno.android.R;
import cn.evveno.android.util.AppUtils;
import cn.evveno.android.util.NetworkUtils;

/**
 * Where the user changes the password: the current one, then the new one.
 */
public class ChangePasswordActivity extends Activity implements View.OnClickListener {

	EditText oldPasswordInput;
	EditText newPasswordInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password_layout);
		setTitle(R.string.change_password);
		oldPasswordInput = (EditText) findViewById(R.id.et_old_password);
		newPasswordInput = (EditText) findViewById(R.id.et_new_password);
		findViewById(R.id.btn_change).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String oldPassword = AppUtils.getTrimmedText(oldPasswordInput);
		String newPassword = AppUtils.getTrimmedText(newPasswordInput);
		// Only the first empty field gets the error and focus; the checks after it are skipped
		// until it is filled.
		if (oldPassword.length() == 0) {
			oldPasswordInput.setError(getString(R.string.password_error));
			oldPasswordInput.requestFocus();
			return;
		}
		if (newPassword.length() == 0) {
			newPasswordInput.setError(getString(R.string.password_error));
			newPasswordInput.requestFocus();
			return;
		}
		// The network is checked after the fields, so missing input is flagged even offline.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			AppUtils.showToast(this, getString(R.string.dialog_notnetwork));
			return;
		}
		new ChangePasswordTask(this, oldPassword, newPassword).execute();
	}
}
