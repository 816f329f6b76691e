/*
 * Stores call schedules in one SQLite table and maps each row to and from a DataSource. The row's
 * columns hold a schedule's call, alarm, SMS, block and email settings. addSchedule and
 * updateSchedule write every column from a DataSource the caller supplies. updateRepeat and
 * updateStatus instead read the stored row through getDataFromId and write it back with one value
 * replaced. Reads return one DataSource by id, or a cursor over all rows or over rows whose status
 * is "active". Deletes go by id, by status "expired", or remove everything.
 */
package com.melvotor.calllooper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHandler extends SQLiteOpenHelper{
	

	/**
	 * The helper opens this one database name for every instance, whatever name the constructor is
	 * given.
	 */
	private static final String DATABASE_NAME = "CallLooper";
	private static final String TABLE_NAME = "CallLooperTable";
	
	/**
	 * Raising this value makes onUpgrade drop the table and recreate it empty, losing every stored
	 * schedule.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * _id is the key column name Android's CursorAdapter classes require, so the cursors from
	 * getAllData and getActiveData carry it.
	 */
	private static final String KEY_ID = "_id";
	private static final String KEY_ACTION = "action"; 
	private static final String KEY_PHNUMBER = "phnumber"; 
	private static final String KEY_DATETIME = "datetime"; 
	private static final String KEY_OCCURRENCE = "occurrence"; 
	private static final String KEY_REPEAT = "repeat"; 
	private static final String KEY_DELAY = "delay"; 
	private static final String KEY_HANGUP = "hangup";
	private static final String KEY_ALARM = "alarm";
	private static final String KEY_HIDENR = "hidenr";
	/**
	 * Stored as free text; the queries here match the exact values "active" and "expired".
	 */
	private static final String KEY_STATUS = "status";
	private static final String KEY_SMS = "sms";
	private static final String KEY_REPLY = "reply";
	private static final String KEY_NAME = "name";
	private static final String KEY_BLOCK = "block";
	private static final String KEY_CALL_VOLUME = "callVolume";
	private static final String KEY_SPEAKER = "speaker";
	private static final String KEY_ALARM_URI = "alarmuri";
	private static final String KEY_VIBRATE = "vibrate";
	private static final String KEY_CANCELLED = "cancelled";
	private static final String KEY_CALL_ANSWER = "callAnswer";
	private static final String KEY_BLOCK_DATETIME = "blockDatetime";
	private static final String KEY_BLOCK_MODE = "blockMode";
	private static final String KEY_SET_REPEAT = "setRepeat";
	
	/**
	 * Email settings share the row with the call settings, one text column each, with all
	 * attachments kept in one text value.
	 */
	private static final String KEY_EMAIL_FROM = "email_from";
	private static final String KEY_EMAIL_PWD = "email_password";
	private static final String KEY_EMAIL_TO = "email_to";
	private static final String KEY_EMAIL_CC = "email_cc";
	private static final String KEY_EMAIL_BCC = "email_bcc";
	private static final String KEY_EMAIL_SUBJECT = "email_subject";
	private static final String KEY_EMAIL_BODY = "email_body";
	private static final String KEY_EMAIL_ATTACH = "email_attach";
	
	/**
	 * The name and version arguments are ignored; DATABASE_NAME and DATABASE_VERSION are always
	 * passed to SQLiteOpenHelper, so every instance opens the same file. Only the cursor factory
	 * is passed through.
	 */
	public DatabaseHandler(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, DATABASE_NAME, factory, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only action and phnumber are not null, so an insert whose DataSource returns null for
		// either is rejected and addSchedule returns -1. Text columns hold strings, and flags and
		// counts are integers.
		String DATABASE_CREATE = "create table " + TABLE_NAME + "("
				+ KEY_ID + " integer primary key autoincrement,"
				+ KEY_ACTION + " text not null,"
				+ KEY_PHNUMBER + " text not null,"
				+ KEY_DATETIME + " text,"
				+ KEY_OCCURRENCE + " text,"
				+ KEY_REPEAT + " integer,"
				+ KEY_DELAY + " integer,"
				+ KEY_HANGUP + " integer,"
				+ KEY_ALARM + " integer,"
				+ KEY_HIDENR + " integer,"
				+ KEY_STATUS + " text,"
				+ KEY_SMS + " text,"
				+ KEY_REPLY + " integer,"
				+ KEY_NAME + " text,"
				+ KEY_BLOCK + " text,"
				+ KEY_CALL_VOLUME + " integer,"
				+ KEY_SPEAKER + " integer,"
				+ KEY_ALARM_URI + " text,"
				+ KEY_VIBRATE + " integer,"
				+ KEY_CANCELLED + " integer,"
				+ KEY_CALL_ANSWER + " integer,"
				+ KEY_BLOCK_DATETIME + " text,"
				+ KEY_BLOCK_MODE + " text,"
				+ KEY_SET_REPEAT + " integer,"
				+ KEY_EMAIL_FROM + " text,"
				+ KEY_EMAIL_PWD + " text,"
				+ KEY_EMAIL_TO + " text,"
				+ KEY_EMAIL_CC + " text,"
				+ KEY_EMAIL_BCC + " text,"
				+ KEY_EMAIL_SUBJECT + " text,"
				+ KEY_EMAIL_BODY + " text,"
				+ KEY_EMAIL_ATTACH + " text"+");";
		
		// SQLiteOpenHelper calls onCreate only when the database file is new, on the first
		// getWritableDatabase or getReadableDatabase.
		db.execSQL(DATABASE_CREATE);
		Log.e(DATABASE_NAME, "Database created");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Schema changes are not migrated: the old table and all its rows are dropped, then
		// onCreate builds the current layout.
		db.execSQL("drop table if exists "+ TABLE_NAME);
		onCreate(db);
	}
	
	/**
	 * Returns the new row's _id from SQLiteDatabase.insert, or -1 if the insert failed. With
	 * AUTOINCREMENT, ids start at 1 and are not reused after deletes, so 0 never names a row.
	 */
	public long addSchedule(DataSource source)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Each column is filled from its DataSource getter; a getter returning null stores SQL
		// NULL.
		values.put(KEY_ACTION, source.getAction()); 
		values.put(KEY_PHNUMBER, source.getPhnumber());
		values.put(KEY_DATETIME, source.getDatetime());
		values.put(KEY_OCCURRENCE, source.getOccurrence());
		values.put(KEY_REPEAT, source.getRepeat());
		values.put(KEY_DELAY, source.getDelay());
		values.put(KEY_HANGUP, source.getHangup());
		values.put(KEY_ALARM, source.getAlarm());
		values.put(KEY_HIDENR, source.getHidenr());
		values.put(KEY_STATUS, source.getStatus());
		values.put(KEY_SMS, source.getSms());
		values.put(KEY_REPLY, source.getReply());
		values.put(KEY_NAME, source.getName());
		values.put(KEY_BLOCK, source.getBlock());
		values.put(KEY_CALL_VOLUME, source.getCallVolume());
		values.put(KEY_SPEAKER, source.getSpeaker());
		values.put(KEY_ALARM_URI, source.getAlarmuri());
		values.put(KEY_VIBRATE, source.getVibrate());
		values.put(KEY_CANCELLED, source.getCancelled());
		values.put(KEY_CALL_ANSWER, source.getCallAnswer());
		values.put(KEY_BLOCK_DATETIME, source.getBlockDatetime());
		values.put(KEY_BLOCK_MODE, source.getBlockMode());
		values.put(KEY_SET_REPEAT, source.getSetRepeat());
		values.put(KEY_EMAIL_FROM, source.getEmail_from());
		values.put(KEY_EMAIL_PWD, source.getEmail_password());
		values.put(KEY_EMAIL_TO, source.getEmail_to());
		values.put(KEY_EMAIL_CC, source.getEmail_cc());
		values.put(KEY_EMAIL_BCC, source.getEmail_bcc());
		values.put(KEY_EMAIL_SUBJECT, source.getEmail_subject());
		values.put(KEY_EMAIL_BODY, source.getEmail_body());
		values.put(KEY_EMAIL_ATTACH, source.getEmail_attach());
		// No null-column hack is needed because values always holds entries.
		long id = db.insert(TABLE_NAME, null, values);
		db.close();
		Log.d(DATABASE_NAME, "Added schedule: " +id);
		return id;
		
	}
	
	/**
	 * Overwrites every column of row id with what source holds, so source must be fully filled; a
	 * field left unset replaces the stored value. Returns the number of rows changed: 1 for an
	 * existing id, 0 if none matches.
	 */
	public long updateSchedule(DataSource source, int id)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_ACTION, source.getAction()); 
		values.put(KEY_PHNUMBER, source.getPhnumber());
		values.put(KEY_DATETIME, source.getDatetime());
		values.put(KEY_OCCURRENCE, source.getOccurrence());
		values.put(KEY_REPEAT, source.getRepeat());
		values.put(KEY_DELAY, source.getDelay());
		values.put(KEY_HANGUP, source.getHangup());
		values.put(KEY_ALARM, source.getAlarm());
		values.put(KEY_HIDENR, source.getHidenr());
		values.put(KEY_STATUS, source.getStatus());
		values.put(KEY_SMS, source.getSms());
		values.put(KEY_REPLY, source.getReply());
		values.put(KEY_NAME, source.getName());
		values.put(KEY_BLOCK, source.getBlock());
		values.put(KEY_CALL_VOLUME, source.getCallVolume());
		values.put(KEY_SPEAKER, source.getSpeaker());
		values.put(KEY_ALARM_URI, source.getAlarmuri());
		values.put(KEY_VIBRATE, source.getVibrate());
		values.put(KEY_CANCELLED, source.getCancelled());
		values.put(KEY_CALL_ANSWER, source.getCallAnswer());
		values.put(KEY_BLOCK_DATETIME, source.getBlockDatetime());
		values.put(KEY_BLOCK_MODE, source.getBlockMode());
		values.put(KEY_SET_REPEAT, source.getSetRepeat());
		values.put(KEY_EMAIL_FROM, source.getEmail_from());
		values.put(KEY_EMAIL_PWD, source.getEmail_password());
		values.put(KEY_EMAIL_TO, source.getEmail_to());
		values.put(KEY_EMAIL_CC, source.getEmail_cc());
		values.put(KEY_EMAIL_BCC, source.getEmail_bcc());
		values.put(KEY_EMAIL_SUBJECT, source.getEmail_subject());
		values.put(KEY_EMAIL_BODY, source.getEmail_body());
		values.put(KEY_EMAIL_ATTACH, source.getEmail_attach());
		// The id is bound as a string, and SQLite's integer affinity on _id still compares it as a
		// number.
		long result = db.update(TABLE_NAME, values, KEY_ID + "=?", new String[] {String.valueOf(id)});
		db.close();
		Log.d(DATABASE_NAME, "Updated: "+id+" Rows Affected: " + result);
		return result;
	}
	
	/**
	 * Reads one row into a DataSource, or returns null when no row has this id.
	 */
	public DataSource getDataFromId(int id) 
	{
	    SQLiteDatabase db = this.getReadableDatabase();
	    DataSource data = null;
	    Cursor cursor = db.query(TABLE_NAME, null, KEY_ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
	  
	    // No row for this id (deleted) gives null.
	    if (cursor != null && cursor.moveToFirst())
	    {
	      
	      // Arguments follow the DataSource constructor's order, not the table's column order; for
	      // instance, name comes fifth and callAnswer follows hangup. A new column must therefore
	      // be added at the matching position. A SQL NULL read through getInt or getLong comes
	      // back as 0.
	      data = new DataSource(cursor.getString(cursor.getColumnIndex(KEY_ACTION)),
	    		  				cursor.getString(cursor.getColumnIndex(KEY_PHNUMBER)),
	    		  				cursor.getString(cursor.getColumnIndex(KEY_DATETIME)), 
	    		  				cursor.getString(cursor.getColumnIndex(KEY_OCCURRENCE)), 
	    		  				cursor.getString(cursor.getColumnIndex(KEY_NAME)), 
	    		  				cursor.getInt(cursor.getColumnIndex(KEY_REPEAT)), 
	    		  				cursor.getLong(cursor.getColumnIndex(KEY_DELAY)), 
	    		  				cursor.getInt(cursor.getColumnIndex(KEY_HANGUP)), 
	    		  				cursor.getInt(cursor.getColumnIndex(KEY_CALL_ANSWER)),
	    		  				cursor.getInt(cursor.getColumnIndex(KEY_SPEAKER)),
	    		  				cursor.getInt(cursor.getColumnIndex(KEY_CALL_VOLUME)),
	    		  				cursor.getInt(cursor.getColumnIndex(KEY_HIDENR)), 
	    		  				cursor.getInt(cursor.getColumnIndex(KEY_ALARM)),
	    		  				cursor.getString(cursor.getColumnIndex(KEY_ALARM_URI)),
	    		  				cursor.getInt(cursor.getColumnIndex(KEY_VIBRATE)), 
	    		  				cursor.getString(cursor.getColumnIndex(KEY_STATUS)), 
	    		  				cursor.getInt(cursor.getColumnIndex(KEY_CANCELLED)), 
	    		  				cursor.getString(cursor.getColumnIndex(KEY_SMS)), 
	    		  				cursor.getInt(cursor.getColumnIndex(KEY_REPLY)), 
	    		  				cursor.getString(cursor.getColumnIndex(KEY_BLOCK)), 
	    		  				cursor.getString(cursor.getColumnIndex(KEY_BLOCK_DATETIME)), 
	    		  				cursor.getString(cursor.getColumnIndex(KEY_BLOCK_MODE)),
	    		  				cursor.getInt(cursor.getColumnIndex(KEY_SET_REPEAT)),
	    		  				cursor.getString(cursor.getColumnIndex(KEY_EMAIL_FROM)),
	    		  				cursor.getString(cursor.getColumnIndex(KEY_EMAIL_PWD)),
	    		  				cursor.getString(cursor.getColumnIndex(KEY_EMAIL_TO)),
	    		  				cursor.getString(cursor.getColumnIndex(KEY_EMAIL_CC)),
	    		  				cursor.getString(cursor.getColumnIndex(KEY_EMAIL_BCC)),
	    		  				cursor.getString(cursor.getColumnIndex(KEY_EMAIL_SUBJECT)),
	    		  				cursor.getString(cursor.getColumnIndex(KEY_EMAIL_BODY)),
	    		  				cursor.getString(cursor.getColumnIndex(KEY_EMAIL_ATTACH)));
	    }
	    // The cursor is closed on both paths, found and not found, because data already holds
	    // every value it needs.
	    if (cursor != null)
	      cursor.close();
	    
	    return data;
	  }
	
	/**
	 * Changes only the repeat column of row id by reading the whole row with getDataFromId and
	 * writing it back with repeat replaced. For example, a row with repeat 3 and status active
	 * has, after updateRepeat(id, 2), repeat 2 and everything else unchanged.
	 */
	public void updateRepeat(int id, int repeat)
	{
		try
		{
			// If no row has this id, data is null and the first getter throws. The catch below
			// prints the trace, so nothing is written and no exception reaches the caller.
			DataSource data = getDataFromId(id);
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(KEY_ACTION, data.getAction());
			values.put(KEY_PHNUMBER, data.getPhnumber());
			values.put(KEY_DATETIME, data.getDatetime()); 
			values.put(KEY_OCCURRENCE, data.getOccurrence()); 
			values.put(KEY_REPEAT, repeat); 
			values.put(KEY_DELAY, data.getDelay()); 
			values.put(KEY_HANGUP, data.getHangup()); 
			values.put(KEY_ALARM, data.getAlarm());
			values.put(KEY_HIDENR, data.getHidenr()); 
			values.put(KEY_STATUS, data.getStatus()); 
			values.put(KEY_SMS, data.getSms());
			values.put(KEY_REPLY, data.getReply());
			values.put(KEY_NAME, data.getName());
			values.put(KEY_BLOCK, data.getBlock());
			values.put(KEY_CALL_VOLUME, data.getCallVolume());
			values.put(KEY_SPEAKER, data.getSpeaker());
			values.put(KEY_ALARM_URI, data.getAlarmuri());
			values.put(KEY_VIBRATE, data.getVibrate());
			values.put(KEY_CANCELLED, data.getCancelled());
			values.put(KEY_CALL_ANSWER, data.getCallAnswer());
			values.put(KEY_BLOCK_DATETIME, data.getBlockDatetime());
			values.put(KEY_BLOCK_MODE, data.getBlockMode());
			values.put(KEY_SET_REPEAT, data.getSetRepeat());
			values.put(KEY_EMAIL_FROM, data.getEmail_from());
			values.put(KEY_EMAIL_PWD, data.getEmail_password());
			values.put(KEY_EMAIL_TO, data.getEmail_to());
			values.put(KEY_EMAIL_CC, data.getEmail_cc());
			values.put(KEY_EMAIL_BCC, data.getEmail_bcc());
			values.put(KEY_EMAIL_SUBJECT, data.getEmail_subject());
			values.put(KEY_EMAIL_BODY, data.getEmail_body());
			values.put(KEY_EMAIL_ATTACH, data.getEmail_attach());
			int result = db.update(TABLE_NAME, values, KEY_ID + "= ?", new String[] {String.valueOf(id)});
			Log.d(DATABASE_NAME, "Updated repeat: "+id+" Rows affected: "+result);
			db.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns every row with the cursor already moved to the first one, so a caller reads the
	 * current row before its first moveToNext. On an empty table the cursor has count 0.
	 */
	public Cursor getAllData()
	{  
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor =  db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
	    if(cursor != null)
	    {
	    	cursor.moveToFirst();
	    	db.close();
	    }
	    else
	    {
	    	db.close();
	    	cursor = null;
	    }
	  return cursor;
	}
	
	/**
	 * Same read-then-rewrite pattern as updateRepeat, replacing only the status text; a missing id
	 * is handled the same way, by printing the exception and changing nothing.
	 */
	public void updateStatus(int id, String status)
	{
		try
		{
			DataSource data = getDataFromId(id);
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(KEY_ACTION, data.getAction());
			values.put(KEY_PHNUMBER, data.getPhnumber());
			values.put(KEY_DATETIME, data.getDatetime()); 
			values.put(KEY_OCCURRENCE, data.getOccurrence()); 
			values.put(KEY_REPEAT, data.getRepeat()); 
			values.put(KEY_DELAY, data.getDelay()); 
			values.put(KEY_HANGUP, data.getHangup()); 
			values.put(KEY_ALARM, data.getAlarm());
			values.put(KEY_HIDENR, data.getHidenr()); 
			// getActiveData and removeexpschedule match this text exactly. A status of "Active",
			// or one with trailing spaces, is therefore neither listed as active nor removed as
			// expired.
			values.put(KEY_STATUS, status); 
			values.put(KEY_SMS, data.getSms());
			values.put(KEY_REPLY, data.getReply());
			values.put(KEY_NAME, data.getName());
			values.put(KEY_BLOCK, data.getBlock());
			values.put(KEY_CALL_VOLUME, data.getCallVolume());
			values.put(KEY_SPEAKER, data.getSpeaker());
			values.put(KEY_ALARM_URI, data.getAlarmuri());
			values.put(KEY_VIBRATE, data.getVibrate());
			values.put(KEY_CANCELLED, data.getCancelled());
			values.put(KEY_CALL_ANSWER, data.getCallAnswer());
			values.put(KEY_BLOCK_DATETIME, data.getBlockDatetime());
			values.put(KEY_BLOCK_MODE, data.getBlockMode());
			values.put(KEY_SET_REPEAT, data.getSetRepeat());
			values.put(KEY_EMAIL_FROM, data.getEmail_from());
			values.put(KEY_EMAIL_PWD, data.getEmail_password());
			values.put(KEY_EMAIL_TO, data.getEmail_to());
			values.put(KEY_EMAIL_CC, data.getEmail_cc());
			values.put(KEY_EMAIL_BCC, data.getEmail_bcc());
			values.put(KEY_EMAIL_SUBJECT, data.getEmail_subject());
			values.put(KEY_EMAIL_BODY, data.getEmail_body());
			values.put(KEY_EMAIL_ATTACH, data.getEmail_attach());
			int result = db.update(TABLE_NAME, values, KEY_ID + "= ?", new String[] {String.valueOf(id)});
			Log.d(DATABASE_NAME, "Updated status: "+id+" Rows affected: "+result);
			db.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Deleting an id that matches no row removes nothing and logs 0 rows affected.
	 */
	public void removeschedule(int id)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		int result = db.delete(TABLE_NAME, KEY_ID + "=?", new String[] {String.valueOf(id)});
		Log.d(DATABASE_NAME, "Removed schedule: "+id+" Rows affected: "+result);
		db.close();
	}
	
	/**
	 * Deletes rows whose status is exactly "expired" and returns how many went; rows with any
	 * other status, including null, stay.
	 */
	public int removeexpschedule()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		int result = db.delete(TABLE_NAME, KEY_STATUS + "=?", new String[] {"expired"});
		Log.d(DATABASE_NAME, "Removed expired schedules: "+result);
		db.close();
		return result;
	}
	
	/**
	 * A null where clause removes every row. Because _id is AUTOINCREMENT, later inserts continue
	 * numbering after the highest id used before, not from 1.
	 */
	public int removeAllschedule()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		int result = db.delete(TABLE_NAME, null, null);
		Log.d(DATABASE_NAME, "Removed all schedules: "+result);
		db.close();
		return result;
	}
	
	/**
	 * Returns only rows whose status is exactly "active". The cursor is positioned before the
	 * first row, so a while(moveToNext()) loop visits every row, and is owned by the caller.
	 */
	public Cursor getActiveData() 
	{ 
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, KEY_STATUS + "=?", new String[] {"active"}, null, null, null);

		return cursor;
	}
}
