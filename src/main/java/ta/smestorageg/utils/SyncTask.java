/*
 * Syncs one folder pair, described by a SyncFolderData. fillIntentData writes its local path,
 * remote ID, last sync time and last result into the Intent as four extras. makeFromIntent reads
 * them back into a new SyncFolderData on an instance made with the no-argument constructor. A
 * failed sync is logged and kept in mErr, which getProgressMessage then shows instead of the
 * in-progress text.
 */
package ta.smestorageg.utils;

import android.content.Context;
import android.content.Intent;

import ta.smestorageg.R;
import ta.smestorageg.synctools.SyncFolderData;
import ta.smestorageg.synctools.SyncManager;

public class SyncTask extends NetworkTask {

	SyncFolderData mSyncFodlerData;
	/**
	 * Leaves the folder data null, so makeFromIntent must run before any other method is called.
	 */
	SyncTask(){	
	}
	public SyncTask(SyncFolderData sync_folder){
		mSyncFodlerData = sync_folder;
	}
	
	@Override
	public void fillIntentData(Intent intent) {
		intent.putExtra("LOCAL_PATH",mSyncFodlerData.mLocalPath);
		intent.putExtra("REMOTE_ID",mSyncFodlerData.mRemoteID);
		intent.putExtra("DTS",mSyncFodlerData.mLastSyncDTS);
		intent.putExtra("SYNC_RESULT",mSyncFodlerData.mLastSyncRes);
	}

	@Override
	public String getFileName() {
		return mSyncFodlerData.mLocalPath;
	}

	@Override
	public String getID() {
		// The concatenation turns the ID into a String and gives "null" when the ID is missing.
		return mSyncFodlerData.mRemoteID + "";
	}

	@Override
	public String getProgressMessage(Context ctx) {
		return mErr!=null?mErr.getMessage():ctx.getString(R.string.syncinprogress);
	}

	@Override
	public int getTaskType() {
		return SYNC_TASK;
	}

	@Override
	public NetworkTask makeFromIntent(Intent intent) {
		String local_path = intent.getStringExtra("LOCAL_PATH");
		String remote_id = intent.getStringExtra("REMOTE_ID");
		// Missing extras default to 0 for both the time and the result.
		long dts = intent.getLongExtra("DTS", 0);
		int result = intent.getIntExtra("SYNC_RESULT",0);
		mSyncFodlerData = new SyncFolderData(local_path, remote_id);
		mSyncFodlerData.mLastSyncDTS = dts;
		mSyncFodlerData.mLastSyncRes = result;
		return this;
	}

	@Override
	public int excute(Context ctx) {
		try{
			SMELogger.addLog(ctx, 5, "Sync task execute");
			SyncManager.syncFolders(new SettingsStore(ctx), mSyncFodlerData, null);
		}catch(Exception err)
		{
			mErr = err;
			SMELogger.addLog(ctx, "Sync task execute", err);
		}
		// Returns 0 whether the sync succeeded or failed. The outcome is carried by mErr instead.
		return 0;
	}
}
