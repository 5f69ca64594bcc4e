package cn.evveno.android.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Provider of AppConstants.labelUri: address labels, starting with 家庭 and 工作.
 */
public class LabelProvider extends TableProvider {
	public LabelProvider() {
		super("label", "name TEXT UNIQUE");
	}

	@Override
	void fill(SQLiteDatabase db) {
		for (String name : new String[] { "家庭", "工作" }) {
			ContentValues values = new ContentValues();
			values.put("name", name);
			db.insert("label", null, values);
		}
	}
}
