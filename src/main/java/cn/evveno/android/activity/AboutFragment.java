/*
 * Shows the static About layout and keeps no state.
 */
package cn.evveno.android.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.evveno.android.R;

/**
 * The About page.
 */
public class AboutFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// False because the fragment manager attaches the returned view to the container itself.
		return inflater.inflate(R.layout.about_layout, container, false);
	}
}
