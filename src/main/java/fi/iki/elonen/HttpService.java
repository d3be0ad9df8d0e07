/*
 * Runs an HTTP sharing server for as long as this Android service lives, serving files from a web
 * root inside the app's cache directory. onCreate takes a wake lock and posts an ongoing
 * notification. The first onStartCommand builds the server on the root returned by getAssestsRoot,
 * which unpacks the bundled http_sharing.zip only when its bundled version number is higher than
 * the one saved in the web root. onDestroy releases the lock, stops the server and cancels the
 * notification. Bound clients reach the running instance through MyBinder.
 */
package fi.iki.elonen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ta.smestorageg.R;
import ta.smestorageg.forms.HttpSettingsForm;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.utils.UiUtils;

public class HttpService extends Service {

	HttpSharingServer mServer;
	IBinder mBinder = new MyBinder();
	Notification mNotification;

	@Override
	public void onCreate() {
		super.onCreate();
		getLock();
		showNotification();
	}

	public static File getLocalBase(Context ctx) {
		return ctx.getCacheDir();
	}

	public static File getLocaWebRoot(Context ctx) {
		return new File(getLocalBase(ctx), "www_root");
	}

	/**
	 * Returns null, not a missing File, when the page is absent, so callers must check the result.
	 */
	public static File getLocal(Context ctx, String page) {
		File res = new File(getLocaWebRoot(ctx), page);
		if (!res.exists()) {
			res = null;
		}
		return res;
	}

	static final String VERSION_FILE_NAME = "http_sharing_ver.txt";

	/**
	 * Falls back to -1 when the version file is missing or is not an integer. With assets at
	 * version 3 and nothing saved, needsUpdate compares 3 > -1 and unpacks.
	 */
	public int getSavedVersion() {
		int version = -1;
		try {
			File version_file = new File(getLocaWebRoot(this),
					VERSION_FILE_NAME);
			version = Integer.parseInt(FileUtils.readTextFile(version_file));
		} catch (Exception e) {
		}
		return version;
	}

	/**
	 * An unreadable or unparsable bundled version also gives -1, and -1 > -1 is false, so a fresh
	 * install with no saved version skips unpacking.
	 */
	public int getAssetsVersion() {
		int version = -1;
		try {
			String ver = FileUtils.readStreamString(getAssets().open(
					VERSION_FILE_NAME));
			version = Integer.parseInt(ver);
		} catch (Exception e) {
		}
		return version;
	}

	boolean needsUpdate() {
		return (getAssetsVersion() > getSavedVersion());
	}

	void saveUpdate() {
		try {
			FileUtils.saveAs(new File(getLocaWebRoot(this), VERSION_FILE_NAME),
					"" + getAssetsVersion());
		} catch (Exception e) {
		}
	}

	/**
	 * ZipInputStream.read returns -1 at the end of the current entry, not the whole archive, so
	 * this copies exactly one entry and lets unZip move to the next.
	 */
	static void unZipFile(ZipInputStream zipInputStream, File cur_file)
			throws IOException {
		final int BUFFER_SIZE = 4096;

		byte[] buffer = new byte[BUFFER_SIZE];
		int count;
		FileOutputStream fileOutputStream = new FileOutputStream(cur_file);
		BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
				fileOutputStream, BUFFER_SIZE);

		while ((count = zipInputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
			bufferedOutputStream.write(buffer, 0, count);
		}
		bufferedOutputStream.flush();
		bufferedOutputStream.close();
	}

	/**
	 * Directory entries become folders and all others become files under dest_folder. The stream
	 * is closed on success and on failure, and any error is rethrown after closing.
	 */
	public static void unZip(ZipInputStream zipInputStream, File dest_folder)
			throws Exception {
		if (!dest_folder.exists()) {
			dest_folder.mkdirs();
		}

		try {
			ZipEntry zipEntry;
			String zipEntryName;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				zipEntryName = zipEntry.getName();

				File cur_file = new File(dest_folder, zipEntryName);

				if (zipEntry.isDirectory()) {
					cur_file.mkdirs();
				} else {
					unZipFile(zipInputStream, cur_file);
				}
			}
			zipInputStream.close();
		} catch (Exception ex) {
			if (zipInputStream != null) {
				try {
					zipInputStream.close();
				} catch (Exception e) {
				}
			}
			throw ex;
		}
	}

	/**
	 * Puts the app name in place of every "$" in the unpacked index page. It must run after unZip,
	 * because each unpack overwrites the page with the archive copy.
	 */
	void updateIndexPage() throws Exception {
		File index_page = getLocal(this, "index.html");
		String html = FileUtils.readTextFile(index_page);
		html = html.replace("$", getString(R.string.app_name));
		FileUtils.saveAs(index_page, html);
	}

	/**
	 * Saving the version comes last, so if unZip or updateIndexPage throws, the old saved version
	 * stays and the next call tries again. The web root is returned even when unpacking failed.
	 */
	File getAssestsRoot() {
		try {
			if (needsUpdate()) {
				unZip(new ZipInputStream(getAssets().open("http_sharing.zip")),
						getLocaWebRoot(this));
				updateIndexPage();
				saveUpdate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getLocaWebRoot(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		int result = START_STICKY;
		// The null check keeps repeated start commands from creating a second server. If starting
		// fails, the service stops itself, which releases its wake lock, and START_NOT_STICKY tells
		// the system not to recreate it; the next start tries again.
		if (mServer == null) {
			mServer = new HttpSharingServer(getAssestsRoot(),
					getApplicationContext().getString(R.string.app_name));
			try {
				mServer.start();
			} catch (Exception e) {
				mServer = null;
				stopSelf();
				result = START_NOT_STICKY;
			}
		}
		return result;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class MyBinder extends Binder {
		public HttpService getService() {
			return HttpService.this;
		}
	}

	private NotificationManager mNM;

	/**
	 * Fetches the manager itself, because showNotification returns before setting mNM when
	 * notifications are turned off.
	 */
	void clearNotification() {
		if (mNM == null) {
			mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		try {
			mNM.cancel(UiUtils.HTTP_SERVICE_NOTIF_ID);
		} catch (Exception e) {
		}
	}

	String getNotifcationText() {
		return "Http Sharing Service";
	}

	/**
	 * If reading the setting throws, the notification is still shown. FLAG_NO_CLEAR stops the user
	 * dismissing it, so only clearNotification removes it, using the same id.
	 */
	void showNotification() {
		try {
			if (!new SettingsStore(this).hasNotifications()) {
				return;
			}
		} catch (Exception e) {

		}
		if (mNM == null) {
			mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		Intent intent = new Intent(this, HttpSettingsForm.class);
		intent.putExtra("HttpSettingsForm", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		
		if (mNotification == null) {
			mNotification = new Notification(R.drawable.icon,
					getNotifcationText(), System.currentTimeMillis());
		}
		mNotification.setLatestEventInfo(this, getText(R.string.app_name),
				getNotifcationText(), contentIntent);

		mNotification.flags |= Notification.FLAG_NO_CLEAR;

		mNM.notify(UiUtils.HTTP_SERVICE_NOTIF_ID, mNotification);
	}

	PowerManager.WakeLock mWakeLock;

	/**
	 * The null check means one service instance acquires at most one lock, which onDestroy
	 * releases once.
	 */
	void getLock() {
		if (mWakeLock == null) {
			PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
			mWakeLock = manager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
					"TANETSRC");
			mWakeLock.acquire();
		}
	}

	@Override
	public void onDestroy() {
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
		if (mServer != null) {
			mServer.stop();
			mServer = null;
		}
		clearNotification();
	}

}
