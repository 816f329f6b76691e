/*
 * Activity with a checkbox that turns an SMS reply on or off and a message box that is shown only
 * while the box is checked. As the text changes, it shows a live character count and message
 * count. In "edit" mode it loads the record named by the "id" extra and restores both the checkbox
 * and the text from it. getReply and getMessage report the current checkbox state (as 1 or 0) and
 * the current text.
 */
package com.melvotor.calllooper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
 * Lets the user choose whether blocked callers get an SMS reply, and edit its text.
 */
public class BlockSmsActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
	private LinearLayout mTextArea;
	private EditText mEtMessage;
	private CheckBox mReply;
	private TextView mMsgCharCount;
	private TextView mMsgCount;
	private String mMessage;
	private Intent mIntent;
	private String mMode;
	private int mReplyInt;

	public BlockSmsActivity() {
		mMessage = "";
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_block_sms);

		mIntent = getIntent();
		mMode = mIntent.getStringExtra("mode");

		// Set up once, at creation, so returning to the screen keeps the user's unsaved reply text
		// and adds no second text watcher.
		mReply = (CheckBox) findViewById(R.id.ckReply);
		mTextArea = (LinearLayout) findViewById(R.id.llTextArea);
		mEtMessage = (EditText) findViewById(R.id.etMessageArea);
		mMsgCharCount = (TextView) findViewById(R.id.messagecharcount);
		mMsgCount = (TextView) findViewById(R.id.messagecount);

		mEtMessage.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mMsgCharCount.setText("" + mEtMessage.length());
				// computes number of messages
				mMsgCount.setText("" + (Math.round((mEtMessage.length() - 1) / 160) + 1));

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});
		if (mMode.equals("edit")) {
			int id = mIntent.getIntExtra("id", 0);
			DatabaseHandler dataHandler = new DatabaseHandler(this, null, null, 0);
			DataSource d = dataHandler.getDataFromId(id);
			if (d != null) {
				mReplyInt = d.getReply();
				// Only a stored reply of 1 counts as on; any other value hides the message box.
				if (mReplyInt == 1) {
					mReply.setChecked(true);
					mTextArea.setVisibility(LinearLayout.VISIBLE);
					mEtMessage.setText(d.getSms());
					mMsgCharCount.setText("" + mEtMessage.length());
					mMsgCount.setText("" + (Math.round((mEtMessage.length() - 1) / 160) + 1));
					// Puts the cursor after the loaded text.
					mEtMessage.setSelection(mEtMessage.length());

				} else {
					mReply.setChecked(false);
					mTextArea.setVisibility(LinearLayout.GONE);
				}
			}

		}

		// Attached after the loaded state is set, so setChecked above fires no callback;
		// visibility is set by hand there instead.
		mReply.setOnCheckedChangeListener(this);

	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked)
			mTextArea.setVisibility(LinearLayout.VISIBLE);

		else
			mTextArea.setVisibility(LinearLayout.GONE);

	}

	public String getMessage() {
		mMessage = mEtMessage.getText().toString();
		return mMessage;
	}

	public int getReply() {
		if (mReply.isChecked()) {
			return 1;
		}
		return 0;
	}

}
