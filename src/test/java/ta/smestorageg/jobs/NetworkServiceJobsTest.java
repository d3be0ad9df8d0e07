/*
 * Exercises NetworkService, which takes tasks from start intents, runs them off the main thread
 * and reports on them through a broadcast and an ongoing notification. Tests build the service or
 * the main screen directly with Robolectric, hand the service task intents from taskIntent, and
 * poll the service's table of current tasks or a task's last error, because the work does not
 * finish on the calling thread. UiUtils.setAlarm takes an hour count: 24 or 12 schedule an alarm
 * and a notification that cannot be cleared, while 0 and -1 leave neither. The sync and
 * picture-upload tests also check that a task stopped by a locked folder leaves no wake lock held.
 */
package ta.smestorageg.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import ta.smestorageg.AppTestBase;
import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.forms.NetActivtiesForm;
import ta.smestorageg.syncsex.SyncBrowserForm;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.NetworkTask;
import ta.smestorageg.utils.PicUploadTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.UiUtils;
import ta.smestorageg.utils.UploadTask;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/** The network service's task queue, its monitor screen, full and scheduled sync, picture upload. */
public class NetworkServiceJobsTest extends AppTestBase {

	/**
	 * Shared by all tests to read broadcasts, started services and the service's notifications.
	 */
	final Application mApp = RuntimeEnvironment.getApplication();
	final NotificationManager mNM = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void serviceRunsUploadAndEnds() throws Exception {
		login("u13ns1", "pw");
		File file = new File(localFolder("Out", "a.txt", "hello"), "a.txt");
		// runNetworkServiceToEnd returns the service after its run, so its state can still be
		// checked; the uploaded file lands in folder "0".
		NetworkService service = runNetworkServiceToEnd(taskIntent(new UploadTask("Root", "0", file.getPath(), null)));
		assertEquals("hello", cloudText("0", "a.txt"));
		// Any broadcast with the service's action counts; its extras are not examined.
		assertTrue(shadowOf(mApp).getBroadcastIntents().stream()
				.anyMatch(i -> NetworkService.BROADCAST_ACTION.equals(i.getAction())));
		// A task that succeeds is dropped from the table of current tasks.
		assertTrue(service.getCurrentTasks().isEmpty());
	}

