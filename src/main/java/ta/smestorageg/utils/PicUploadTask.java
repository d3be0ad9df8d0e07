/*
 * Uploads the configured local pictures folder to a remote folder, taking both from settings, and
 * turns per-file callbacks into a progress message. It carries no intent data, so decoding just
 * returns the instance. The fixed ID lets the service hold only one picture upload at a time,
 * since addTask ignores a second task whose ID is already queued.
 */
package ta.smestorageg.utils;

import android.content.Context;
import android.content.Intent;

import java.io.File;

import ta.smestorageg.R;
import ta.smestorageg.synctools.SyncManager;

public class PicUploadTask extends NetworkTask implements PicUploadListener {
	String mMsg = "";
	int mUploaded;
	
	public void fillIntentData(Intent intent) {
		return;
	}

	public String getFileName() {
		return "Pic Upload";
	}

	public String getID() {
		return "Pic Upload";
	}

	public int getTaskType() {
		return PIC_UPLOAD;
	}

	public NetworkTask makeFromIntent(Intent intent) {
		return this;
	}

	public int excute(Context ctx) {
		int result = 0;
		try
		{
			// Reset on each run so the count in mMsg starts at zero.
			mUploaded = 0;
			String pics_folder = (new SettingsStore(ctx)).getLocalPicFolder();
			String remote_id = (new SettingsStore(ctx)).getPicUploadFolderID();
			SyncManager.syncPicturesFolder(new SettingsStore(ctx), new File(pics_folder), remote_id, this);
		}
		catch (Exception e)
		{
			mErr = e;
			SMELogger.addLog(ctx, "full sync execute", mErr);
			result = -1;
		}

		return result;
	}

	@Override
	public void uploadingFile(Context context, File picture) {
		mMsg = mUploaded + " " + context.getString(R.string.filesuploaded2) + " " + picture.getName();
	}

	@Override
	public void fileUploaded(Context context, File picture) {
		mUploaded++;
		mMsg = mUploaded + " " + context.getString(R.string.filesuploaded2) + " " + picture.getName();
	}
	
	@Override
	public void onErr(Context context, File picture, Exception e) {
		// Errors leave mUploaded unchanged, so the count covers only successful files.
		mMsg = mUploaded + " " + context.getString(R.string.filesuploaded3) + " " + picture.getName();
	}

	public String getProgressMessage(Context ctx) {
		String label;
		if (mErr != null) {
			label = ctx.getString(R.string.error_title) + " " + mErr.getMessage();
		} else {
			label = mMsg;
		}
		return label;
	}

}
