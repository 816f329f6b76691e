/*
 * Screen for writing the message text, prefilled from the stored row when the "mode" extra is
 * "edit". It shows live counts of characters and of 160-character parts, and getMessage returns
 * the current text.
 */
package com.melvotor.calllooper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

public class SmsDialog extends Activity {
	
	private EditText mMessageText;
	private String mMode;
	private TextView mMsgCharCount, mMsgCount;
	private Intent mIntent;
	private String mMessage = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_sms);
		
		mIntent = getIntent();
	    mMode = mIntent.getStringExtra("mode");
		mMessageText = (EditText) findViewById(R.id.etMessageArea);
		mMsgCharCount = (TextView) findViewById(R.id.messagecharcount);
		mMsgCount = (TextView) findViewById(R.id.messagecount);
		
		// Loads the row named by the "id" extra and puts the cursor after its text.
		if(mMode.equals("edit")){
			int id = mIntent.getIntExtra("id", 0);
			DatabaseHandler dbh = new DatabaseHandler(this, null, null, 0);
			DataSource data = dbh.getDataFromId(id);
			if(data != null){
				mMessageText.setText(data.getSms());
				mMsgCharCount.setText("" + mMessageText.length());
				// Integer division runs before Math.round, so the count is (length - 1)/160 + 1.
				// That gives 0 to 160 chars as 1, and 161 as 2.
				mMsgCount.setText((Math.round((mMessageText.length() - 1)/160) + 1) + "");
				mMessageText.setSelection(mMessageText.length());
			}
		}

		mMessageText.addTextChangedListener(new TextWatcher() {
		    
		    public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Recomputes both counts on each change with the same formula as the prefill: 320
				// chars gives 319/160 = 1, plus 1, so 2 parts.
				mMsgCharCount.setText(mMessageText.length() + "");
				mMsgCount.setText((Math.round((mMessageText.length() - 1)/160) + 1) + "");
			}
		});
	}
	
	public String getMessage(){
		// Reads the text anew on each call rather than relying on the last stored value.
		mMessage = mMessageText.getText().toString();
		return mMessage;
	}
}
