/*
 * Stores sender email addresses in a database of their own, apart from the schedules, one
 * autoincrement id and one address per row. insertRow appends an address and getAllEmails reads
 * every address back. Nothing removes duplicates, so an address added twice is listed twice.
 */
package com.melvotor.calllooper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The sender addresses offered by the email editor, one row each, in their own table.
 */
public class EmailDatabaseHandler extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "CallLooperEmail";
	private static final String TABLE_NAME = "EmailTable";
	private static final int DATABASE_VERSION = 1;
	private static final String KEY_ID = "_id";
	private static final String KEY_EMAIL = "email";

	public EmailDatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE_NAME + "(" + KEY_ID + " integer primary key autoincrement,"
				+ KEY_EMAIL + " text not null);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the table, so stored addresses are lost, not migrated.
		db.execSQL("drop table if exists " + TABLE_NAME);
		onCreate(db);
	}

	public long insertRow(String email) {
		ContentValues values = new ContentValues();
		values.put(KEY_EMAIL, email);
		// Returns the new row id, or -1 when the insert fails.
		return getWritableDatabase().insert(TABLE_NAME, null, values);
	}

	/**
	 * The stored addresses in the order they were added.
	 */
	public ArrayList<String> getAllEmails() {
		ArrayList<String> emails = new ArrayList<String>();
		// Ordering by the autoincrement id gives insertion order; an empty table yields an empty
		// list, never null.
		Cursor cursor = getReadableDatabase().query(TABLE_NAME, new String[] { KEY_EMAIL }, null, null,
				null, null, KEY_ID);
		while (cursor.moveToNext()) {
			emails.add(cursor.getString(0));
		}
		cursor.close();
		return emails;
	}
}
