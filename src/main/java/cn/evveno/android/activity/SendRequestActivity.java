/*
 * Fills the form from the saved address marked selected. Tapping the label opens
 * LabelListActivity, and its OK result refills the form from the address with the chosen label.
 * Send passes the three fields to RequestLoadActivity, and the estimate button opens the time
 * estimate screen.
 */
package cn.evveno.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.evveno.android.R;
import cn.evveno.android.dao.AddressDao;
import cn.evveno.android.model.Address;
import cn.evveno.android.util.AppUtils;

/**
 * The request form: address, city and zip code, filled from the saved address of a label when
 * there is one.
 */
public class SendRequestActivity extends Activity implements View.OnClickListener {

	EditText addressInput;
	EditText cityInput;
	EditText zipCodeInput;
	TextView labelText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_request_layout);

		addressInput = (EditText) findViewById(R.id.et_address);
		cityInput = (EditText) findViewById(R.id.et_city);
		zipCodeInput = (EditText) findViewById(R.id.et_zip_code);
		labelText = (TextView) findViewById(R.id.txt_label);
		labelText.setOnClickListener(this);
		findViewById(R.id.btn_estimate).setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);

		// The loop does not stop at a match, so when several addresses are marked 1 the last one
		// fills the form.
		for (Address address : AddressDao.getInstance().getAddresses(this)) {
			if (address.selected == 1) {
				fill(address);
			}
		}
	}

	/**
	 * Joins the two address lines with a space and trims, so "5 Park Rd" and "" give "5 Park Rd";
	 * the zip code field is left as it is.
	 */
	private void fill(Address address) {
		labelText.setText(address.label);
		addressInput.setText((address.addressline1 + " " + address.addressline2).trim());
		cityInput.setText(address.city);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick changes nothing. The label is shown even when no saved address has it,
		// and the fields then keep their text.
		if (resultCode == RESULT_OK) {
			String label = data.getStringExtra("label");
			labelText.setText(label);
			for (Address address : AddressDao.getInstance().getAddresses(this)) {
				if (label.equals(address.label)) {
					fill(address);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_label:
			Intent labelIntent = new Intent(this, LabelListActivity.class);
			labelIntent.putExtra("label", AppUtils.getTextString(labelText));
			// Request code 1 is the only one this screen uses, so onActivityResult does not check
			// it.
			startActivityForResult(labelIntent, 1);
			break;
		case R.id.btn_estimate:
			startActivity(new Intent(this, TimeEsTimateActivity.class));
			break;
		case R.id.btn_send:
			String address = AppUtils.getTrimmedText(addressInput);
			String city = AppUtils.getTrimmedText(cityInput);
			Intent intent = new Intent(this, RequestLoadActivity.class);
			intent.putExtra("address", address);
			intent.putExtra("city", city);
			// The fields are sent without checking for empty values.
			intent.putExtra("zipCode", AppUtils.getTrimmedText(zipCodeInput));
			startActivity(intent);
			break;
		}
	}
}
