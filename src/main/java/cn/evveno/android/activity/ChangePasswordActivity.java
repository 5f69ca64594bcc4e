package cn.evveno.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import cn.evveno.android.R;

/**
 * Where the user changes the password.
 */
public class ChangePasswordActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plain_layout);
		((TextView) findViewById(R.id.txt_plain)).setText(getString(R.string.change_password));
	}
}
