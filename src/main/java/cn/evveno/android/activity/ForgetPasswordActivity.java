/*
 * Wires the reset and back buttons to listeners that are handed this screen, so they can reach the
 * e-mail field it holds.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import cn.evveno.android.R;

/**
 * Sends a password reset mail to the e-mail address the user enters.
 */
public class ForgetPasswordActivity extends Activity {

	EditText emailInput;
	Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password_layout);

		emailInput = (EditText) findViewById(R.id.et_email);
		findViewById(R.id.btn_reset).setOnClickListener(new ResetPasswordClickListener(this));
		findViewById(R.id.btn_back).setOnClickListener(new BackClickListener(this));
	}
}
