/*
 * Runs network tasks in a service, with one worker thread per task, and keeps an ongoing
 * notification that summarises them. onStart takes a screen-dim wake lock, held until onDestroy,
 * and decodes the intent into a task. Tasks sit in mQueue by ID and are shared by bound clients
 * and the workers. A task returning 0 leaves the queue, a failed one stays until removeTask, and
 * the service stops itself when the queue empties.
 */
package ta.smestorageg.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.Enumeration;
import java.util.Hashtable;

import ta.smestorageg.MainActivity;
import ta.smestorageg.R;

public class NetworkService extends Service {
	public static final String BROADCAST_ACTION = "ta.smestorageg.utils.NetworkService";
	
	IBinder mBinder = new MyBinder();
	private NotificationManager mNM;
	Notification mNotification;
	PowerManager.WakeLock mWakeLock;
	/**
	 * Created lazily; Hashtable methods are synchronized, which matters since worker threads
	 * remove entries while other threads read them.
	 */
	Hashtable<String, NetworkTask> mQueue;
	private Bitmap mSmallIcon;

	/**
	 * Drops a task that a worker left behind, such as one that failed; removing the last entry
	 * clears the notification and stops the service.
	 */
	public void removeTask(String task_id) {
		mQueue.remove(task_id);
		if (mQueue.isEmpty()) {
			clearNotification();
			stopSelf();
		}
	}
	
	public Hashtable<String, NetworkTask> getCurrentTasks() {
		if (mQueue == null) {
			mQueue = new Hashtable<String, NetworkTask>();
		}
		return mQueue;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		 getLock();
		 onHandleIntent(intent);
	}
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class MyBinder extends Binder {
		public NetworkService getService() {
			return NetworkService.this;
		}
	}
	
	/**
	 * Adding an ID that is already queued starts no second worker but still refreshes the
	 * notification.
	 */
	void addTask(final NetworkTask task) {
		SMELogger.addLog(getApplication().getApplicationContext(), 5, "task added");
		
		if (mQueue == null) {
			mQueue = new Hashtable<String, NetworkTask>();
		}
		
		Thread worker = null;
		if (!mQueue.containsKey(task.getID())) {
			mQueue.put(task.getID(), task);
			worker = new Thread(new Runnable() {
				public void run() {
					int res = task.excute(getApplication().getApplicationContext());
					// A nonzero result keeps the task queued, so it stays counted or flagged in
					// the notification.
					if (res == 0) {
						mQueue.remove(task.getID());
						
						if (task.getTaskType() == NetworkTask.UPLOAD_TASK) {
							Intent intent = new Intent();
							intent.setAction(BROADCAST_ACTION);
							sendBroadcast(intent);
						}
					}
					// This check runs after failures too, but a failed task still in the queue
					// keeps it non-empty.
					if (mQueue.isEmpty()) {
						clearNotification();
						stopSelf();
					}
				}
			});
		}
		// Shown before the worker starts, so that its clearNotification comes last.
		showNotification();
		if (worker != null)
			worker.start();
	}

	protected void onHandleIntent(Intent intent) {
		NetworkTask task;
		try {
			// An unknown type gives null here, and addTask then throws on getID; the catch drops
			// that intent and shows no notification.
			task = NetworkTask.fromIntentData(intent);
			addTask(task);
		}
		catch (Exception e) {
			return;
		}
	}
	
	void clearNotification() {
		if (mNM == null) {
			mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		try {
			mNM.cancel(UiUtils.NET_SERVICE_NOTIF_ID);
		}
		catch (Exception e) {

		}
	}

	/**
	 * Counts error-free tasks per kind and joins one line per nonzero kind, plus a final prompt.
	 * For example, two downloads and one full sync give the downloads line, the syncs line, then
	 * the Clicktoview line. Picture uploads add a label without a count.
	 */
	String getNotifcationText() {
		int downloads = 0;
		int uploads = 0;
		int syncs = 0;
		int pics_upload = 0;
		
		StringBuffer res = new StringBuffer();
		
		Enumeration<NetworkTask> tasks = mQueue.elements();
		while (tasks.hasMoreElements()) {
			NetworkTask cur = tasks.nextElement();
			// The first task found with an error replaces the whole summary with the error prompt.
			if (cur.getLastError() == null) {
				int cur_type = cur.getTaskType();
				switch (cur_type) {
					case NetworkTask.DOWNLOAD_TASK:
						downloads++;
						break;
					case NetworkTask.UPLOAD_TASK:
						uploads++;
						break;
					case NetworkTask.PIC_UPLOAD:
						pics_upload++;
						break;
						
					case NetworkTask.SYNC_TASK:
					case NetworkTask.FULL_SYNC_TASK:
						syncs++;
				}
			}
			else {
				return getString(R.string.Errorclicktocancel);
			}
		}
		
		if (downloads > 0) {
			res.append(Integer.toString(downloads) + " " + getString(R.string.downloads));
		}
		if (uploads > 0) {
			if (res.length() > 0) {
				res.append("\n");
			}
			res.append(Integer.toString(uploads) + " " + getString(R.string.uploads));
		}
		if (syncs > 0) {
			if (res.length() > 0) {
				res.append("\n");
			}
			res.append(Integer.toString(syncs) + " " + getString(R.string.syncs));
		}
		
		if (pics_upload > 0) {
			if (res.length() > 0) {
				res.append("\n");
			}
			res.append(getString(R.string.Pictureuploadtask));
		}
		
		res.append("\n" + getString(R.string.Clicktoview));
		
		return res.toString();
	}

	void showNotification() {
		try {
			// Notifications are skipped only when the setting says so; if reading settings throws,
			// the notification is shown.
			if (!(new SettingsStore(this)).hasNotifications()) {
				return;
			}
		}
		catch (Exception e) {
			
		}
		
		if (mNM == null) {
			mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		// The PendingIntent to launch our activity if the user selects this
		// notification
		Intent mainIntent = new Intent(this, MainActivity.class);
		mainIntent.putExtra("NetActivtiesForm", true);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mainIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

		// Built once and reused, so later calls only update its text and reissue it under the same
		// ID.
		if (mNotification == null) {
			mNotification = new Notification(R.drawable.icon_notif, getNotifcationText(), System.currentTimeMillis());
		}
		// Set the info for the views that show in the notification panel.
		
		
		mNotification.setLatestEventInfo(this, getText(R.string.app_name), getNotifcationText(), contentIntent);

		mNotification.flags |= Notification.FLAG_NO_CLEAR;

		// Send the notification.
		// The same id is used later to cancel it.
		mNM.notify(UiUtils.NET_SERVICE_NOTIF_ID, mNotification);
	}
	
	void getLock() {
		if (mWakeLock == null) {
			PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
			 mWakeLock = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "TANETSRC");
			 mWakeLock.acquire();
		}
	}

	@Override
	public void onDestroy() {
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
}
