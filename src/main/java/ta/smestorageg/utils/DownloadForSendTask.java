/*
 * Downloads a cloud file into a local temporary file in the background, then hands the cloud file
 * info and the temp file together to the activity. onPreExecute shows a wait dialog that touches
 * outside cannot dismiss, and cancelling it cancels the task. doInBackground fetches the stream,
 * and FileUtils.saveToTempFile writes it out. onPostExecute dismisses the dialog and reports the
 * result or error; on cancel only the dialog is dismissed.
 */
package ta.smestorageg.utils;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.File;
import java.io.InputStream;

import ta.smestorageg.R;
import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/**
 * Downloads file from storage to a temporary file and passes
 * downloaded file to processing
 */
public class DownloadForSendTask extends AsyncTask<Void, Void, Void>  implements DialogInterface.OnCancelListener{

	protected int mRequest;
	protected Exception mError;
	protected CloudFileInfo mCloudFile;
	protected BaseActivity mActivity;
	protected File mTempFile;
	protected ProgressDialog mWaitDlg;

	public class SavedCloudFileData{
		public CloudFileInfo mCloudFile;
		public File mTempFile;
	}
	
	public DownloadForSendTask(BaseActivity activity, int request_code, CloudFileInfo file){
		mRequest = request_code;
		mCloudFile = file;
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
		// When the download failed, mTempFile is null and mError is set, so the receiver must
		// check the error before using the file.
		SavedCloudFileData res = new SavedCloudFileData();
		res.mTempFile = mTempFile;
		res.mCloudFile = mCloudFile;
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
   			conn_data = ServerCalls.getFileBytes(mActivity.getSettings(), mCloudFile.getID(), null);
   			mTempFile = FileUtils.saveToTempFile(mActivity, conn_data, mCloudFile.getFileName());
    		// The stream is closed here on success; on failure the catch closes it if it was
    		// opened.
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
