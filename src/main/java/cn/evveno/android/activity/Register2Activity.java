/*
 * Checks both name fields and, when a network is available, starts RegisterNameTask, which saves
 * the names and opens the next screen. An empty field stops the submit with an inline error.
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
 * Where a new user completes the profile: first name, then last name.
 */
public class Register2Activity extends Activity implements View.OnClickListener {

	EditText firstNameInput;
	EditText lastNameInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register2_layout);
		setTitle(R.string.register_title);
		firstNameInput = (EditText) findViewById(R.id.et_first_name);
		lastNameInput = (EditText) findViewById(R.id.et_last_name);
		findViewById(R.id.btn_next).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String firstName = AppUtils.getTrimmedText(firstNameInput);
		String lastName = AppUtils.getTrimmedText(lastNameInput);
		// Only the first empty field gets the error and focus; the checks after it are skipped
		// until it is filled.
		if (firstName.length() == 0) {
			firstNameInput.setError(getString(R.string.required_field));
			firstNameInput.requestFocus();
			return;
		}
		if (lastName.length() == 0) {
			lastNameInput.setError(getString(R.string.required_field));
			lastNameInput.requestFocus();
			return;
		}
		// The network is checked after the fields, so missing names are flagged even offline.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			AppUtils.showToast(this, getString(R.string.dialog_notnetwork));
			return;
		}
		new RegisterNameTask(this, firstName, lastName).execute();
	}
}
