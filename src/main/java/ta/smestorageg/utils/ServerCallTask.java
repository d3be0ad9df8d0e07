/*
 * Fetches and parses one server URL off the UI thread behind a cancellable wait dialog, then hands
 * the parser or the error to the activity with the request code and user data.
 */
package ta.smestorageg.utils;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.R;
import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.xml.XmlPullParsing;

public class ServerCallTask  extends AsyncTask<Void, Void, Void> implements DialogInterface.OnCancelListener {
	
	// Request ID
	protected int mRequest;
	protected BaseActivity mActivity;
	protected Object mUserData;
	
	protected Exception mError;
	protected XmlPullParser mResult;
	
	protected String mURL;
	
	protected ProgressDialog mWaitDlg;
	
	public ServerCallTask(BaseActivity activity, int request_code, Object user_data, String url) {
		mRequest = request_code;
		mUserData = user_data;
		mActivity = activity;
		mURL = url;
	}
	
	@Override
	protected void onCancelled() {
		try
		{
			// Cancelling only closes the dialog; onPostExecute does not run, so the activity gets
			// no onTaskFinished call.
			mWaitDlg.dismiss();
		}
		catch (Exception e)
		{
			
		}
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// Restore interface
		try
		{
			mWaitDlg.dismiss();
		}
		catch (Exception e)
		{
			
		}
		
		// Notify activity being monitored
		mActivity.onTaskFinished(mRequest, mUserData, mResult, mError);
	}
	
	@Override
	protected void onPreExecute() {
		try
		{
			// Registering this as the cancel listener lets a back press on the dialog cancel the
			// task, while touches outside are ignored.
			mWaitDlg = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.Pleasewait), true, true, this);
			mWaitDlg.setCanceledOnTouchOutside(false);
		}
		catch (Exception e)
		{
			
		}
	}
	
	@Override
	protected Void doInBackground(Void... args) {
		try {
			// A failure leaves mResult null and stores the exception for onPostExecute to pass on.
			mResult = XmlPullParsing.getResponseData(mActivity.getSettings(), mURL);
		}
		catch (Exception e) {
			mError = e;
		}
		return null;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancel(true);
	}
}
