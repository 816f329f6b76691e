/*
 * Answers contacts and media-store queries from an in-memory SQLite database filled by addContact,
 * addEmail and addFile; uris outside the matcher get null.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

/**
 * Host part: stands in for the phone's contacts provider and media store, which Robolectric lacks.
 * install() registers it for both; it answers the app's queries from the contacts and files that a
 * run or test adds through addContact, addEmail and addFile.
 */
public class PhoneProvider extends ContentProvider {

	private static final int CONTACT = 1, DATA_ROW = 2, PHONES = 3, EMAILS = 4, LOOKUP = 5, FILE = 6;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ROW);
		MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", LOOKUP);
		MATCHER.addURI(MediaStore.AUTHORITY, "external/file/#", FILE);
	}

	private SQLiteDatabase db;

	public static PhoneProvider install() {
		return Robolectric.setupContentProvider(PhoneProvider.class,
				ContactsContract.AUTHORITY + ";" + MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table contacts (_id integer primary key autoincrement, display_name text)");
		db.execSQL("create table data (_id integer primary key autoincrement, contact_id integer,"
				+ " mimetype text, data1 text)");
		db.execSQL("create table files (_id integer primary key autoincrement, _data text)");
		return true;
	}

	/** Adds a contact, with a phone number unless phone is null; returns the contact's uri. */
	public Uri addContact(String name, String phone) {
		ContentValues contact = new ContentValues();
		contact.put("display_name", name);
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, db.insert("contacts", null, contact));
		if (phone != null) {
			addData(uri, Phone.CONTENT_ITEM_TYPE, phone);
		}
		return uri;
	}

	/** Adds an email address to a contact; returns the data row's uri, as the email picker does. */
	public Uri addEmail(Uri contact, String address) {
		return addData(contact, Email.CONTENT_ITEM_TYPE, address);
	}

	/** Adds a file to the media store; returns its uri, as a file picker does. */
	public Uri addFile(String path) {
		ContentValues file = new ContentValues();
		file.put(MediaStore.MediaColumns.DATA, path);
		return ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), db.insert("files", null, file));
	}

	private Uri addData(Uri contact, String mimetype, String value) {
		ContentValues row = new ContentValues();
		row.put("contact_id", ContentUris.parseId(contact));
		row.put("mimetype", mimetype);
		row.put("data1", value);
		return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insert("data", null, row));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String id = uri.getLastPathSegment();
		// Every case ignores the projection and sort order, unlike the real providers, so callers
		// always get every column of the matched rows.
		switch (MATCHER.match(uri)) {
		case CONTACT:
			return db.rawQuery("select _id, display_name, exists(select 1 from data where contact_id = contacts._id"
					+ " and mimetype = ?) as has_phone_number from contacts where _id = ?",
					new String[] { Phone.CONTENT_ITEM_TYPE, id });
		case DATA_ROW:
			return db.rawQuery("select * from data where _id = ?", new String[] { id });
		case PHONES:
			return rows(Phone.CONTENT_ITEM_TYPE, selection, selectionArgs);
		case EMAILS:
			return rows(Email.CONTENT_ITEM_TYPE, selection, selectionArgs);
		// Gives only id, number and display name, fewer columns than the real phone lookup
		// returns.
		case LOOKUP:
			MatrixCursor found = new MatrixCursor(new String[] { ContactsContract.PhoneLookup._ID,
					ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME });
			Cursor phones = db.rawQuery("select contacts._id, data1, display_name from data join contacts"
					+ " on contacts._id = contact_id where mimetype = ?", new String[] { Phone.CONTENT_ITEM_TYPE });
			while (phones.moveToNext()) {
				if (PhoneNumberUtils.compare(phones.getString(1), id)) {
					found.addRow(new Object[] { phones.getLong(0), phones.getString(1), phones.getString(2) });
				}
			}
			phones.close();
			return found;
		case FILE:
			return db.rawQuery("select * from files where _id = ?", new String[] { id });
		default:
			return null;
		}
	}

	private Cursor rows(String mimetype, String selection, String[] selectionArgs) {
		String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
		args[0] = mimetype;
		if (selectionArgs != null) {
			System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		}
		return db.rawQuery("select * from data where mimetype = ?"
				+ (selection == null ? "" : " and (" + selection + ")"), args);
	}

	/**
	 * Unlike the real contacts provider, which reports MIME types and accepts inserts, deletes and
	 * updates, these four methods do nothing: the type and inserted uri are null and the counts
	 * are 0.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
