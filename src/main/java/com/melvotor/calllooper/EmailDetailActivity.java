/*
 * Edits the email part of a schedule: subject, body and a list of attached file paths. In edit
 * mode it loads the stored row by the id extra and fills the fields from it. Each file picked
 * through the system chooser appends its path to both a display string and a storage string.
 * getEmailData packs the current subject, body and storage string into a new DataSource.
 */
package com.melvotor.calllooper;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class EmailDetailActivity extends Activity implements View.OnClickListener{

	private EditText mSubject, mBody;	
	private Button attach;
	private TextView attachFileView;
	Uri URI = null;
	public String attachmentFile;
	private static final int PICK_FROM_GALLERY = 101;
	private Intent mIntent;
	private String mMode;
	/**
	 * Attachments are kept twice: attachString separates paths with ",\n" for the view, and
	 * mDataAttach with "," for storage. Picking /a/x.pdf after a stored "b.png," gives mDataAttach
	 * "b.png,/a/x.pdf,".
	 */
	private String attachString = "";
	private String mDataSubject = "";
	private String mDataBody = "";
	private String mDataAttach = "";
	private ArrayList<String> attachFileList;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_email_detail);

		mIntent=getIntent(); 
		mMode=mIntent.getStringExtra("mode");
		
		mBody = (EditText) findViewById(R.id.etBody);
		mSubject = (EditText) findViewById(R.id.etSubject);
		attach = (Button) findViewById(R.id.bAttach);
	    attach.setOnClickListener(this);
	    
	    attachFileView = (TextView) findViewById(R.id.attachFileView);
	    attachFileList = new ArrayList<String>();
	      
	    if(mMode.equals("edit"))
	    {
	    	// Without an id extra the id is 0, which an AUTOINCREMENT key never assigns, so no row
	    	// is found and the fields stay empty.
	    	int id = mIntent.getIntExtra("id", 0);
	    	DatabaseHandler dataHandler = new DatabaseHandler(this, null, null, 0);
			DataSource dataSource = dataHandler.getDataFromId(id);	
			
			
			if(dataSource!=null)
			{
				mSubject.setText(dataSource.getEmail_subject());
				mBody.setText(dataSource.getEmail_body());
				attachFileView.setText(dataSource.getEmail_attach());
				mDataAttach = dataSource.getEmail_attach();
				attachString = dataSource.getEmail_attach();
			}
			
	    }
		
	}

	@Override
	public void onClick(View v) {

		if( v == attach )
	
		this.openGallery();	
	}

	public void openGallery(){
	
		Intent intent = new Intent();
		intent.setType("*/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.putExtra("return-data", true);
		startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_GALLERY);
	    
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 if (requestCode==PICK_FROM_GALLERY && resultCode == Activity.RESULT_OK) { 		 
	            // The file path is looked up in the MediaStore DATA column for the returned
	            // content URI.
	            Uri selectedImage = data.getData();
	            String[] filePathColumn = { MediaStore.Images.Media.DATA };
	            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
	            cursor.moveToFirst();
	         
	            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	            // A provider without the path column, or with no path in it, gives no path.
	            attachmentFile = columnIndex == -1 ? null : cursor.getString(columnIndex);
	          // An empty or missing path is not added to the list, but the view and URI below are
	          // still updated.
	          if(attachmentFile != null && !attachmentFile.equals("")){  
	            attachFileList.add(attachmentFile);
	            attachString += attachmentFile+",\n";
	            mDataAttach += attachmentFile+","; 
	          }
	          attachFileView.setText(attachString);   	          
	            URI = Uri.parse("file://" + attachmentFile);	           
	            cursor.close();	       
	    }	
	}
		
	public DataSource getEmailData()
	{
		DataSource data = new DataSource();
		data.setEmail_subject(mSubject.getText().toString());
		data.setEmail_body(mBody.getText().toString());
		// The comma-separated storage string is saved, not the display string with its line
		// breaks.
		data.setEmail_attach(mDataAttach);
		
		return data;
	}
}
