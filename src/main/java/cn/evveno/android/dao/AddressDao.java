/*
 * Singleton that maps Address objects to rows of AppConstants.addressListUri through the
 * ContentResolver. toValues builds a row, insert and update write it, deleteAll clears the table,
 * and getAddresses reads every row back. Rows are matched to addresses by addressId, the cloud id,
 * and not by the table's own _id.
 */
package cn.evveno.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.evveno.android.model.Address;
import cn.evveno.android.util.AppConstants;

import java.util.ArrayList;

/**
 * The addresses saved on this device, through AddressProvider.
 */
public class AddressDao {
	private static final AddressDao instance = new AddressDao();

	private AddressDao() {
	}

	public static AddressDao getInstance() {
		return instance;
	}

	private ContentValues toValues(Address address) {
		ContentValues values = new ContentValues();
		values.put("addressId", address.id);
		values.put("addressline1", address.addressline1);
		values.put("addressline2", address.addressline2);
		values.put("city", address.city);
		values.put("label", address.label);
		values.put("selected", address.selected);
		return values;
	}

	public void insert(Context context, Address address) {
		context.getContentResolver().insert(AppConstants.addressListUri, toValues(address));
	}

	/**
	 * Saves the changes of the address with the same id.
	 */
	public void update(Context context, Address address) {
		// Rewrites every row with this addressId, so duplicates of an id change together. With no
		// matching row nothing is written and no row is added.
		context.getContentResolver().update(AppConstants.addressListUri, toValues(address),
				"addressId = ?", new String[] { String.valueOf(address.id) });
	}

	public void deleteAll(Context context) {
		// A null selection deletes every row.
		context.getContentResolver().delete(AppConstants.addressListUri, null, null);
	}

	public ArrayList<Address> getAddresses(Context context) {
		ArrayList<Address> addresses = new ArrayList<Address>();
		// A null projection returns all columns, and sorting by _id gives the order of insertion.
		Cursor cursor = context.getContentResolver().query(AppConstants.addressListUri,
				null, null, null, "_id");
		// A null cursor gives an empty list rather than an exception.
		if (cursor == null) {
			return addresses;
		}
		try {
			while (cursor.moveToNext()) {
				Address address = new Address();
				address.id = cursor.getInt(cursor.getColumnIndex("addressId"));
				address.addressline1 = cursor.getString(cursor.getColumnIndex("addressline1"));
				address.addressline2 = cursor.getString(cursor.getColumnIndex("addressline2"));
				address.city = cursor.getString(cursor.getColumnIndex("city"));
				address.label = cursor.getString(cursor.getColumnIndex("label"));
				address.selected = cursor.getInt(cursor.getColumnIndex("selected"));
				addresses.add(address);
			}
		} finally {
			// Closed in finally, so a failed column read still releases the cursor.
			cursor.close();
		}
		return addresses;
	}
}
