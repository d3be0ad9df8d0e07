/*
 * Exercises the local file browser and the screens it leads to, using real files the tests write
 * into the base folder taken from mSettings. setUpFiles logs in and writes plan.txt,
 * Docs/inner.txt and an empty dot-file. Listings show the parent row "../" first and never the
 * dot-file. Tests browse, open, share, rename, delete and copy through rows, popups and quick
 * actions, handing results back by hand where one screen returns to another. One test pairs Docs
 * with a cloud folder, so the delete choice that also reaches the server can be checked after a
 * sync.
 */
package ta.smestorageg.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ta.smestorageg.AppTestBase;
import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.LocalFileBrowser;
import ta.smestorageg.forms.PickLocalFolderForm;
import ta.smestorageg.forms.SettingsForm;
import ta.smestorageg.notes.NotesEditor;
import ta.smestorageg.synctools.SyncFolderData;
import ta.smestorageg.synctools.SyncManager;

/** Jobs L01-L09: the phone's own files, reached from the main screen's "Local files". */
public class LocalFilesJobsTest extends AppTestBase {
	static final String USER = "u13b-local";

	/**
	 * Filled in by setUpFiles. mBase comes from the settings, so every path follows wherever the
	 * app keeps its base folder.
	 */
	File mBase, mPlan, mDocs;

	/** Logs in and puts plan.txt, Docs/inner.txt and a dot-file into the app's base folder. */
	MainActivity setUpFiles() throws Exception {
		MainActivity main = login(USER, "pw");
		mBase = mSettings.getBaseFolder();
		mPlan = writeFile(new File(mBase, "plan.txt"), "plan");
		mDocs = new File(mBase, "Docs");
		writeFile(new File(mDocs, "inner.txt"), "inner");
		writeFile(new File(mBase, ".hidden"), "");
		return main;
	}

	LocalFileBrowser openLocalFiles() throws Exception {
		MainActivity main = setUpFiles();
		return openFromMainMenu(main, R.string.local_files);
	}

	@Test
	public void browseLocalFiles() throws Exception {
		LocalFileBrowser b = openLocalFiles();
		// The exact list shows that .hidden is left out.
		assertEquals(List.of("../", "Docs", "plan.txt"), rowTitles(b));
		assertEquals(b.getString(R.string.local_files), pageTitle(b));
		tapRow(b, "Docs");
		assertEquals(List.of("../", "inner.txt"), rowTitles(b));
		assertEquals("Docs", pageTitle(b));
		tapRow(b, "../");
		assertTrue(showsRow(b, "plan.txt"));
	}

	/**
	 * A start folder that is gone (a paired folder removed from the phone) cannot be listed: the
	 * root stays listed, and the title and "Copy file here" name the root too.
	 */
	@Test
	public void missingStartFolderLeavesTheRootShown() throws Exception {
		setUpFiles();
		Intent start = new Intent(RuntimeEnvironment.getApplication(), LocalFileBrowser.class)
				.putExtra(LocalFileBrowser.START_DIR_TAG, new File(mBase, "Gone").getPath());
		LocalFileBrowser b = Robolectric.buildActivity(LocalFileBrowser.class, start).setup().get();
		// A dialog appears because the start folder cannot be listed. It is dismissed before the
		// checks.
		shownDialog().dismiss();
		// No parent row means the browser shows the root, not the missing folder's parent.
		assertFalse(showsRow(b, "../"));
		assertEquals(b.getString(R.string.local_files), pageTitle(b));
		tapQuickAction(b, R.string.CopyFileHere);
		// The copy screen is given the root "/" as its target folder.
		assertEquals("/", shadowOf(b).getNextStartedActivity().getStringExtra(LocalFileBrowser.COPY_TO_DIR_TAG));
	}

