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
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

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
public class SyncJobsTest extends SyncJobsBase {

	void syncNow(SyncBrowserForm form) {
		syncNow(form, 0);
	}

	/** Syncs the pair at the list position through its "Sync now". */
	void syncNow(SyncBrowserForm form, int pos) {
		longPress(list(form), pos);
		pick(form.getString(R.string.SyncNow));
		waitFor(() -> !form.isWaitShown());
	}

	@Test
	public void listsPairsWithTheirState() throws Exception {
		MainActivity main = login("u13h01", "pw");
		String base = mSettings.getBaseFolderPath();
		SyncManager.addFolderForSync(base, local("Never").getPath(), "0");
		SyncFolderData done = new SyncFolderData(local("Done").getPath(), "0");
		SyncManager.updateSyncFolder(base, done, true);
		SyncBrowserForm form = openSyncs(main);
		String shown = texts(form.findViewById(android.R.id.content)).toString();
		assertTrue(shown, shown.contains("Never, " + form.getString(R.string.neversynced)));
		assertTrue(shown, shown.contains("Done, " + form.getString(R.string.lastsyncon)));
		assertTrue(shown, shown.contains(mSettings.getSyncInfoText()));
	}

	@Test
	public void addsPairOfPickedLocalAndCloudFolders() throws Exception {
		SyncBrowserForm form = pairAndOpen("u13h02");
		String backup = ServerCalls.getSyncFolderID(mSettings, "Backup", "0");
		File photos = local("Photos", "a.jpg", "jpg");
		menu(form, R.string.AddFolder);
		confirm();
		IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
		shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photos)));
		confirm();
		IntentForResult explorer = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(115, explorer.intent.getIntExtra("REQUEST_TAG", 0));
		shadowOf(form).receiveResult(explorer.intent, Activity.RESULT_OK,
				new Intent().putExtra("DIR_ID", backup).putExtra("DIR_NAME", "Backup"));
		waitFor(() -> form.getString(R.string.SyncPairSet).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Photos", cloud(backup).get(0).getFileName());
		assertEquals(List.of("Docs", "Photos"), names(form));
		menu(form, R.string.AddFolder);
		confirm();
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(mDir)));
		assertEquals(form.getString(R.string.Folderisalreadyinsync), ShadowToast.getTextOfLatestToast());
	}

	/** The texts of the list row at the position, as the adapter shows it now. */
	static List<String> row(Activity a, int pos) {
		return texts(list(a).getAdapter().getView(pos, null, list(a)));
	}

	List<String> names(SyncBrowserForm form) {
		List<String> res = new ArrayList<>();
		for (int i = 0; i < list(form).getAdapter().getCount(); i++)
			res.add(row(form, i).get(0));
		return res;
	}

	@Test
	public void removesPairAndItsSyncRecords() throws Exception {
		SyncBrowserForm form = pairAndOpen("u13h03", "a.txt", "a");
		syncNow(form);
		assertTrue(new File(mDir, ".sync_ten").exists());
		longPress(list(form), 0);
		pick(form.getString(R.string.Remove));
		confirm();
		assertEquals(0, list(form).getAdapter().getCount());
		assertFalse(new File(mDir, ".sync_ten").exists());
		assertTrue(new File(mDir, "a.txt").exists());
	}

	@Test
	public void syncNowSendsAndFetchesFiles() throws Exception {
		SyncBrowserForm form = pairAndOpen("u13h04", "mine.txt", "local");
		upload(mRemote, "theirs.txt", "remote");
		syncNow(form);
		assertEquals("local", cloudText(mRemote, "mine.txt"));
		assertEquals("remote", read(new File(mDir, "theirs.txt")));
		assertTrue(row(form, 0).get(1).startsWith(form.getString(R.string.lastsyncon)));
	}

	@Test
	public void backgroundSyncRunsInNetworkService() throws Exception {
		SyncBrowserForm form = pairAndOpen("u13h05", "mine.txt", "local");
		longPress(list(form), 0);
		pick(form.getString(R.string.BackgroundSync));
		assertEquals(form.getString(R.string.Syncstarting), ShadowToast.getTextOfLatestToast());
		waitFor(() -> shadowOf(form).peekNextStartedService() != null);
		runService(shadowOf(form).getNextStartedService());
		assertEquals("local", cloudText(mRemote, "mine.txt"));
	}

	@Test
	public void schedulesAutoSync() throws Exception {
		SyncBrowserForm form = pairAndOpen("u13h06");
		AlarmManager am = (AlarmManager) form.getSystemService(Activity.ALARM_SERVICE);
		menu(form, R.string.AutoSync);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(2 * 3600 * 1000L, alarm.interval);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(ScheduledSyncReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(texts(form.findViewById(R.id.nextSyncInfo)).get(0).contains(form.getString(R.string.Everytwohours)));
		menu(form, R.string.AutoSync);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertNull(shadowOf(am).getNextScheduledAlarm());
		assertTrue(texts(form.findViewById(R.id.nextSyncInfo)).get(0).contains(form.getString(R.string.disabled)));
	}

	@Test
	public void switchesBetweenSafeAndFullSync() throws Exception {
		SyncBrowserForm form = pairAndOpen("u13h07");
		menu(form, R.string.SetFullSync);
		assertTrue(mSettings.doDelOnSync());
		menu(form, R.string.SetSafeSync);
		assertFalse(mSettings.doDelOnSync());
	}

	@Test
	public void clearsSyncLocks() throws Exception {
		SyncBrowserForm form = pairAndOpen("u13h08", ".sync_locs_ten", "");
		File lock = new File(mDir, ".sync_locs_ten");
		assertEquals(form.getString(R.string.syncinprogress), row(form, 0).get(1));
		longPress(list(form), 0);
		pick(form.getString(R.string.SyncNow));
		assertEquals(form.getString(R.string.Folderissyncednow), ShadowToast.getTextOfLatestToast());
		menu(form, R.string.ClearSyncLocks);
		assertFalse(lock.exists());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(form.getString(R.string.neversynced), texts(list(form)).get(1));
	}

	@Test
	public void showsSyncHelp() throws Exception {
		SyncBrowserForm form = pairAndOpen("u13h09");
		menu(form, R.string.SyncHelp);
		assertEquals(form.getString(R.string.SyncHelpMsg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void viewerDeletesFileHereAndOnNextSyncInCloud() throws Exception {
		SyncBrowserForm form = pairAndOpen("u13h10", "a.txt", "a", "b.txt", "b");
		syncNow(form);
		longPress(list(form), 0);
		pick(form.getString(R.string.View));
		SyncFolderViewer viewer = startNext(form);
		assertEquals(List.of("a.txt", "b.txt"), texts(list(viewer)).subList(0, 2));
		longPress(list(viewer), 0);
		pick(viewer.getString(R.string.menu_delete));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertFalse(new File(mDir, "a.txt").exists());
		assertFalse(texts(list(viewer)).contains("a.txt"));
		syncNow(form);
		assertNull(cloudText(mRemote, "a.txt"));
		assertEquals("b", cloudText(mRemote, "b.txt"));
	}

	@Test
	public void secondTapOpensFolderInLocalFiles() throws Exception {
		SyncBrowserForm form = pairAndOpen("u13h11", "a.txt", "a");
		tapRow(list(form), "Docs");
		tapRow(list(form), "Docs");
		LocalFileBrowser browser = startNext(form);
		assertTrue(texts(list(browser)).contains("a.txt"));
	}

	/** Writes the text into the paired folder's file, its modified time moved on by the milliseconds. */
	void edit(String name, String text, long later) throws Exception {
		File f = new File(mDir, name);
		long before = f.lastModified();
		Files.write(f.toPath(), text.getBytes());
		f.setLastModified(before + later);
	}

	@Test
	public void sideThatChangedSinceLastSyncWins() throws Exception {
		SyncBrowserForm form = pairAndOpen("u13r1", "cloud.txt", "old", "phone.txt", "old", "both.txt", "old",
				"both2.txt", "old");
		syncNow(form);
		upload(mRemote, "cloud.txt", "cloud");
		edit("phone.txt", "phone", 60000);
		upload(mRemote, "both.txt", "cloud");
		edit("both.txt", "phone", 3600000);
		upload(mRemote, "both2.txt", "cloud");
		edit("both2.txt", "phone", 1);
		syncNow(form);
		assertEquals("cloud", read(new File(mDir, "cloud.txt")));
		assertEquals("phone", cloudText(mRemote, "phone.txt"));
		assertEquals("phone", cloudText(mRemote, "both.txt"));
		assertEquals("cloud", read(new File(mDir, "both2.txt")));
	}

	@Test
	public void cloudDeletesReachThePhoneOnlyInFullSync() throws Exception {
		SyncBrowserForm form = pairAndOpen("u13r2", "safe.txt", "safe", "full.txt", "full");
		syncNow(form);
		ServerCalls.deleteFileByName(mSettings, "safe.txt", mRemote);
		syncNow(form);
		assertEquals("safe", cloudText(mRemote, "safe.txt"));
		menu(form, R.string.SetFullSync);
		ServerCalls.deleteFileByName(mSettings, "full.txt", mRemote);
		syncNow(form);
		assertFalse(new File(mDir, "full.txt").exists());
		local("Docs", "full.txt", "made anew");
		syncNow(form);
		assertEquals("made anew", cloudText(mRemote, "full.txt"));
	}

	@Test
	public void recordsOfNamesSharingAPrefixStayApart() throws Exception {
		MainActivity main = login("u13r3", "pw");
		pair("Docs2");
		pair("Doc");
		pair("Docs", "notes.txt", "n");
		SyncBrowserForm form = openSyncs(main);
		assertEquals(List.of("Docs2", "Doc", "Docs"), names(form));
		menu(form, R.string.SetFullSync);
		syncNow(form, 2);
		local("Docs", "notes", "new");
		syncNow(form, 2);
		assertEquals("new", cloudText(mRemote, "notes"));
	}
}
