/*
 * Uploads a string as a named file to a cloud folder in the background while a cancelable wait
 * dialog is shown. onPreExecute shows the dialog. doInBackground writes the text to a temporary
 * cache file, passes its path to ServerCalls.doSimpleUpload, then deletes it. onPostExecute
 * dismisses the dialog and reports the uploaded file info or the caught error to the activity
 * under the request id. Cancelling the dialog cancels the task, and onCancelled only dismisses the
 * dialog.
 */
package ta.smestorageg.utils;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/**
 * uploads file to storage
 */
public class ContentsUploadTask extends AsyncTask<Void, Void, Void>  implements DialogInterface.OnCancelListener{

	protected int mRequestID;
	protected BaseActivity mActivity;
	protected CloudFileInfo mCloudFile;
	protected String mFolderID;
	protected String mFileName;
	protected String mContents;
	protected String mPassowrd;
	protected SettingsStore mSettings;
	protected ProgressDialog mWaitDlg;
	protected Exception mError;

	public ContentsUploadTask(BaseActivity activity, int request_id, String folder_id
			, String file_name, String contents, String passowrd){
		mActivity = activity;
		mFolderID = folder_id;
		mFileName = file_name;
		mContents = contents;
		mPassowrd = passowrd;
		mSettings = mActivity.getSettings();
		mRequestID = request_id;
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
		// After a failed upload mCloudFile is still null and mError holds the cause, so the
		// activity must check the error first.
		mActivity.onTaskFinished(mRequestID, mCloudFile, null, mError);
    }

    @Override
    protected void onPreExecute(){
    	try{
    		mWaitDlg =ProgressDialog.show(mActivity, null, "Please wait ...", true, true, this);
    	}
    	catch(Exception err){
    	}
    }

	@Override
	protected Void doInBackground(Void... args) {
		File outputFile = null;
		try {
			File outputDir = mActivity.getCacheDir();
			outputFile = File.createTempFile("note_", ".txt", outputDir);
			FileOutputStream fout = new FileOutputStream(outputFile);
			try {
				// getBytes uses the platform default charset.
				fout.write(mContents.getBytes());
			} finally {
				fout.close();
			}
			mCloudFile = ServerCalls.doSimpleUpload( mSettings,
						 mFolderID, outputFile.getAbsolutePath(),
						 mFileName, mPassowrd, null);
		} catch (Exception e) {
			mError = e;
		}
		// This runs after success and failure alike, so the temp file is removed either way; it is
		// null only if createTempFile itself failed.
		if (outputFile != null){
			try{
				outputFile.delete();
			}
			catch(Exception err){
			}
		}
		return null;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		this.cancel(true);
	}
}
