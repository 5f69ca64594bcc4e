/*
 * Shows the Alipay validation layout and wires its only button. A click first checks for a network
 * and only shows a toast when there is none. Otherwise it starts VerifyAlipayTask, which saves the
 * choice and moves on.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.evveno.android.R;
import cn.evveno.android.util.AppUtils;
import cn.evveno.android.util.NetworkUtils;

/**
 * Where the user verifies the payment method: Alipay, confirmed with the button.
 */
public class VaildateAlipayActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vaildate_alipay_layout);
		setTitle(R.string.validate_alipay_title);
		findViewById(R.id.btn_alipay).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			AppUtils.showToast(this, getString(R.string.dialog_notnetwork));
			return;
		}
		new VerifyAlipayTask(this).execute();
	}
}
