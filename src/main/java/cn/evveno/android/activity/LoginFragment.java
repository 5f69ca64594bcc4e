/*
 * Login screen with two modes chosen by the "index" argument: 0 signs in by phone number with a
 * country flag picker, any other value by email. onCreateView reads the mode and calls initViews,
 * which binds the views, loads the country list and pre-fills the fields either from saved
 * credentials or with the "cn" flag and "+86" code. Tapping the flag opens a popup list whose
 * CountryItemClickListener writes countryCode, countryIso and the flag image back into this
 * fragment's fields. The login button checks the input, prefixes the dial code for phone numbers
 * and starts a LoginTask, which reads loginName, countryIso, countryCode, loginType, dateFormat
 * and progressDialog from here.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import cn.evveno.android.R;
import cn.evveno.android.model.CountryInfo;
import cn.evveno.android.util.AppUtils;
import cn.evveno.android.util.NetworkUtils;

public class LoginFragment extends Fragment implements View.OnClickListener {
	EditText nameInput;
	EditText passwordInput;
	TextView forgetPasswordText;
	Button loginButton;
	ImageView countyImage;
	/**
	 * Trimmed text as typed, without the dial code; LoginTask saves this value so the next screen
	 * can pre-fill it.
	 */
	String loginName;
	Dialog progressDialog;
	/**
	 * Dial code such as "+86", prepended to phone logins in onClick and saved by LoginTask under
	 * "countryCode".
	 */
	String countryCode;
	/**
	 * Lowercase ISO code that names the flag asset, e.g. "cn" for "image-xhdpi/cn.jpg"; LoginTask
	 * saves it under the "photoPath" key.
	 */
	String countryIso;
	boolean loginFlag = false;
	/**
	 * 0 means phone login and any other value email; it holds -1 only until onCreateView reads the
	 * argument.
	 */
	int loginType = -1;
	/**
	 * Replaced in initViews; the picker adapter and CountryItemClickListener both index into this
	 * same list by row position.
	 */
	ArrayList<CountryInfo> countries = new ArrayList<CountryInfo>();
	/**
	 * Parses the server's date strings in LoginTask: two-digit year, month, day, then 24-hour
	 * time.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");

	/**
	 * Builds the picker view, fills its list from countries and shows it in a focusable popup; -1
	 * for width and height is MATCH_PARENT, so the popup covers the window.
	 */
	private void showCountyPicker() {
		View regionPickerView = getActivity().getLayoutInflater().inflate(
				R.layout.county_item_layout, null);

		ListView countryLv = (ListView) regionPickerView
				.findViewById(R.id.lv_countries);
		CountyPhoneAdapter adapter = new CountyPhoneAdapter(getActivity(),
				countries);
		countryLv.setAdapter(adapter);

		final PopupWindow countryPop = new PopupWindow(regionPickerView, -1, -1,
				true);
		countryPop.setBackgroundDrawable(new BitmapDrawable());
		View main = regionPickerView.findViewById(R.id.ll_main);
		countryPop.showAtLocation(main, Gravity.CENTER, 0, 0);

		// The listener gets the popup so it can dismiss it once a country is chosen.
		countryLv.setOnItemClickListener(new CountryItemClickListener(this,
				countryPop));
	}

	/**
	 * Binds the views and click handlers, then chooses the field hints, input type and flag from
	 * the login mode and from whether the last session ended in a logout.
	 */
	private void initViews(View v) {

		nameInput = (EditText) v.findViewById(R.id.et_name);
		passwordInput = (EditText) v.findViewById(R.id.et_password);
		forgetPasswordText = (TextView) v.findViewById(R.id.txt_forget_password);
		loginButton = (Button) v.findViewById(R.id.btn_login);
		countyImage = (ImageView) v.findViewById(R.id.iv_county);
		loginButton.setOnClickListener(this);
		forgetPasswordText.setOnClickListener(this);
		countyImage.setOnClickListener(this);

		AppUtils.setHeavyFont(getActivity(), loginButton);
		forgetPasswordText.setTextColor(Color.DKGRAY);
		AppUtils.setBookFont(getActivity(), nameInput);
		AppUtils.setBookFont(getActivity(), passwordInput);
		AppUtils.setBookFont(getActivity(), forgetPasswordText);

		nameInput.setText("");
		passwordInput.setText("");

		// Loaded here because showCountyPicker hands this list straight to its adapter.
		countries = AppUtils.loadCountries(getActivity());

		SharedPreferences kiiUser = getActivity().getSharedPreferences(
				"kiiUser", Activity.MODE_PRIVATE);
		// LogoutConfirmListener sets this to true and LoginTask sets it back to false after a
		// successful role check; while it is true, saved credentials are not pre-filled.
		boolean isLogout = kiiUser.getBoolean("isLogout", false);
		InputStream is = null;

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		// The width picks the asset folder: below 720 pixels image-hdpi, 720 and above
		// image-xhdpi.
		int width = display.getWidth();
		if (isLogout) {
			if (loginType == 0) {
				nameInput.setHint(R.string.user_phone);
				passwordInput.setHint(R.string.password);
				nameInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
				countyImage.setVisibility(View.VISIBLE);
				try {
					if (width >= 720) {
						is = getActivity().getAssets().open(
								"image-xhdpi/" + "cn" + ".jpg");
					} else {
						is = getActivity().getAssets().open(
								"image-hdpi/" + "cn" + ".jpg");
					}
					// Assigned only after the asset opens, so a missing flag file leaves the
					// country fields unchanged.
					countryCode = "+86";
					countryIso = "cn";
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					countyImage.setImageBitmap(bitmap);
				} catch (Exception e) {
				}
			} else {
				nameInput.setHint(R.string.user_email);
				passwordInput.setHint(R.string.password);
				nameInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				countyImage.setVisibility(View.GONE);
			}

		} else {
			SharedPreferences login = getActivity().getSharedPreferences(
					"login", Activity.MODE_PRIVATE);
			String name = login.getString("name", "");
			String password = login.getString("password", "");
			// "photoPath" holds the country ISO code written by LoginTask, not a file path.
			countryIso = login.getString("photoPath", "");
			countryCode = login.getString("countryCode", "");
			// A name saved for the other mode is dropped, e.g. one stored with index 1 (email) is
			// not shown in phone mode 0; with no saved index the default equals loginType, so the
			// name is kept.
			if (login.getInt("index", loginType) != loginType) name = "";

			if (loginType == 0) {
				if (name != null && name.length() > 0) {
					nameInput.setText(name);
					passwordInput.setText(password);

					Bitmap bitemp;
					try {
						if (width >= 720) {
							is = getActivity().getAssets().open(
									"image-xhdpi/" + countryIso + ".jpg");
						} else {
							is = getActivity().getAssets().open(
									"image-hdpi/" + countryIso + ".jpg");
						}

						bitemp = BitmapFactory.decodeStream(is);

						countyImage.setImageBitmap(bitemp);
					} catch (IOException e) {

					}
				} else {
					nameInput.setHint(R.string.user_phone);
					passwordInput.setHint(R.string.password);

					try {
						if (width >= 720) {
							is = getActivity().getAssets().open(
									"image-xhdpi/" + "cn" + ".jpg");
						} else {
							is = getActivity().getAssets().open(
									"image-hdpi/" + "cn" + ".jpg");
						}

						countryCode = "+86";
						countryIso = "cn";
						Bitmap bitemp = BitmapFactory.decodeStream(is);
						countyImage.setImageBitmap(bitemp);
					} catch (Exception e) {
					}

				}
				nameInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
				countyImage.setVisibility(View.VISIBLE);
			} else {
				nameInput.setHint(R.string.user_email);
				passwordInput.setHint(R.string.password);
				if (name != null && name.length() > 0) {
					nameInput.setText(name);
					passwordInput.setText(password);
				}
				nameInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				countyImage.setVisibility(View.GONE);
			}
		}
		// Each path opens at most one asset stream, so this single close covers whichever branch
		// opened it.
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_layout, null);
		Bundle bundle = this.getArguments();
		// getInt returns 0 when "index" is absent, which selects phone mode.
		loginType = bundle.getInt("index");
		initViews(view);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			AppUtils.hideKeyboard(getActivity());
			loginName = AppUtils.getTrimmedText(nameInput);
			String loginId = loginName;
			String password = AppUtils.getTrimmedText(passwordInput);
			// Blank input shows a mode-specific error on the name field and stops before any
			// network check.
			if (loginId.equals("") || loginId == null) {
				if (loginType == 0) {
					nameInput.setError(getString(R.string.phone_error));
				} else {
					nameInput.setError(getString(R.string.email_error));
				}
				nameInput.requestFocus();
				return;
			}
			if (password.equals("") || password == null) {
				passwordInput.setError(getString(R.string.password_error));
				passwordInput.requestFocus();
				return;
			}

			// Stops with a toast when there is no network, before the progress dialog is shown.
			if (!NetworkUtils.isNetworkAvailable(getActivity())) {
				AppUtils.showToast(getActivity(),
						getString(R.string.dialog_notnetwork));
				return;
			}
			// Phone input without "+" gets the dial code prepended, e.g. countryCode "+86" and
			// input "12345" send "+8612345"; input that already contains "+" is sent unchanged.
			if (loginType == 0 && !loginId.contains("+")) {
				loginId = countryCode+""+ loginId;
			}
			// Kept in a field so LoginTask.onPostExecute can dismiss it when the login finishes.
			progressDialog = AppUtils.showProgressDialog(getActivity(),
					getString(R.string.signing_in), true);
			new LoginTask(this, loginId, password).execute();
			break;
		case R.id.txt_forget_password:
			Intent forgetIntent = new Intent(getActivity(),
					ForgetPasswordActivity.class);
			startActivity(forgetIntent);
			break;

		case R.id.iv_county:

			// The keyboard is hidden first so it does not sit over the full-window picker.
			AppUtils.hideKeyboard(getActivity());
			showCountyPicker();
			break;
		}
	}

}
