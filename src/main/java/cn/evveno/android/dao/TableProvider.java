/*
 * Base for providers that serve one table. A subclass passes a table name and its column
 * definitions. onCreate sets up an SQLiteOpenHelper on the file <table>.db, which creates the
 * table and calls fill the first time the database opens. query, insert, update and delete act on
 * that table whatever the Uri says. Each write notifies observers of the Uri, and the cursors from
 * query are registered on that Uri.
 */
package cn.evveno.android.dao;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A content provider over one SQLite table kept in its own database file. Selections and their
 * arguments are passed to SQLite as given.
 */
abstract class TableProvider extends ContentProvider {
	private final String table;
	private final String columns;
	private SQLiteOpenHelper helper;

	TableProvider(String table, String columns) {
		this.table = table;
		this.columns = columns;
	}

	/**
	 * Called once when the table is created, for rows it starts with.
	 */
	void fill(SQLiteDatabase db) {
	}

	@Override
	public boolean onCreate() {
		// Version 1 with an empty onUpgrade. Changing columns later does not alter a database file
		// that already exists.
		helper = new SQLiteOpenHelper(getContext(), table + ".db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// columns is joined in as raw SQL. For example, "name TEXT UNIQUE" gives CREATE
				// TABLE label (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE).
				db.execSQL("CREATE TABLE " + table
						+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + columns + ")");
				// fill runs inside onCreate on the same db, so the starting rows are there before
				// any query sees the table.
				fill(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		// Nothing is opened here. The helper opens the database on the first query or write.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = helper.getReadableDatabase().query(table, projection,
				selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(table, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		// SQLiteDatabase.insert gives -1 on failure, e.g. a UNIQUE clash, and then null is
		// returned. Otherwise the Uri gets the new _id appended, like .../5. Observers are
		// notified in both cases.
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(table, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(table, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// The MIME type comes from the table name, e.g. vnd.android.cursor.dir/vnd.evveno.label.
		return "vnd.android.cursor.dir/vnd.evveno." + table;
	}
}
