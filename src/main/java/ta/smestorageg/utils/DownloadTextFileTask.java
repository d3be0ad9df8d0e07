/*
 * Downloads a cloud file's whole contents as a string in the background and returns them, with the
 * file info, to the activity under the request code. onPreExecute shows a wait dialog that touches
 * outside cannot dismiss; cancelling it cancels the task. onPostExecute dismisses the dialog and
 * reports the contents or the caught error, while onCancelled only dismisses the dialog.
 */
package ta.smestorageg.utils;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.InputStream;

import ta.smestorageg.R;
import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/**
 * Async task, used to download file contents as text.
 */
public class DownloadTextFileTask extends AsyncTask<Void, Void, Void>  implements DialogInterface.OnCancelListener{

	protected int mRequest;
	protected Exception mError;
	protected String mContents;
	protected CloudFileInfo mFile;
	protected BaseActivity mActivity;
	protected ProgressDialog mWaitDlg;

	/**
	 * inner class, holds result
	 *
	 */
	public class CloudFileData{
		/**
		 * file contents
		 */
		public String mContents;
		/**
		 * file info
		 */
		public CloudFileInfo mFile;
	}
	
	/**
	 * 
	 * @param activity:caller activity
	 * @param request_code:request code to identify activity
	 * @param file:cloud file info
	 */
	public DownloadTextFileTask(BaseActivity activity, int request_code, CloudFileInfo file){
		mRequest = request_code;
		mFile = file;
		mActivity = activity;
	}

	
    @Override
    protected void onCancelled() {
		try {
			mWaitDlg.dismiss();
		} catch (Exception e) {
		}
    }

    @Override
    protected void onPostExecute(Void result) {
		try {
			mWaitDlg.dismiss();
		} catch (Exception e) {
		}
		CloudFileData res = new CloudFileData();
		res.mContents = mContents;
		res.mFile = mFile;
		// mContents is null when the download failed and mError holds the cause.
		mActivity.onTaskFinished(mRequest, res, null, mError);
    }

  @Override
    protected void onPreExecute(){
    	try{
    		mWaitDlg = ProgressDialog.show(mActivity, null, 
    		                                     mActivity.getString(R.string.Pleasewait), true, true, this);
    		mWaitDlg.setCanceledOnTouchOutside(false);
    	}
    	catch(Exception err){
    	}
    }

   	@Override
   	protected Void doInBackground(Void... args) {
    	InputStream conn_data = null;
   		try {
   			// A null password is passed for the file request.
   			conn_data = ServerCalls.getFileBytes(mActivity.getSettings(), mFile.getID(), null);
   			// The entire file is read into memory as one string.
   			mContents = FileUtils.readStreamString(conn_data);
    		conn_data.close();
   		} catch (Exception e) {
        	try{
        		if (conn_data != null){
        			conn_data.close();
        		}
        	}
        	catch(Exception err){
        	}
   			mError = e;
   		}
   		return null;
   	}

	@Override
	public void onCancel(DialogInterface dialog) {
		this.cancel(true);
	}
}
