package cn.evveno.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import cn.evveno.android.entity.City;
import cn.evveno.android.util.AppConstants;
import cn.evveno.android.util.AppUtils;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * City codes for geocoding, through CityProvider. The table is filled from the asset city.xml the
 * first time a code is asked for.
 */
public class CityDao {
	private static final CityDao instance = new CityDao();

	private CityDao() {
	}

	public static CityDao getInstance() {
		return instance;
	}

	private synchronized void fillIfEmpty(Context context) throws Exception {
		Cursor cursor = context.getContentResolver().query(AppConstants.cityUri,
				new String[] { "_id" }, null, null, null);
		try {
			if (cursor != null && cursor.getCount() > 0) {
				return;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		InputStream in = context.getAssets().open("city.xml");
		try {
			ArrayList cities = AppUtils.parseCities(in);
			ContentValues[] rows = new ContentValues[cities.size()];
			for (int i = 0; i < rows.length; i++) {
				City city = (City) cities.get(i);
				rows[i] = new ContentValues();
				rows[i].put("code", city.code);
				rows[i].put("name", city.name);
			}
			context.getContentResolver().bulkInsert(AppConstants.cityUri, rows);
		} finally {
			in.close();
		}
	}

	/**
	 * The name is matched ignoring case and surrounding blanks. Returns null for a city that is not
	 * in the list.
	 */
	public String getCityCode(Context context, String cityName) {
		if (cityName == null) {
			return null;
		}
		try {
			fillIfEmpty(context);
		} catch (Exception e) {
			Log.i("CityDao", "city list not loaded: " + e.getMessage());
		}
		Cursor cursor = context.getContentResolver().query(AppConstants.cityUri,
				new String[] { "code" }, "name = ? COLLATE NOCASE",
				new String[] { cityName.trim() }, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