	@Test
	public void openLocalTextFileInEditor() throws Exception {
		LocalFileBrowser b = openLocalFiles();
		tapRow(b, "plan.txt");
		// Peeked rather than taken, so startNext can still start the same intent.
		Intent next = shadowOf(b).peekNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, next.getAction());
		NotesEditor editor = startNext(b);
		assertEquals("plan", ((EditText) editor.findViewById(R.id.note_text)).getText().toString());
	}

	/** A long press opens the item's menu only: the item itself is not opened as well. */
	@Test
	public void shareLocalFile() throws Exception {
		LocalFileBrowser b = openLocalFiles();
		longPressRowByTouch(b, "plan.txt");
		tapPopupRow(R.string.Share);
		// getNextStartedActivity removes the send intent from the queue, so the null check below
		// would see anything else the long press started.
		Intent send = shadowOf(b).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(mPlan), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.cloudfiles.example/?p=static&page=Android"));
		assertNull(shadowOf(b).getNextStartedActivity());
	}

	@Test
	public void showLocalFileDetails() throws Exception {
		LocalFileBrowser b = openLocalFiles();
		longPressRow(b, "plan.txt");
		tapPopupRow(R.string.Details);
		String msg = shadowOf(shownDialog()).getMessage().toString();
		// The details name the file and its folder, and give its size as 4, the length of "plan",
		// after a colon and a no-break space.
		assertTrue(msg, msg.contains("plan.txt") && msg.contains(mBase.getPath()) && msg.contains(" :\u00a04"));
	}

	/** Without a sync record the file goes from the phone only; a folder goes with its files. */
	@Test
	public void deleteLocalFileAndFolder() throws Exception {
		LocalFileBrowser b = openLocalFiles();
		longPressRow(b, "plan.txt");
		tapPopupRow(R.string.menu_delete);
		// Only one choice is offered, since plan.txt has no sync record.
		assertEquals(1, shownDialog().getListView().getCount());
		chooseDialogItem(0);
		longPressRow(b, "Docs");
		tapPopupRow(R.string.menu_delete);
		chooseDialogItem(0);
		// Both rows are gone, leaving just the parent row.
		assertEquals(List.of("../"), rowTitles(b));
		assertFalse(mPlan.exists() || mDocs.exists());
	}

	/** A synced file deleted "here and in the cloud" leaves the server at the next sync. */
	@Test
	public void deleteSyncedFileHereAndInCloud() throws Exception {
		LocalFileBrowser b = openLocalFiles();
		String docsId = cloudFolder("0", "Docs13b").getID();
		// Pairs Docs with the new cloud folder and syncs once, which uploads inner.txt, so the
		// cloud folder then holds one name.
		SyncFolderData pair = new SyncFolderData(mDocs.getPath(), docsId);
		SyncManager.syncFolders(mSettings, pair, null);
		assertEquals(1, cloudNames(docsId).size());
		tapRow(b, "Docs");
		longPressRow(b, "inner.txt");
		tapPopupRow(R.string.menu_delete);
		// With a sync record there are two choices. The second also removes the file from the
		// cloud.
		assertEquals(2, shownDialog().getListView().getCount());
		chooseDialogItem(1);
		assertFalse(showsRow(b, "inner.txt") || new File(mDocs, "inner.txt").exists());
		// The next sync carries the local delete to the server, leaving the cloud folder empty.
		SyncManager.syncFolders(mSettings, pair, null);
		assertEquals(List.of(), cloudNames(docsId));
	}

	/** A name that another file of the folder has is refused: that file stays as it was. */
	@Test
	public void renameLocalFile() throws Exception {
		LocalFileBrowser b = openLocalFiles();
		File other = writeFile(new File(mBase, "other.txt"), "other");
		longPressRow(b, "plan.txt");
		tapPopupRow(R.string.menu_rename);
		fillDialogAndConfirm(R.id.new_name, "other.txt");
		// The clash is refused with the invalid-name message. The dialog is dismissed before going
		// on.
		assertTrue(String.valueOf(shadowOf(shownDialog()).getMessage()).startsWith(b.getString(R.string.Pleaseprovidevalidname)));
		shownDialog().dismiss();
		assertEquals("other", new String(Files.readAllBytes(other.toPath())));
		assertTrue(mPlan.exists());
		// With the clashing file removed, the same rename goes through.
		other.delete();
		longPressRow(b, "plan.txt");
		tapPopupRow(R.string.menu_rename);
		fillDialogAndConfirm(R.id.new_name, "plan2.txt");
		assertEquals(List.of("../", "Docs", "plan2.txt"), rowTitles(b));
		assertEquals("plan", new String(Files.readAllBytes(new File(mBase, "plan2.txt").toPath())));
	}

	/** The copy screen opens at the base folder; its root is the external storage. */
	@Test
	public void copyFileIntoCurrentFolder() throws Exception {
		LocalFileBrowser b = openLocalFiles();
		// Written at the external storage root, one level above the base folder, so the copy
		// screen goes up once with "../" to reach it.
		writeFile(new File(Environment.getExternalStorageDirectory(), "song.mp3"), "la");
		tapRow(b, "Docs");
		tapQuickAction(b, R.string.CopyFileHere);
		Activity copy = startNext(b);
		tapRow(copy, "../");
		longPressRow(copy, "song.mp3");
		tapPopupRow(R.string.Copy);
		waitFor(copy::isFinishing);
		// The copy screen finishes with a result. Handing it back makes the browser show the
		// copied file while still in Docs.
		handResultBack(b, copy);
		assertEquals(List.of("../", "inner.txt", "song.mp3"), rowTitles(b));
		assertEquals("Docs", pageTitle(b));
		assertTrue(new File(mDocs, "song.mp3").exists());
	}

	/** The explorer's "Upload file" picks a file here and uploads it into the cloud folder. */
	@Test
	public void pickLocalFileForUpload() throws Exception {
		MainActivity main = setUpFiles();
		CloudsFileExplorer explorer = openFromMainMenu(main, R.string.cloud_files);
		tapOptionsMenuItem(explorer, R.id.upload_file);
		Activity picker = startNext(explorer);
		// The picker starts one level above the base folder, so the base folder is entered by its
		// row before plan.txt is tapped.
		tapRow(picker, "SmeStorage");
		tapRow(picker, "plan.txt");
		assertEquals(Uri.fromFile(mPlan), shadowOf(picker).getResultIntent().getData());
		handResultBack(explorer, picker);
		confirmDialog();
		// The upload runs in the network service, started by hand, and then the server's root list
		// is polled.
		startNextNetworkService();
		waitFor(() -> cloudNames("0").contains("plan.txt"));
	}

	/** The settings' folder pickers: the base folder one and the local pictures one. */
	@Test
	public void pickLocalFolders() throws Exception {
		setUpFiles();
		SettingsForm settings = Robolectric.buildActivity(SettingsForm.class).setup().get();
		settings.findViewById(R.id.pickFolderBtn).performClick();
		Activity dirs = startNext(settings);
		tapRow(dirs, "Docs");
		tapQuickAction(dirs, R.string.Setcurrentfolder);
		// Set current folder returns the folder being shown, as a file Uri.
		assertEquals(Uri.fromFile(mDocs), shadowOf(dirs).getResultIntent().getData());

		settings.findViewById(R.id.pickLocalFolderBtn).performClick();
		PickLocalFolderForm folders = startNext(settings);
		// This picker starts at the filesystem root, so each part of the base path is tapped in
		// turn, with the leading slash dropped. For example, a base of /a/b gives taps on a, then
		// b.
		for (String part : mBase.getPath().substring(1).split("/"))
			tapRow(folders, part);
		longPressRow(folders, "Docs");
		tapPopupRow(R.string.Select);
		handResultBack(settings, folders);
		// Selecting by long press and handing the result back stores the chosen path as the local
		// pictures folder.
		assertEquals(mDocs.getPath(), mSettings.getLocalPicFolder());
	}
}
