/*
 * Handles a tap in the country picker popup: writes the chosen country's dial code and lowercase
 * ISO code into LoginFragment, shows that country's flag from assets, then dismisses the popup.
 */
package cn.evveno.android.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import java.io.InputStream;

class CountryItemClickListener implements AdapterView.OnItemClickListener {
	private final PopupWindow popupWindow;
	final LoginFragment loginFragment;

	CountryItemClickListener(LoginFragment loginFragment, PopupWindow popupWindow) {
		this.loginFragment = loginFragment;
		this.popupWindow = popupWindow;
	}

	@Override
	public void onItemClick(AdapterView<?> par, View view, int position,
			long id) {
		InputStream is = null;
		loginFragment.countryCode = loginFragment.countries.get(position).dialCode;
		loginFragment.countryIso = loginFragment.countries.get(position).code;
		// Lowercased because it names the flag asset, e.g. an ISO code "CN" loads "cn.jpg" from
		// the chosen folder.
		loginFragment.countryIso = loginFragment.countryIso.toLowerCase();
		Bitmap bitemp;

		Display display = loginFragment.getActivity().getWindowManager()
				.getDefaultDisplay();
		int width = display.getWidth();
		try {
			// Displays under 720 pixels wide read from the hdpi folder, all others from xhdpi.
			if (width < 720) {
				is = loginFragment.getActivity().getAssets()
						.open("image-hdpi/" + loginFragment.countryIso + ".jpg");
			} else {
				is = loginFragment.getActivity().getAssets()
						.open("image-xhdpi/" + loginFragment.countryIso + ".jpg");
			}

			bitemp = BitmapFactory.decodeStream(is);
			loginFragment.countyImage.setImageBitmap(bitemp);
			is.close();

		} catch (Exception e) {
		}
		// Any open or decode failure is swallowed above, so the popup still closes, just without a
		// new flag.
		if (this.popupWindow != null){
			this.popupWindow.dismiss();
		}
	}
	
}
