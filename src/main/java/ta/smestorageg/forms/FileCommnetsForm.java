/*
 * Shows the comment thread of one cloud file and lets the user post a new comment. A caller fills
 * the launching intent with setCommentsData, which writes the count, file name, id and every
 * CommentData serialized back to back into one byte array. getIntentData reads those extras back,
 * rebuilding exactly count records in the same order, and binds mCommnets to the list. Send runs
 * an add-comment request in a ServerCallTask. onTaskFinished parses the returned comment, appends
 * it and rebuilds the adapter.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.R;
import ta.smestorageg.utils.ServerCallTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.CommentData;

public class FileCommnetsForm extends BaseActivity{
	
	ArrayList<CommentData> mCommnets;
	String mFileID;
	String mFileName;
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // If the intent data cannot be read, the activity finishes with RESULT_CANCELED.
        if(!getIntentData())
        	doFinish(RESULT_CANCELED, null);        
        findViewById(R.id.sendBtn).setOnClickListener(this);
        try{
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch(Exception ex){}
    }
	
	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.sendBtn){
			doSend();
		}
	}		
	        
    public int getLayoutXML(){
    	return R.layout.file_comments_form;
    }

    /**
     * commnets must not be null. An empty array stores a count of 0 and an empty byte array. The
     * stored count must equal the number of records written, because the reader trusts it.
     */
    public static void setCommentsData(Intent intent, CloudFileInfo file, CommentData[] commnets) throws IOException{
		intent.putExtra("comments_count", commnets.length);
		intent.putExtra("file_name", file.getFileName());
		intent.putExtra("file_id", file.getID());
		ByteArrayOutputStream bOut= new ByteArrayOutputStream();
	    DataOutputStream dOut= new DataOutputStream(bOut);
		for(int i=0; i < commnets.length; i++)
			commnets[i].exportToStream(dOut);
		intent.putExtra("comments_data", bOut.toByteArray());
    }

    
    boolean getIntentData(){
    	boolean res= false;
    	try{
    		int commnets_count= getIntent().getIntExtra("comments_count", 0);
    		mFileID= getIntent().getStringExtra("file_id");
    		mFileName= getIntent().getStringExtra("file_name");
    		mCommnets= new ArrayList<CommentData>();
    		// With a count of 0 the byte array is never read, so comments_data may be absent.
    		if(commnets_count > 0){
    			byte []data= getIntent().getByteArrayExtra("comments_data");
    			DataInputStream dIn= new DataInputStream(new ByteArrayInputStream(data));
    			// Reads exactly commnets_count records with CommentData.fromStream. It must match
    			// the format exportToStream wrote, or the read throws and the error dialog is
    			// shown.
    			for(int i=0; i < commnets_count; i++)
    				mCommnets.add(CommentData.fromStream(dIn));
    		}
    		ListView list_view = (ListView) findViewById(R.id.listView1);
    		// The adapter wraps mCommnets itself, so comments appended later appear once an
    		// adapter is set again.
    		list_view.setAdapter(new CommentsAdapter());	
    		setPageTitleString(mFileName);
    		// res becomes true only when every step above succeeded.
    		res= true;
    	}catch(Exception ex){
    		showErr(getString(R.string.error_title), ex);
    	}
    	return res;
    }
	
	void doSend(){
		try{
			String msg= ((TextView)findViewById(R.id.newMsgFld)).getText().toString();
			// An empty message sends nothing.
			if(msg.length()> 0){
				String req= ServerCalls.makeAddFileComment(getSettings(), mFileID, msg);
				// R.id.sendBtn is the request id that onTaskFinished checks. The message text
				// travels as user_data.
				new ServerCallTask(this, R.id.sendBtn, msg, req).execute();
			}
		}catch(Exception ex){
			showErr(getString(R.string.error_title), ex);
		}
	}
	
	@Override
	public void onTaskFinished(int request, Object user_data, XmlPullParser result, Exception err){
		try{
			if(err != null){
				showErr(getString(R.string.error_title), err);
			}else{
				// Only a finished send with its message attached is handled. Other requests are
				// ignored.
				if(request == R.id.sendBtn && user_data != null){
					CommentData comment= XmlPullParsing.getFileComment(result);
					mCommnets.add(comment);
						ListView list_view = (ListView) findViewById(R.id.listView1);
						// A new adapter is set so the appended comment shows. The input field is
						// cleared only after the server accepted the comment.
						list_view.setAdapter(new CommentsAdapter());	
						((TextView)findViewById(R.id.newMsgFld)).setText("");
				}
			}
		}catch(Exception ex){
			showErr(getString(R.string.error_title), ex);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	
	public class CommentsAdapter extends ArrayAdapter<CommentData> {
		public CommentsAdapter() {
			super(FileCommnetsForm.this, R.layout.commnet_item, mCommnets);
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row= convertView;
			// Reuses a recycled row when one is given, and inflates a new one only otherwise.
			if(row == null)
				row = getLayoutInflater().inflate(R.layout.commnet_item, parent, false);
			CommentData comment = getItem(position); 
			TextView comment_fld= (TextView)row.findViewById(R.id.comment);
			comment_fld.setText(comment.mText);
			int bg_id= R.drawable.bubble_yellow;
			// Green marks comments whose user name equals the signed-in user's. A null name on
			// either side keeps yellow.
			if(comment.mUserName != null && getSettings().getUserName() != null && getSettings().getUserName().equals(comment.mUserName))
				bg_id= R.drawable.bubble_green;
			comment_fld.setBackgroundResource(bg_id);
			((TextView)row.findViewById(R.id.dateFld)).setText(comment.mDate);
			((TextView)row.findViewById(R.id.userFld)).setText(comment.mUserName);
			return row;
		}
	}	

	

}
