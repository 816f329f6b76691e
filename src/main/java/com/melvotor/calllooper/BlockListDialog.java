/*
 * Activity that edits a list of phone numbers shown in a ListView. On save it hands them back to
 * the caller as one comma-separated string of digits in the "blockList" result extra. The "mode"
 * extra decides whether to start empty or to preload the record named by the "id" extra. Numbers
 * are changed through three context-menu actions: picking a contact (finished in
 * onActivityResult), typing one into a dialog, or deleting a row. Every action edits mNumberList
 * directly and then refreshes mAdapter, which wraps that same list.
 */
package com.melvotor.calllooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/*
 * defines dialog which allows user to save,modify, and delete numbers in block list. 
 * Can be initialised in "NEW" MODE and "EDIT" MODE
 */
public class BlockListDialog extends Activity implements View.OnClickListener {

	/**
	 * Request code that ties the contact-picker launch to its result in onActivityResult.
	 */
	private static final int PICK_CONTACT_REQUEST = 1;
	/**
	 * Backing list of mAdapter; entries are kept as typed or picked and are only cleaned down to
	 * digits on save.
	 */
	private ArrayList<String> mNumberList;
	private ArrayAdapter<String> mAdapter;
	private ListView mBlockList;
	private Intent mIntent;
	private String mMode;
	/*
	 * at every onCreate, intent is used to obtain mode . if mode is
	 * new, empty arrayList and arrayAdapter is setup, because it is a new list
	 * if mode is Edit setupData() get called to fill in list with data
	 */
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_block_list);
		mIntent = getIntent();
		mMode = mIntent.getStringExtra("mode");
		mNumberList = new ArrayList<String>();
		mBlockList = (ListView) findViewById(R.id.lvBlock);
		TextView header = new TextView(this);
		header.setText("Modify Block List");
		// The header takes list position 0, so each number sits one position below its index in
		// mNumberList; the Delete handling depends on this offset.
		mBlockList.addHeaderView(header);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mNumberList);
		// This covers only changes made through the adapter's own methods; code here edits
		// mNumberList directly, so each change is followed by an explicit notifyDataSetChanged.
		mAdapter.setNotifyOnChange(true);
		mBlockList.setAdapter(mAdapter);
		
		Button save = (Button) findViewById(R.id.bSave);
		Button cancel = (Button) findViewById(R.id.bCancel);
		save.setOnClickListener(this);
		cancel.setOnClickListener(this);
		// Long-pressing any row, header included, opens the menu built in onCreateContextMenu.
		registerForContextMenu(mBlockList);
		// Any mode other than "edit" leaves the list empty.
		if (mMode.equals("edit"))
			setupData();

	}

	public void setupData() {

		// With no "id" extra the lookup uses 0; a null record leaves the list empty.
		int id = mIntent.getIntExtra("id", 0);
		DatabaseHandler dataHandler = new DatabaseHandler(this, null, null, 0);
		DataSource d = dataHandler.getDataFromId(id);
		if (d != null) {
			// The stored block string is comma-separated, so "123,456" yields two rows.
			String[] blockArr = d.getBlock().split(",");
			for (int i = 0; i < blockArr.length; i++) {
				mNumberList.add(blockArr[i]);
			}
			mAdapter.notifyDataSetChanged();

		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bCancel:
			finish();
			break;
		case R.id.bSave:

			// an empty list returns no result
			if (mNumberList.size() == 0) {
				finish();
				break;
			}

			String numberString = null;
			StringBuilder sb = new StringBuilder();
			// Each entry keeps only its digits, so "+1 555-01" becomes "155501"; an entry with no
			// digits, such as an empty one from the Add dialog, adds nothing, not even a comma.
			for (String a : mNumberList) {
				// process the numbers before adding
				a = a.replace(" ", "");
				a = a.trim();
				String s = "";
				for (int i = 0; i < a.length(); i++) {
					if (Character.isDigit(a.charAt(i))) {
						s = s + a.charAt(i);
					}
				}
				s = s.trim();
				sb.append(s);
				if (s.length() > 0) {
					sb.append(",");
				}

			}
			// Reached when no entry had any digits, so no result is set.
			if (sb.length() == 0) {
				finish();
				break;
			}
			// Drops the comma after the last kept number, so ["12", "3 4"] gives "12,34".
			sb.deleteCharAt(sb.length() - 1);
			numberString = sb.toString();
			Intent resultIntent = new Intent();
			resultIntent.putExtra("blockList", numberString);
			// Without this the caller gets the default cancelled result, as on the early finishes
			// above.
			setResult(RESULT_OK, resultIntent);
			finish();

			break;
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// These titles are matched as strings in onContextItemSelected, so a change here must be
		// made there too.
		menu.add("Pick Contact");
		menu.add("Add Contact");
		menu.add("Delete");

	}

	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		// The item's text is compared against the titles added in onCreateContextMenu.
		String selected = item.toString();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// need this value -1 to because list is populated by arrayAdapter not
		// by header.
		// Header occupies first row (index 0)
		int pos = info.position;

		if (selected.equals("Pick Contact")) {
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, PICK_CONTACT_REQUEST);

		} else if (selected.equals("Add Contact")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.edit_number));
			View v = getLayoutInflater().inflate(R.layout.dialog_edit_number, null);
			builder.setView(v);
			final EditText editNumber = (EditText) v.findViewById(R.id.etEditNumber);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					String number = editNumber.getText().toString();
					// Added as typed, even if empty; non-digits are stripped only on save.
					mNumberList.add(number);
					mAdapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			});
			AlertDialog dia = builder.create();
			dia.show();

		} else if (selected.equals("Delete")) {
			if (mNumberList.size() == 0)
				Toast.makeText(this, R.string.no_numbers, Toast.LENGTH_SHORT).show();
			else if (pos > 0) {
				// Long-pressing the second number gives pos 2 and removes index 1; pos 0 is the
				// header and removes nothing.
				mNumberList.remove(pos-1);
				mAdapter.notifyDataSetChanged();
			}

		}
		return true;

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_CONTACT_REQUEST) {

			if (resultCode == RESULT_OK) {
				Uri contactUri = data.getData();
				// The picked contact's row supplies its _ID and its HAS_PHONE_NUMBER flag.
				Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
				cursor.moveToFirst();

				// Retrieve the ID
				String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
				// Check whether the contact has a number
				String hasNumber = cursor
						.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));

				if (hasNumber.equalsIgnoreCase("1")) {

					// Fetches that contact's phone rows; only the first is used, even when there
					// are several.
					Cursor numbers = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
					numbers.moveToFirst();
					// Pick the first number
					String number = numbers.getString(numbers
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					mNumberList.add(number);
					mAdapter.notifyDataSetChanged();
					numbers.close();
				} else {
					Toast.makeText(this, R.string.contact_no_number, Toast.LENGTH_SHORT).show();
				}

				cursor.close();
			} else {
				// Shown for any result other than RESULT_OK, such as when the user backs out of
				// the picker.
				Toast.makeText(this, R.string.contact_pick_error, Toast.LENGTH_SHORT).show();

			}
		}
	}

}
