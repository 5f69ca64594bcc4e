/*
 * Click handler that ends the ForgetPasswordActivity it holds, closing that screen when tapped.
 */
package cn.evveno.android.activity;

import android.view.View;

class BackClickListener implements View.OnClickListener {
	final ForgetPasswordActivity activity;

	BackClickListener(ForgetPasswordActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
