package ta.smestorageg.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ta.smestorageg.AppTestBase;
import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.forms.LocalFileBrowser;
import ta.smestorageg.syncsex.SyncBrowserForm;
import ta.smestorageg.syncsex.SyncFolderViewer;
import ta.smestorageg.synctools.SyncFolderData;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.ScheduledSyncReceiver;
import ta.smestorageg.utils.ServerCalls;

/**
 * Local to cloud folder sync (H01-H11) through the sync list that the main screen opens, and the
 * rules the sync rests on: which side wins, deletes, locks.
 */
public class SyncJobsTest extends AppTestBase {

	/** Logs in as a user of its own, pairs "Docs" holding the files and opens the sync list. */
	SyncBrowserForm pairAndOpen(String user, String... files) throws Exception {
		MainActivity main = login(user, "pw");
		pairForSync("Docs", files);
		return openFromMainMenu(main, R.string.sync);
	}

	static String read(File file) throws Exception {
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : null;
	}

	void syncNow(SyncBrowserForm form) {
		syncNow(form, 0);
	}

	/** Syncs the pair at the list position through its "Sync now". */
	void syncNow(SyncBrowserForm form, int pos) {
		longPressRow(form, pos);
		tapPopupRow(R.string.SyncNow);
		waitFor(() -> !form.isWaitShown());
	}

	@Test
	public void listsPairsWithTheirState() throws Exception {
		MainActivity main = login("u13h01", "pw");
		String base = mSettings.getBaseFolderPath();
		SyncManager.addFolderForSync(base, localFolder("Never").getPath(), "0");
		SyncFolderData done = new SyncFolderData(localFolder("Done").getPath(), "0");
		SyncManager.updateSyncFolder(base, done, true);
		SyncBrowserForm form = openFromMainMenu(main, R.string.sync);
		String shown = texts(form.findViewById(android.R.id.content)).toString();
		assertTrue(shown, shown.contains("Never, " + form.getString(R.string.neversynced)));
		assertTrue(shown, shown.contains("Done, " + form.getString(R.string.lastsyncon)));
		assertTrue(shown, shown.contains(mSettings.getSyncInfoText()));
	}

