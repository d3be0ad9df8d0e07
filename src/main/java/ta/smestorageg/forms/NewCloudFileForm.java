/*
 * Creates a new cloud file in the folder whose id arrives in the intent extra GENERIC_DATA_TAG.
 * The file is either a plain text file or a link file that holds a URL. The radio group switches
 * the form between the two layouts. createFile checks the input and sends a ServerCallTask, and
 * onTaskFinished handles the reply. A link finishes the form at once. A text file is parsed from
 * the reply and opened in RemoteNotesEditor, and that editor's result becomes this form's result.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.R;
import ta.smestorageg.utils.ServerCallTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

public class NewCloudFileForm extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

	/**
	 * Link layout: shows the contents field as a one-line URL input, and relabels the name and
	 * contents fields for a site.
	 */
	void setForLink() {
		findViewById(R.id.textFld).setVisibility(View.VISIBLE);
		findViewById(R.id.contents_lbl).setVisibility(View.VISIBLE);

		((TextView)findViewById(R.id.contents_lbl)).setText(R.string.SiteURL);
		
		((TextView)findViewById(R.id.nameLbl)).setText(R.string.SiteName);

		((EditText)findViewById(R.id.textFld)).setMinLines(1);
		((EditText)findViewById(R.id.textFld)).setLines(1);
		((EditText)findViewById(R.id.textFld)).setSingleLine(true);

	}
	
	
	/**
	 * Text layout: hides the contents field, so only the file name is asked for.
	 */
	void setForText() {
		findViewById(R.id.textFld).setVisibility(View.GONE);
		findViewById(R.id.contents_lbl).setVisibility(View.GONE);
		
		((TextView)findViewById(R.id.nameLbl)).setText(R.string.FileName);
		
	}
	
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		( (RadioGroup)findViewById(R.id.fileTypeRG) ).setOnCheckedChangeListener(this);
		
        // The form always opens in the text layout, whatever the radio group shows.
        setForText();
		
		findViewById(R.id.createBtn).setOnClickListener(this);
	}


	
	public int getLayoutXML() {return R.layout.new_file_form;}

	
	public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(checkedId == R.id.htmlRB) {
        	setForLink();
        } else {
        	setForText();
        }
	}


	
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.createBtn:
			createFile();
			break;
		
		}
	}
	
	

	String createHtml(String url) {
		return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\"><html><head>"
				+"<title>Opening "+url+"</title>"
		       +"<meta http-equiv=\"REFRESH\" content=\"0;url="+url+"\"></HEAD>"
		       +"<BODY style=\"font-family:Tahoma;Arial;font-size:12px;padding:20px;color:#aaa\">Opening <b>"
		       +url+"</b></BODY></HTML>";
		
	}

	
	void createFile() {
		try {
			boolean isHtml = true;
			// Any state other than htmlRB being checked counts as text, including no button
			// checked.
			if( ((RadioGroup)findViewById(R.id.fileTypeRG)).getCheckedRadioButtonId() != R.id.htmlRB)
								isHtml = false;
			 
			// A null from getValue means the input was rejected, and nothing is sent.
			String file_name = getValue(R.id.nameFld, "file name", 1);
			String fodler_id = getIntent().getStringExtra(GENERIC_DATA_TAG);
			
			if(file_name != null) {
				String content;
				String file_ext, content_type;
		
				if(isHtml) {
					content = getValue(R.id.textFld, "contents", 5);
					if(content == null) return;

					// The link path needs a URL that URLUtil accepts. Otherwise the error appears
					// on the field and no request is made.
					if(!URLUtil.isValidUrl(content)) {
						((TextView)findViewById(R.id.textFld)).setError("URL is not valid");
						return;
					}
					
					file_ext = "htm";
					content_type = "link";
		
				} else {
					// In text mode this field is hidden, and its value is passed on without a null
					// check.
					content = getValue(R.id.textFld, "contents", 0);
					
					file_ext = "txt";
					content_type = "txt";
				}
				
				
				String req = ServerCalls.makeNewEmptyFileReq(getSettings(), fodler_id, file_name, content_type, file_ext, content);

				// Uses request code 0 and no user data. The reply arrives in onTaskFinished.
				new ServerCallTask(this, 0, null, req).execute();
			}
			
		} catch(Exception err) {
			// Any exception while building the request is reported as invalid input.
			showErr("Invalid input", err);
		}
		
	}

	
	public void onTaskFinished(int request, Object user_data, XmlPullParser result,
			Exception err) {

		try {
			if(err != null) {
				showErr("Error processing the request", err);
			} else {
				boolean isHtml = true;
				// The file type is read again when the reply arrives, so this branch follows the
				// radio button checked at that moment.
				if( ((RadioGroup)findViewById(R.id.fileTypeRG)).getCheckedRadioButtonId() == R.id.htmlRB)
										isHtml = true;
									 else isHtml = false;

				
				if(isHtml) {
					doFinish(RESULT_OK, null);
					
				} else {
					// For a text file the server reply is parsed into the created file's info,
					// which is handed to the editor under request code 13.
					CloudFileInfo file = XmlPullParsing.getUploadedFile(result);
					
					
					Intent form = RemoteNotesEditor.getIntent(this, file, "");
					showForm(form, 13);

				}
			}
		} catch(Exception err2) {
			showErr("Error reading created file", err2);
		}
		
	}

	

	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		// Request code 13 matches showForm above. The editor's result code and data are passed
		// through as this form's own result.
		case 13:
			doFinish(resultCode, data);
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
		
	}
	

}
