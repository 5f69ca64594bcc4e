package cn.evveno.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import cn.evveno.android.R;

/**
 * Where a new user completes the profile.
 */
public class Register2Activity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plain_layout);
		((TextView) findViewById(R.id.txt_plain)).setText(getString(R.string.register_title));
	}
}
