/*
 * Shows a text field for a schedule name, preset to a given name, and reports the result to the
 * hosting context, which must implement NameSetListener. Confirming passes the typed text.
 * Cancelling passes an empty string, the same as confirming an empty field.
 */
package com.melvotor.calllooper;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class CustomNameDialog extends Dialog implements View.OnClickListener{
	private EditText mName;
	private NameSetListener mListener;
	private String mNameText = "";
	
	public interface NameSetListener {
		public void onNameSet(String name);
	}
	
	public CustomNameDialog(Context context) {
		super(context);
		mListener = (NameSetListener) context;
	}

	public CustomNameDialog(Context context, String name) {
		super(context);
		mNameText = name;
		mListener = (NameSetListener) context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_custom_name);
		setTitle(R.string.set_name);
		
		mName = (EditText) findViewById(R.id.etCustomName);
		mName.setText(mNameText);
		// Places the cursor after the preset text.
		mName.setSelection(mName.length());
		
		Button bSetName = (Button) findViewById(R.id.bSetName);
		Button bCancelName = (Button) findViewById(R.id.bCancelName);
		
		bSetName.setOnClickListener(this);
		bCancelName.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.bSetName:
			String name = mName.getText().toString();
			mListener.onNameSet(name);
			this.dismiss();
			break;
			
		case R.id.bCancelName:
			mListener.onNameSet("");
			this.dismiss();
			break;
		}
		
	}


}
