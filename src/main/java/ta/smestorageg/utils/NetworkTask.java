/*
 * Base type for background network jobs that travel to the service inside intents. toIntentData
 * writes the type constant under TASK_TYPE_TAG and lets the subclass add its fields.
 * fromIntentData reads that constant back, picks a subclass and calls makeFromIntent on a fresh
 * instance. Subclasses report failure by setting mErr, which getLastError exposes.
 */
package ta.smestorageg.utils;

import android.content.Context;
import android.content.Intent;

import ta.smestorageg.R;

public abstract class NetworkTask {
	public static final String TASK_TYPE_TAG = "TASK_NAME";
	public static final int DOWNLOAD_TASK = 1;
	public static final int UPLOAD_TASK = 2;
	public static final int SYNC_TASK = 3;
	public static final int FULL_SYNC_TASK = 4;
	public static final int PIC_UPLOAD = 5;

	protected Exception mErr;

	public abstract int getTaskType();

	public abstract void fillIntentData(Intent intent);

	public abstract NetworkTask makeFromIntent(Intent intent);

	public abstract int excute(Context ctx);

	public abstract String getID();

	public abstract String getFileName();

	public Exception getLastError() {
		return mErr;
	}

	public void cancel() {

	}

	public String getTaskLabel(Context ctx) {
		String label;
		switch (getTaskType()) {
			case DOWNLOAD_TASK:
				label = ctx.getString(R.string.Download);
				break;
				
			case UPLOAD_TASK:
				label = ctx.getString(R.string.Upload);
				break;
				
			case SYNC_TASK:
				label = ctx.getString(R.string.Sync);
				break;
				
			case FULL_SYNC_TASK:
				label = ctx.getString(R.string.FullSync);
				break;
			case PIC_UPLOAD:
				label = ctx.getString(R.string.Picturesupload);
				break;
				
			// Unknown type codes fall back to a generic string rather than throwing.
			default:
				label = ctx.getString(R.string.cant_get_url);
		}
		return label;
	}

	public abstract String getProgressMessage(Context ctx);
	
	public static NetworkTask fromIntentData(Intent intent) {
		// A missing extra reads as 0, which matches no type, so the method returns null.
		int task_type = intent.getIntExtra(TASK_TYPE_TAG, 0);
		NetworkTask task;
		switch (task_type) {
			case DOWNLOAD_TASK:
				task = new DownloadTask().makeFromIntent(intent);
				break;

			case UPLOAD_TASK:
				task = new UploadTask().makeFromIntent(intent);
				break;

			case SYNC_TASK:
				task = new SyncTask().makeFromIntent(intent);
				break;

			case FULL_SYNC_TASK:
				task = new SyncAllTask().makeFromIntent(intent);
				break;

			case PIC_UPLOAD:
				task = new PicUploadTask().makeFromIntent(intent);
				break;
				
			default:
				task = null;
				break;
		}
		return task;
	}
	
	/**
	 * The type is written before the subclass data so fromIntentData can choose the class to
	 * decode with.
	 */
	public static void toIntentData(Intent intent, NetworkTask task) {
		intent.putExtra(NetworkTask.TASK_TYPE_TAG, task.getTaskType());
		task.fillIntentData(intent);
	}
}
