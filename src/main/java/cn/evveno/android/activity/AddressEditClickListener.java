/*
 * Opens the address editor for one address in a list, using the adapter's context to start
 * UpdateAddressActivity with that address and two flags set.
 */
package cn.evveno.android.activity;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import cn.evveno.android.model.Address;

class AddressEditClickListener implements OnClickListener{
	final AddressListAdapter adapter;
	private final Address address;
	
	AddressEditClickListener(AddressListAdapter parent, Address addr){
		this.adapter = parent;
		this.address = addr;
	}

	@Override
	public void onClick(View v) {
		// The adapter's context starts the activity, so the click works without a reference to the
		// hosting activity.
		Intent intent = new Intent(adapter.context, UpdateAddressActivity.class);
		intent.putExtra("Address", this.address);
		// Both flags are always true here, which tells the editor it is editing an existing entry
		// reached from the address list.
		intent.putExtra("isEdit", true);
		intent.putExtra("isAddressList", true);
		adapter.context.startActivity(intent);
	}

}
