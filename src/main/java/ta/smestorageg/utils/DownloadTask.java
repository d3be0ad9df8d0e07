/*
 * Network task that streams a cloud file into a local folder and can then open the saved file with
 * its default app. excute fetches the stream, writes it through saveAs, and counts bytes in
 * mWritten, which getProgressMessage reads. fillIntentData and makeFromIntent carry the task's
 * fields through Intent extras under matching keys. cancel sets a flag and closes the stream to
 * end a blocked read; excute then returns 0 and records no error.
 */
package ta.smestorageg.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ta.smestorageg.R;
import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.XmlData;

/**
 * Save file to disk tasks
 */
public class DownloadTask extends NetworkTask{

    /**
     * data retrieved from server
     */
    InputStream mConnData = null;
    /**
     * cloud file
     */
    CloudFileInfo mCloudFile;
    /**
     * local folder to save file to
     */
	File mLocalDir;
	/**
	 * cloud folder password
	 */
	String mPassword;
	/**
	 * open the file when save done
	 */
	boolean mDispWhenReady;
	/**
	 * total written
	 */
	int mWritten;
	
	/**
	 * Set by cancel; excute reads it to skip opening the file and to treat the resulting exception
	 * as a cancel rather than an error.
	 */
	boolean mCancled = false;
	
	/**
	 * This constructor leaves the fields unset until makeFromIntent assigns them.
	 */
	DownloadTask(){	
	}
	
    /**
     * constructor
     * @param cloud_file:file to download
     * @param local_dir:local directory to save to
     * @param password:password for folder
     * @param open:open the file when finished
     */
    public DownloadTask(CloudFileInfo cloud_file, File local_dir, String password, boolean open) {
		mCloudFile = cloud_file;
		mLocalDir = local_dir;
		mPassword = password;
		mDispWhenReady = open;
    }

    @Override
    public int excute(Context ctx) {
    	// -1 on failure, 0 on success or cancel
    	int res = -1;
		try {
			String remoteFileName = mCloudFile.getFileName();
			mConnData = ServerCalls.getFileBytes(new SettingsStore(ctx), mCloudFile.getID(), mPassword);
			saveAs(mLocalDir.toString(), remoteFileName, mConnData);
			res = 0;
			// A cancel can end the stream early without an exception, and this flag keeps the
			// partial file from being opened.
			if (mDispWhenReady && !mCancled){
				Intent def_app = Utils.getDefaultApp(new File(mLocalDir, remoteFileName));
			    // launch intent
				def_app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// An Activity starts the viewer for result with REQUEST_NONE; any other context
				// relies on the FLAG_ACTIVITY_NEW_TASK added above.
				if (ctx instanceof Activity){
					((Activity)ctx).startActivityForResult(def_app, BaseActivity.REQUEST_NONE);
				}
				else{
					ctx.startActivity(def_app);
				}
			}
		} catch (Exception e) {
			// This return still runs the finally block, so the stream is closed.
			if (mCancled){
				return 0;
			}
			mErr = e;
			SMELogger.addLog(ctx, "download failed", e);
		}
		finally{
			try{
				if (mConnData != null){
					mConnData.close();
				}
			}
			catch(Exception err){
			}
		}
    	return res;
    }

    /**
     * saves file contents to disk
     * @param dir_name:directory to save to
     * @param file_name:file name
     * @param dataStream:file contents
     * @throws Exception
     */
    public void saveAs(String dir_name, String file_name, InputStream dataStream) throws Exception { 

        byte[] chunk = new byte[1024];
        File newFile = new File(dir_name, file_name);
        // The canonical folder path with a trailing separator bounds the target. For example,
        // folder /data/d and name ../e.txt resolve to /data/e.txt, which does not start with
        // /data/d/ and is rejected. The separator also keeps /data/dx from matching.
        String basePath = new File(dir_name, ".").getCanonicalPath();
        if (!basePath.endsWith(File.separator)){
        	basePath += File.separator;
        }
        if (!newFile.getCanonicalPath().startsWith(basePath)){
        	throw new IOException("Invalid file name: " + file_name);
        }
        if (!newFile.exists()){
        	newFile.createNewFile();
        }
        // Opening with append false truncates any existing file, so a repeated download overwrites
        // it.
        FileOutputStream fOut = new FileOutputStream(newFile, false); 

        int read;
        // mWritten is reset per save so progress starts from zero.
        mWritten = 0;
        try {
            // read returns -1 at end of stream, which ends the loop.
            while ((read = dataStream.read(chunk)) > 0) { 
                fOut.write(chunk, 0, read); 
                mWritten += read;
            }
        }
        finally {
            fOut.close(); 
        }
    } 

	@Override
	public int getTaskType() {
		return DOWNLOAD_TASK;
	}

	@Override
	public String getProgressMessage(Context ctx){
		String s  = "unknown";
		try{
			if (mErr != null){
				s = ctx.getString(R.string.error_title) + " - " +  mErr.getMessage();
			}
			else{
				long size = mCloudFile.getFileSize();
				// With an unknown size or nothing written yet, the message stays "unknown".
				if (size > 0 && mWritten > 0){
					// The 100L makes the multiplication long, so large counts cannot overflow int.
					// For example, 512 written of 2048 gives 51200/2048 = 25%.
					long procent = mWritten*100L/size;
					s = mWritten + " of " + size +" ("+ procent +"%)";
				}
				else{
					s = "unknown";
				}
			}
		}
		catch(Exception err){
		}
		return s;
	}

	@Override
	public String getFileName() {
		return mCloudFile.getFileName();
	}

	@Override
	public String getID() {
		// The folder path and file name are joined with no separator; for example, /sdcard/dl and
		// a.txt give /sdcard/dla.txt.
		return mLocalDir+mCloudFile.getFileName();
	}
	
	@Override
	public void fillIntentData(Intent intent){
		intent.putExtra("fi_id", mCloudFile.getID());
		intent.putExtra("fi_name", mCloudFile.getFileName());
		// The size travels as the display string from getFileSizeStr and comes back under the same
		// "fi_size" tag.
		intent.putExtra("fi_size", mCloudFile.getFileSizeStr());
		intent.putExtra("lf_name", mLocalDir.toString());
		intent.putExtra("password", mPassword);
		intent.putExtra("do_show", mDispWhenReady);
	}

	@Override
	public NetworkTask makeFromIntent(Intent intent){
		XmlData data = new XmlData();
		data.addTag("fi_name", intent.getStringExtra("fi_name"));
		data.addTag("fi_id", intent.getStringExtra("fi_id"));
		data.addTag("fi_size", intent.getStringExtra("fi_size"));
		mDispWhenReady = intent.getBooleanExtra("do_show", false);
		mPassword = intent.getStringExtra("password");
		mCloudFile = new CloudFileInfo(data);
		mLocalDir = new File(intent.getStringExtra("lf_name"));
		
		return this;
	}

	@Override
	public void cancel(){
		mCancled = true;
		try{
			// mConnData can still be null if the request has not returned yet; the catch absorbs
			// that.
			mConnData.close();
		}
		catch(Exception err){
		}
	}
}
