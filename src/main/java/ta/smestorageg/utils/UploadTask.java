/*
 * Uploads one file to a remote folder as a NetworkTask, reading either a local path or the stream
 * of a share (ACTION_SEND) intent. fillIntentData writes the same extras that makeFromIntent reads
 * back, so the task can be rebuilt from an intent. excute takes the intent route whenever a send
 * intent is held. Progress comes from the MeasuredInputStream. cancel closes that stream, and a
 * failure after cancel is reported as code 0 with no error.
 */
package ta.smestorageg.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import ta.smestorageg.R;
import ta.smestorageg.forms.BaseActivity;

public class UploadTask extends NetworkTask
{
	/**
	 * Created only while an upload runs and null before that; getProgressMessage and cancel catch
	 * the exception this causes.
	 */
	MeasuredInputStream mMeasuredStream;
	Intent mSendIntent;
	ContentFileInfo mCTF;
	String mRemoteName, mRemoteID, mLocalPath, mPassword;
	/**
	 * Set by cancel; it turns a later upload exception into result 0 with mErr left unset.
	 */
	boolean mCancled = false;
	
	/**
	 * Leaves every field unset; makeFromIntent can fill them.
	 */
	UploadTask(){}
	
	public UploadTask(Intent send_intent_data, ContentFileInfo ctf, String remote_folder_name, 
			String remote_folder_id, String password)
	{
		mRemoteName = remote_folder_name;
		mRemoteID = remote_folder_id;
		mSendIntent = send_intent_data;
		mCTF = ctf;
		mPassword = password;
	}
	
	public UploadTask(String remote_folder_name, 
			String remote_folder_id, String local_full_path, String password)
	{
		mRemoteName = remote_folder_name;
		mRemoteID = remote_folder_id;
		mLocalPath = local_full_path;
		mPassword = password;
	}

	/**
	 * Returns 0 on success or after cancel. Otherwise it returns -5, with mErr set and logged. The
	 * file size from FileUtils becomes the progress total.
	 */
	int doFileUpload(SettingsStore settings)
	{
		int result;
		try
		{
			String mime = Utils.getFileMime(mLocalPath);
			SMELogger.addLog(settings.getContext(), 5, "doFileUpload");
			InputStream sIn  = new FileInputStream(mLocalPath);
			long files_size = FileUtils.getFileSize(mLocalPath);
			mMeasuredStream = new MeasuredInputStream(sIn, files_size);
			ServerCalls.doSimpleUpload(settings, mRemoteID, mMeasuredStream, 
				new File(mLocalPath).getName(), mime, files_size, mPassword, null);
			result = 0;
		}
		catch(Exception e)
		{
			if(mCancled)
				result = 0;
			else
			{
				mErr = e;
		    	SMELogger.addLog(settings.getContext(), "Upload task execute", mErr);
				result = -5;
			}
		}
		return result;
	}
	
	/**
	 * Result codes are -1 when there is no URI, -3 when a content upload fails, -2 for a
	 * non-content URI with no matching file, and otherwise the code from doFileUpload. getData is
	 * tried only if reading EXTRA_STREAM throws, not when it returns null.
	 */
	int doIntentUpload(Context ctx)
	{
		SettingsStore settings = new SettingsStore(ctx);
		Uri uri;
		int result;
		try
		{
			uri = mSendIntent.getParcelableExtra(Intent.EXTRA_STREAM);
		}
		catch(Exception e)
		{
			uri = mSendIntent.getData();
		}
		
		if(uri == null)
		{
			mErr = new Exception("Cannot get the send file data");
			result = -1;
		}
		else if("content".equals(uri.getScheme()))
		{
			try
			{
				// The MIME type comes from the intent when set, else from the content resolver.
				// The name and size come from mCTF, not from the stream.
				String mime = mSendIntent.getType();
				if(mime == null)
					mime = ctx.getContentResolver().getType(uri);
				InputStream sIn  = ctx.getContentResolver().openInputStream(uri);
				mMeasuredStream = new MeasuredInputStream(sIn, mCTF.mSize);
				ServerCalls.doSimpleUpload(settings, mRemoteID, mMeasuredStream, 
					mCTF.mFileName, mime, mCTF.mSize, mPassword, null);
				result = 0;
			}
			catch(Exception e)
			{
				if(mCancled)
					result = 0;
				else
				{
					mErr = e;
					result = -3;
				}
			}
		}
		else
		{
			File file = FileUtils.fileFromUri(uri);
			if(file == null)
				result = -2;
			else
			{
				// Overwrites mLocalPath, so getID and fillIntentData then use the resolved file.
				mLocalPath = file.getAbsolutePath();
				result = doFileUpload(settings);
			}
		}
		return result;
	}
	
