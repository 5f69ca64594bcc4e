package cn.evveno.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import cn.evveno.android.R;

/**
 * Where the user verifies the payment method.
 */
public class VaildateAlipayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plain_layout);
		((TextView) findViewById(R.id.txt_plain)).setText(getString(R.string.validate_alipay_title));
	}
}
