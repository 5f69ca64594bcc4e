/*
 * In the background, queries the current user's "Address" bucket for objects whose addressId
 * equals the address id, writes the four edited fields to each match and saves each one. An
 * exception stops the loop and its message becomes the result. onPostExecute toasts any message
 * and finishes the activity in either case.
 */
package cn.evveno.android.activity;

import android.os.AsyncTask;

import cn.evveno.android.model.Address;
import cn.evveno.android.util.AppUtils;

import com.brivelor.cloud.acl.KiiObject;
import com.brivelor.cloud.acl.KiiUser;
import com.brivelor.cloud.b.query.CloudQuery;
import com.brivelor.cloud.b.query.QueryClause;

import java.util.List;

/**
 * Saves the edited address on the user's "Address" objects of its addressId, then closes the screen.
 */
class UpdateAddressTask extends AsyncTask<Void, Void, String> {
	final UpdateAddressActivity activity;
	final Address address;

	UpdateAddressTask(UpdateAddressActivity activity, Address address) {
		this.activity = activity;
		this.address = address;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			CloudQuery query = new CloudQuery(QueryClause.equals("addressId", address.id));
			List<KiiObject> objects = KiiUser.getCurrent().bucket("Address").query(query).getResults();
			// No match means nothing is saved and the result is null. Several matches are all
			// updated.
			for (KiiObject object : objects) {
				object.setString("addressline1", address.addressline1);
				object.setString("addressline2", address.addressline2);
				object.setString("city", address.city);
				object.setString("label", address.label);
				object.save();
			}
		} catch (Exception e) {
			// Objects saved before the exception keep their change.
			return e.getMessage();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String errorMessage) {
		if (errorMessage != null) {
			AppUtils.showToast(activity, errorMessage);
		}
		activity.finish();
	}
}
