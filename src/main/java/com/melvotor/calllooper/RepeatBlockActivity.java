package com.melvotor.calllooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

/**
 * Screen for choosing a block mode. getRepeatData hands back both the chosen mode label and the
 * block text, which for list modes is the list returned by BlockListDialog.
 */
public class RepeatBlockActivity extends Activity implements View.OnClickListener {

	/**
	 * Starts equal to the mode label. For Block List and Allow List, onActivityResult replaces it
	 * with the returned list, or empties it when the list screen is cancelled.
	 */
	private String mDataBlock = "Block All Numbers"; //Data Field
	private String mDataBlockMode = "Block All Numbers";
	private Button mBlockMode;
	
	private Intent mIntent;
	private String mMode;

	//A code to distinguish between different activity
	private static final int BLOCK_LIST_REQUEST = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repeat_block);
		
		mIntent = getIntent();
		mMode = mIntent.getStringExtra("mode"); //Mode set to distinguish between New Block and Edit Block
		
		mBlockMode = (Button) findViewById(R.id.bBlock);
		mBlockMode.setOnClickListener(this);
		
		// Only the "edit" mode loads the stored record. Any other mode keeps the Block All
		// defaults.
		if (mMode.equals("edit")) {
			setupData(); /*If in edit mode, then set up the field*/
		}
	}
	
	/**
	 * Display data on the related field based on the data related to this block
	 */
	public void setupData() {
		// Falls back to id 0 when the intent carries no id.
		int id = mIntent.getIntExtra("id", 0);
		DatabaseHandler dataHandler = new DatabaseHandler(this, null, null, 0);
		DataSource data = dataHandler.getDataFromId(id);
		if (data != null) {
			mDataBlockMode = data.getBlockMode();
			mDataBlock = data.getBlock();
			mBlockMode.setText(mDataBlockMode);
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.bBlock:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			//Inflate a new layout based on the Dialog
			View view = getLayoutInflater().inflate(R.layout.alert_dialog_block, null);
			final RadioGroup blockGroup = (RadioGroup) view.findViewById(R.id.rgBlockGroup);			
			
			// The radio to check is found by comparing the button's current text with the label
			// strings. Text matching none of them leaves the group unchecked.
			if (mMode.equals("edit")) {
				//Set check based on the data
				String currentMode = mBlockMode.getText().toString();
				if (currentMode.equals(getString(R.string.block_all))) {
					RadioButton rb = (RadioButton) blockGroup.findViewById(R.id.rbAll);
					rb.setChecked(true);				
				} else if (currentMode.equals(getString(R.string.block_unknown))) {
					RadioButton rb = (RadioButton) blockGroup.findViewById(R.id.rbUnknown);
					rb.setChecked(true);					
				} else if (currentMode.equals(getString(R.string.block_list))) {
					RadioButton rb = (RadioButton) blockGroup.findViewById(R.id.rbList);
					rb.setChecked(true);					
				} else if (currentMode.equals(getString(R.string.allow_list))) {
					RadioButton rb = (RadioButton) blockGroup.findViewById(R.id.rbAllowList);
					rb.setChecked(true);					
				}
			} else {
				// In new mode the dialog opens on Block All every time, even after an earlier
				// pick.
				blockGroup.check(R.id.rbAll); // default state
			}
			
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					int selectedId = blockGroup.getCheckedRadioButtonId();
					
					RadioButton selected = (RadioButton) blockGroup.findViewById(selectedId);
					// With nothing checked nothing is chosen, and the mode stays as it was.
					if (selected == null)
						return;
					mDataBlock = selected.getText().toString();
					dialog.dismiss();
					
					mBlockMode.setText(mDataBlock);
					mDataBlockMode = mDataBlock; //Record the mode for later use, e.g. when re-editing the view
					
					/*Since Block List and Allow List needs further input,
					 * thus call another activity
					 */
					if (mDataBlock.equals(getString(R.string.block_list)) || mDataBlock.equals((getString(R.string.allow_list)))) {
						Intent blockIntent = new Intent(RepeatBlockActivity.this, BlockListDialog.class);;
						if (mMode.equals("edit")) {
							blockIntent.putExtra("mode", "edit");
							blockIntent.putExtra("id", mIntent.getIntExtra("id", 0));
						} else {
							blockIntent.putExtra("mode", "new");
						}
						startActivityForResult(blockIntent, BLOCK_LIST_REQUEST);						
					}
				}
			});
			
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			builder.setView(view);
			builder.setTitle("Block Mode");
			
			AlertDialog dialog = builder.create();
			dialog.show();			
			break;
		}
	}
	
	/**
	 * Receiving the data from related block list
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == BLOCK_LIST_REQUEST) { //make sure it is from the correct activity
			
			// Only a successful result sets mDataBlock to the list. Otherwise it is emptied, so no
			// mode label is saved as a list and Save asks for numbers, and a toast is shown.
			if (resultCode == RESULT_OK) { //Resulting successfully
				mDataBlock = data.getStringExtra("blockList");
				Log.d("Block", mDataBlock +"");
			} else {
				mDataBlock = "";
				Toast.makeText(this, R.string.block_list_error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public DataSource getRepeatData() {
		DataSource data = new DataSource();
		data.setBlock(mDataBlock);
		data.setBlockMode(mDataBlockMode);
		
		return data;
	}
	
	
}