	@Override
	public int excute(Context ctx)
	{
		return mSendIntent != null?doIntentUpload(ctx):doFileUpload(new SettingsStore(ctx));
	}
	@Override
	public void fillIntentData(Intent intent)
	{
		// The share extras are written only with a send intent. makeFromIntent restores them only
		// when the incoming action is ACTION_SEND, and the extra keys must match on both sides.
		if(mSendIntent != null)
		{
			BaseActivity.copyIntent(intent, mSendIntent);
			intent.putExtra("file_name", mCTF.mFileName);
			intent.putExtra("file_size", mCTF.mSize);
		}
		intent.putExtra("remote_id", mRemoteID);
		intent.putExtra("remote_name", mRemoteName);
		intent.putExtra("local_path", mLocalPath);
		intent.putExtra("password", mPassword);
	}
	@Override
	public int getTaskType()
	{
		return UPLOAD_TASK;
	}
	@Override
	public NetworkTask makeFromIntent(Intent intent)
	{
		String action = intent.getAction();
		if(action != null && action.equals(Intent.ACTION_SEND))
		{
			mSendIntent = new Intent();
			BaseActivity.copyIntent(mSendIntent, intent);
			mCTF = new ContentFileInfo();
			mCTF.mFileName = intent.getStringExtra("file_name");
			// A missing size defaults to 0.
			mCTF.mSize = intent.getLongExtra("file_size", 0);
		}
		mRemoteID = intent.getStringExtra("remote_id");
		mRemoteName = intent.getStringExtra("remote_name");
		mLocalPath = intent.getStringExtra("local_path");
		mPassword = intent.getStringExtra("password");
		return this;

	}
	@Override
	public String getFileName()
	{
		// Prefers the shared file's name, then the last part of the local path, then "unknow".
		return mCTF != null && mCTF.mFileName != null? new File(mCTF.mFileName).getName():
			(mLocalPath != null?new File(mLocalPath).getName():"unknow");
	}

	@Override
	public String getID()
	{
		// The order is the reverse of getFileName: the local path comes before the shared name.
		return mLocalPath != null?mLocalPath:(mCTF != null && mCTF.mFileName != null?
			mCTF.mFileName:"unknow");
	}
	
	@Override
	public String getProgressMessage(Context ctx)
	{
		// Shows the error message when one is set, otherwise "uploaded / total", such as "2048 /
		// 10000". It falls back to a fixed string when the stream does not yet exist.
		String message;
		if(mErr != null)
			message = mErr.getMessage();
		else
		{
			try
			{
				long total = mMeasuredStream.getSize();
				long uploaded = mMeasuredStream.getUploaded();
				message = uploaded + " / " +  total;
			}
			catch(Exception e)
			{
				message = ctx.getString(R.string.uploadinginprogress);
			}
		}
		return message;
	}
	
	@Override
	public void cancel()
	{
		// The flag is set before the close, so the exception that follows in the upload is treated
		// as a cancel, not an error.
		mCancled = true;
		try
		{
			mMeasuredStream.close();
		}
		catch(Exception e)
		{
			
		}
	}
	
}
