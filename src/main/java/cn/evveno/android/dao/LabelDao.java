/*
 * Singleton over AppConstants.labelUri, whose rows hold only a name. getLabels lists the names,
 * save inserts one non-empty name, and delete removes rows whose name matches exactly.
 */
package cn.evveno.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.evveno.android.util.AppConstants;

import java.util.ArrayList;

/**
 * Address labels, through LabelProvider. It starts with 家庭 and 工作.
 */
public class LabelDao {
	private static final LabelDao instance = new LabelDao();

	private LabelDao() {
	}

	public static LabelDao getInstance() {
		return instance;
	}

	/**
	 * In the order they were saved.
	 */
	public ArrayList<String> getLabels(Context context) {
		ArrayList<String> labels = new ArrayList<String>();
		Cursor cursor = context.getContentResolver().query(AppConstants.labelUri,
				new String[] { "name" }, null, null, "_id");
		if (cursor == null) {
			return labels;
		}
		try {
			while (cursor.moveToNext()) {
				labels.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return labels;
	}

	/**
	 * An empty label is not saved.
	 */
	public void save(Context context, String label) {
		if (label == null || label.length() == 0) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("name", label);
		// LabelProvider declares name UNIQUE, so saving an existing label adds no row and the
		// provider returns null for it.
		context.getContentResolver().insert(AppConstants.labelUri, values);
	}

	public void delete(Context context, String label) {
		// SQLite's default comparison is case-sensitive, so "Home" does not delete "home".
		context.getContentResolver().delete(AppConstants.labelUri, "name = ?",
				new String[] { label });
	}
}