	@Test
	public void addsPairOfPickedLocalAndCloudFolders() throws Exception {
		SyncBrowserForm form = pairAndOpen("u13h02");
		String backup = ServerCalls.getSyncFolderID(mSettings, "Backup", "0");
		File photos = localFolder("Photos", "a.jpg", "jpg");
		tapQuickAction(form, R.string.AddFolder);
		confirmDialog();
		IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
		shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photos)));
		confirmDialog();
		IntentForResult explorer = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(115, explorer.intent.getIntExtra("REQUEST_TAG", 0));
		shadowOf(form).receiveResult(explorer.intent, Activity.RESULT_OK,
				new Intent().putExtra("DIR_ID", backup).putExtra("DIR_NAME", "Backup"));
		waitFor(() -> form.getString(R.string.SyncPairSet).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Photos", cloudFiles(backup).get(0).getFileName());
		assertEquals(List.of("Docs", "Photos"), rowTitles(form));
		tapQuickAction(form, R.string.AddFolder);
		confirmDialog();
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(mSyncDir)));
		assertEquals(form.getString(R.string.Folderisalreadyinsync), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void removesPairAndItsSyncRecords() throws Exception {
		SyncBrowserForm form = pairAndOpen("u13h03", "a.txt", "a");
		syncNow(form);
		assertTrue(new File(mSyncDir, ".sync_ten").exists());
		longPressRow(form, 0);
		tapPopupRow(R.string.Remove);
		confirmDialog();
		assertEquals(0, listView(form).getAdapter().getCount());
		assertFalse(new File(mSyncDir, ".sync_ten").exists());
		assertTrue(new File(mSyncDir, "a.txt").exists());
	}

	@Test
	public void syncNowSendsAndFetchesFiles() throws Exception {
		SyncBrowserForm form = pairAndOpen("u13h04", "mine.txt", "local");
		upload(mSyncRemote, "theirs.txt", "remote");
		syncNow(form);
		assertEquals("local", cloudText(mSyncRemote, "mine.txt"));
		assertEquals("remote", read(new File(mSyncDir, "theirs.txt")));
		assertTrue(rowTexts(form, 0).get(1).startsWith(form.getString(R.string.lastsyncon)));
	}

	@Test
	public void backgroundSyncRunsInNetworkService() throws Exception {
		SyncBrowserForm form = pairAndOpen("u13h05", "mine.txt", "local");
		longPressRow(form, 0);
		tapPopupRow(R.string.BackgroundSync);
		assertEquals(form.getString(R.string.Syncstarting), ShadowToast.getTextOfLatestToast());
		waitFor(() -> shadowOf(form).peekNextStartedService() != null);
		runNetworkServiceToEnd(shadowOf(form).getNextStartedService());
		assertEquals("local", cloudText(mSyncRemote, "mine.txt"));
	}

	@Test
	public void schedulesAutoSync() throws Exception {
		SyncBrowserForm form = pairAndOpen("u13h06");
		AlarmManager am = (AlarmManager) form.getSystemService(Activity.ALARM_SERVICE);
		tapQuickAction(form, R.string.AutoSync);
		chooseDialogItem(2);
		ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(2 * 3600 * 1000L, alarm.interval);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(ScheduledSyncReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(texts(form.findViewById(R.id.nextSyncInfo)).get(0).contains(form.getString(R.string.Everytwohours)));
		tapQuickAction(form, R.string.AutoSync);
		chooseDialogItem(0);
		assertNull(shadowOf(am).getNextScheduledAlarm());
		assertTrue(texts(form.findViewById(R.id.nextSyncInfo)).get(0).contains(form.getString(R.string.disabled)));
	}

	@Test
	public void switchesBetweenSafeAndFullSync() throws Exception {
		SyncBrowserForm form = pairAndOpen("u13h07");
		tapQuickAction(form, R.string.SetFullSync);
		assertTrue(mSettings.doDelOnSync());
		tapQuickAction(form, R.string.SetSafeSync);
		assertFalse(mSettings.doDelOnSync());
	}

	@Test
	public void clearsSyncLocks() throws Exception {
		SyncBrowserForm form = pairAndOpen("u13h08", ".sync_locs_ten", "");
		File lock = new File(mSyncDir, ".sync_locs_ten");
		assertEquals(form.getString(R.string.syncinprogress), rowTexts(form, 0).get(1));
		longPressRow(form, 0);
		tapPopupRow(R.string.SyncNow);
		assertEquals(form.getString(R.string.Folderissyncednow), ShadowToast.getTextOfLatestToast());
		tapQuickAction(form, R.string.ClearSyncLocks);
		assertFalse(lock.exists());
		idleMainLooper();
		assertEquals(form.getString(R.string.neversynced), texts(listView(form)).get(1));
	}

	@Test
	public void showsSyncHelp() throws Exception {
		SyncBrowserForm form = pairAndOpen("u13h09");
		tapQuickAction(form, R.string.SyncHelp);
		assertEquals(form.getString(R.string.SyncHelpMsg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void viewerDeletesFileHereAndOnNextSyncInCloud() throws Exception {
		SyncBrowserForm form = pairAndOpen("u13h10", "a.txt", "a", "b.txt", "b");
		syncNow(form);
		longPressRow(form, 0);
		tapPopupRow(R.string.View);
		SyncFolderViewer viewer = startNext(form);
		assertEquals(List.of("a.txt", "b.txt"), texts(listView(viewer)).subList(0, 2));
		longPressRow(viewer, 0);
		tapPopupRow(R.string.menu_delete);
		chooseDialogItem(1);
		assertFalse(new File(mSyncDir, "a.txt").exists());
		assertFalse(texts(listView(viewer)).contains("a.txt"));
		syncNow(form);
		assertNull(cloudText(mSyncRemote, "a.txt"));
		assertEquals("b", cloudText(mSyncRemote, "b.txt"));
	}

	@Test
	public void viewerShowsAFolderNotYetOnThePhoneAsEmpty() throws Exception {
		SyncBrowserForm form = pairAndOpen("u13h12");
		assertTrue(mSyncDir.delete());
		longPressRow(form, 0);
		tapPopupRow(R.string.View);
		SyncFolderViewer viewer = startNext(form);
		assertEquals(0, listView(viewer).getAdapter().getCount());
	}

	@Test
	public void secondTapOpensFolderInLocalFiles() throws Exception {
		SyncBrowserForm form = pairAndOpen("u13h11", "a.txt", "a");
		tapRow(form, "Docs");
		tapRow(form, "Docs");
		LocalFileBrowser browser = startNext(form);
		assertTrue(texts(listView(browser)).contains("a.txt"));
	}

	/** Writes the text into the paired folder's file, its modified time moved on by the milliseconds. */
	void edit(String name, String text, long later) throws Exception {
		File f = new File(mSyncDir, name);
		long before = f.lastModified();
		writeFile(f, text);
		f.setLastModified(before + later);
	}

	@Test
	public void sideThatChangedSinceLastSyncWins() throws Exception {
		SyncBrowserForm form = pairAndOpen("u13r1", "cloud.txt", "old", "phone.txt", "old", "both.txt", "old",
				"both2.txt", "old");
		syncNow(form);
		upload(mSyncRemote, "cloud.txt", "cloud");
		edit("phone.txt", "phone", 60000);
		upload(mSyncRemote, "both.txt", "cloud");
		edit("both.txt", "phone", 3600000);
		upload(mSyncRemote, "both2.txt", "cloud");
		edit("both2.txt", "phone", 1);
		syncNow(form);
		assertEquals("cloud", read(new File(mSyncDir, "cloud.txt")));
		assertEquals("phone", cloudText(mSyncRemote, "phone.txt"));
		assertEquals("phone", cloudText(mSyncRemote, "both.txt"));
		assertEquals("cloud", read(new File(mSyncDir, "both2.txt")));
	}

	@Test
	public void cloudDeletesReachThePhoneOnlyInFullSync() throws Exception {
		SyncBrowserForm form = pairAndOpen("u13r2", "safe.txt", "safe", "full.txt", "full");
		syncNow(form);
		ServerCalls.deleteFileByName(mSettings, "safe.txt", mSyncRemote);
		syncNow(form);
		assertEquals("safe", cloudText(mSyncRemote, "safe.txt"));
		tapQuickAction(form, R.string.SetFullSync);
		ServerCalls.deleteFileByName(mSettings, "full.txt", mSyncRemote);
		syncNow(form);
		assertFalse(new File(mSyncDir, "full.txt").exists());
		localFolder("Docs", "full.txt", "made anew");
		syncNow(form);
		assertEquals("made anew", cloudText(mSyncRemote, "full.txt"));
	}

	@Test
	public void recordsOfNamesSharingAPrefixStayApart() throws Exception {
		MainActivity main = login("u13r3", "pw");
		pairForSync("Docs2");
		pairForSync("Doc");
		pairForSync("Docs", "notes.txt", "n");
		SyncBrowserForm form = openFromMainMenu(main, R.string.sync);
		assertEquals(List.of("Docs2", "Doc", "Docs"), rowTitles(form));
		tapQuickAction(form, R.string.SetFullSync);
		syncNow(form, 2);
		localFolder("Docs", "notes", "new");
		syncNow(form, 2);
		assertEquals("new", cloudText(mSyncRemote, "notes"));
	}
}
