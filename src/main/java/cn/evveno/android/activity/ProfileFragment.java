/*
 * Lists the addresses from AddressDao and asks for menu callbacks, so the host's menu can show
 * while this page is visible.
 */
package cn.evveno.android.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.evveno.android.R;
import cn.evveno.android.dao.AddressDao;

/**
 * The Account page: the saved addresses. Its menu (change password, sign out) is MainActivity's.
 */
public class ProfileFragment extends Fragment {

	ListView addressList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profile_layout, container, false);
		addressList = (ListView) view.findViewById(R.id.lv_addresses);
		return view;
	}

	@Override
	public void onResume() {
		// A fresh adapter on every resume reloads the addresses, so edits made on another screen
		// show when the user comes back.
		super.onResume();
		addressList.setAdapter(new AddressListAdapter(getActivity(),
				AddressDao.getInstance().getAddresses(getActivity())));
	}
}