	@Test
	public void monitorListsFailedTaskAndRemovesIt() throws Exception {
		// The path does not exist, so the upload fails, and the failed task stays in the table
		// with its last error set.
		Intent task = taskIntent(new UploadTask("Root", "0", "/missing/a.txt", null));
		// There is no login here; the service is driven by hand through create and startCommand
		// with start id 1.
		ServiceController<NetworkService> sc = Robolectric.buildService(NetworkService.class, task).create().startCommand(0, 1);
		NetworkService service = sc.get();
		waitFor(() -> service.getCurrentTasks().elements().nextElement().getLastError() != null);
		// A second start with the same intent still leaves a single task in the table.
		sc.startCommand(0, 2);
		assertEquals(1, service.getCurrentTasks().size());
		// Binding is wired by hand so that the monitor screen, when it binds to NetworkService,
		// gets this very service's binder.
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, NetworkService.class),
				service.onBind(task));
		Notification n = shadowOf(mNM).getNotification(UiUtils.NET_SERVICE_NOTIF_ID);
		// The notification's saved intent opens the main screen, and that screen starts
		// NetActivtiesForm; the test follows the same chain.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent())
				.setup().get();
		ActivityController<NetActivtiesForm> c = Robolectric.buildActivity(NetActivtiesForm.class,
				shadowOf(main).getNextStartedActivity()).setup();
		NetActivtiesForm form = c.get();
		// The list is filled after binding, so the test polls until the adapter has rows.
		waitFor(() -> listView(form).getAdapter() != null && !listView(form).getAdapter().isEmpty());
		assertTrue(texts(listView(form)).contains(form.getString(R.string.Upload)));
		tapRow(form, "a.txt");
		// A tap on a row opens a popup; its Help item starts the help URL.
		tapPopupRow(R.string.Help);
		assertEquals(form.getString(R.string.help_url), shadowOf(form).getNextStartedActivity().getDataString());
		tapRow(form, "a.txt");
		// Removing the only task empties the list, and the service then stops itself and withdraws
		// its notification.
		tapPopupRow(R.string.Remove);
		assertTrue(listView(form).getAdapter().isEmpty());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(shadowOf(mNM).getNotification(UiUtils.NET_SERVICE_NOTIF_ID));
		// Destroying the form ends its binding to the service.
		c.destroy();
	}

	@Test
	public void fullSyncFromMainScreenSyncsEveryPairNotLocked() throws Exception {
		login("u13ns3", "pw");
		// mSyncRemote holds the remote folder of the last pair made, so it is copied after each
		// call before the next pair replaces it.
		pairForSync("Docs", "a.txt", "a");
		String docs = mSyncRemote;
		pairForSync("Pics", "b.jpg", "b");
		String pics = mSyncRemote;
		// This pair's local folder holds the lock file .sync_locs_ten, so full sync skips it and
		// c.txt never reaches its remote folder.
		pairForSync("Busy", ".sync_locs_ten", "", "c.txt", "c");
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(mApp, MainActivity.class).putExtra(MainActivity.FORCE_FULL_SYNC, true)).setup().get();
		assertTrue(main.isFinishing());
		runNetworkServiceToEnd(shadowOf(main).getNextStartedService());
		assertNull(cloudText(mSyncRemote, "c.txt"));
		assertEquals("a", cloudText(docs, "a.txt"));
		assertEquals("b", cloudText(pics, "b.jpg"));
		// A completed full sync records its time in the settings.
		assertTrue(mSettings.getLastSyncTime() > 0);
		// the locked pair, synced last, leaves no wake lock held
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void alarmStartsFullSync() throws Exception {
		UiUtils.setAlarm(mApp, 24);
		AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
		// The scheduled alarm's PendingIntent is fired by hand, and the main looper is run so that
		// the resulting service start is recorded.
		shadowOf(am).getNextScheduledAlarm().operation.send();
		idleMainLooper();
		Intent started = shadowOf(mApp).getNextStartedService();
		assertEquals(NetworkService.class.getName(), started.getComponent().getClassName());
		// Default 0 makes a missing task type fail the check.
		assertEquals(NetworkTask.FULL_SYNC_TASK, started.getIntExtra(NetworkTask.TASK_TYPE_TAG, 0));
	}

	@Test
	public void syncOnAppStartRunsOnlyWhenOnline() throws Exception {
		// With -1 no alarm or notification is left, so the service start checked below cannot come
		// from the alarm.
		UiUtils.setAlarm(mApp, -1);
		assertNull(shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		assertNull(shadowOf(mNM).getNotification(UiUtils.SCHED_SERVICE_NOTIF_ID));
		offlineMain();
		// An offline main screen starts no sync.
		assertNull(shadowOf(mApp).getNextStartedService());
		login("u13ns7", "pw");
		// After a login, the main screen starts a full-sync task at once.
		assertEquals(NetworkTask.FULL_SYNC_TASK,
				shadowOf(mApp).getNextStartedService().getIntExtra(NetworkTask.TASK_TYPE_TAG, 0));
	}

	@Test
	public void picturesUploadWhenAppStarts() throws Exception {
		login("u13ns5", "pw");
		// The Pictures sync folder under "0" already holds a server copy of old.jpg before auto
		// upload is switched on.
		String pics = ServerCalls.getSyncFolderID(mSettings, "Pictures", "0");
		upload(pics, "old.jpg", "server copy");
		mSettings.setLocalPicFolder(localFolder("Camera", "old.jpg", "phone copy", "new.jpg", "new").getPath());
		mSettings.setPicUploadFolderID(pics);
		mSettings.setPicAUtoUpload(true);
		// With auto upload on, building the main screen is enough to start the picture-upload
		// task.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		NetworkService service = runNetworkServiceToEnd(shadowOf(main).getNextStartedService());
		// The server copy of old.jpg is kept, while new.jpg is uploaded and tagged as a phone
		// picture.
		assertEquals("server copy", cloudText(pics, "old.jpg"));
		assertEquals("new", cloudText(pics, "new.jpg"));
		for (CloudFileInfo f : cloudFiles(pics))
			if (f.getFileName().equals("new.jpg"))
				assertEquals("Phone Picture", f.getValue("fi_tags"));
		// an upload that finds the folder still locked fails and leaves no wake lock held
		writeFile(new File(mSettings.getLocalPicFolder(), ".sync_locs_ten"), "");
		// The same service gets a fresh picture-upload task with start id 2 while the lock file
		// sits in the picture folder.
		service.onStartCommand(taskIntent(new PicUploadTask()), 0, 2);
		// The task is added and fails in the background, so the test polls for the task and its
		// last error.
		waitFor(() -> !service.getCurrentTasks().isEmpty()
				&& service.getCurrentTasks().elements().nextElement().getLastError() != null);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void autoSyncNotificationOpensSyncList() throws Exception {
		UiUtils.setAlarm(mApp, 12);
		Notification n = shadowOf(mNM).getNotification(UiUtils.SCHED_SERVICE_NOTIF_ID);
		// The scheduled-sync notification carries FLAG_NO_CLEAR, so the user cannot swipe it away.
		assertTrue((n.flags & Notification.FLAG_NO_CLEAR) != 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent())
				.setup().get();
		// Opening it goes through the main screen to SyncBrowserForm, which shows the stored sync
		// info text.
		SyncBrowserForm form = startNext(main);
		assertEquals(mSettings.getSyncInfoText(), texts(form.findViewById(R.id.nextSyncInfo)).get(0));
		UiUtils.setAlarm(mApp, 0);
		// An hour count of 0 withdraws the scheduled-sync notification.
		assertNull(shadowOf(mNM).getNotification(UiUtils.SCHED_SERVICE_NOTIF_ID));
	}
}
