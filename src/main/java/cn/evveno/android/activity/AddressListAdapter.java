/*
 * Backs a list view with the address list it is given, keeping that same list rather than a copy.
 * Each row shows the label and a one-line address, and its edit button gets a listener bound to
 * this adapter and that row's address.
 */
package cn.evveno.android.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.evveno.android.R;
import cn.evveno.android.model.Address;

import java.util.List;

/**
 * One row per saved address, with its label and an edit button.
 */
public class AddressListAdapter extends BaseAdapter {

	Context context;
	private final List<Address> addresses;

	public AddressListAdapter(Context context, List<Address> addresses) {
		this.context = context;
		this.addresses = addresses;
	}

	@Override
	public int getCount() {
		return addresses.size();
	}

	@Override
	public Object getItem(int position) {
		return addresses.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the slot rather than the address if the
		// list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused instead of inflating a new one. Both texts and the edit
		// listener are set again below, so nothing of its earlier address stays.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.address_item_layout, parent, false);
		}
		// The lines are joined and trimmed so an empty second line leaves no stray space: "5 Park
		// Rd" and "" with city "Shanghai" give "5 Park Rd, Shanghai".
		Address address = addresses.get(position);
		((TextView) convertView.findViewById(R.id.txt_label)).setText(address.label);
		((TextView) convertView.findViewById(R.id.txt_address)).setText(
				(address.addressline1 + " " + address.addressline2).trim() + ", " + address.city);
		convertView.findViewById(R.id.btn_edit).setOnClickListener(new AddressEditClickListener(this, address));
		return convertView;
	}
}
