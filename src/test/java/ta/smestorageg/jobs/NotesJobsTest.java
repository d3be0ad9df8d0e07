/*
 * Drives the notes screens as a user would: notes are .txt files in the directory given by
 * NotesTools.getNotesDir, each sub-directory is a category, and rows show names without the .txt
 * ending. openNotes must run first in each test, because it logs in, writes the fixture notes and
 * sets mDir and mPlan, which the helpers and assertions read. Editors, search results and folder
 * pickers are started by a notes screen and built with startNext; their results are handed back by
 * hand, and backFrom also pauses and resumes the notes screen so its list can show the change. The
 * sync tests pair the notes directory with a cloud folder, compare local rows with cloud names,
 * and use the lock file .sync_locs_ten to show a sync being refused.
 */
package ta.smestorageg.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ta.smestorageg.AppTestBase;
import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.notes.NotesBrowserForm;
import ta.smestorageg.notes.NotesTools;
import ta.smestorageg.synctools.SyncFolderData;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/** Jobs N01-N10: the notes, a folder of text files with one sub-folder per category. */
public class NotesJobsTest extends AppTestBase {
	/**
	 * Every test logs in as this one user.
	 */
	static final String USER = "u13b-notes";

	/**
	 * Set by openNotes: the notes directory and the plan.txt note inside it.
	 */
	File mDir, mPlan;

	/** Logs in with the notes plan.txt ("buy milk") and Work/w.txt, and opens "Notes". */
	NotesBrowserForm openNotes() throws Exception {
		MainActivity main = login(USER, "pw");
		mDir = NotesTools.getNotesDir(main);
		mPlan = writeFile(new File(mDir, "plan.txt"), "buy milk");
		writeFile(new File(mDir, "Work/w.txt"), "w");
		// Opens the notes row of the main menu, the last step the tests build on.
		return openFromMainMenu(main, R.string.notes);
	}

	/** The notes as after a first sync with a new server folder; returns that folder's id. */
	String pairWithServer(String folder) throws Exception {
		// The new cloud folder under "0" is stored as the server notes folder, and one sync runs
		// straight through SyncManager rather than the screen, so a later Sync tap finds the notes
		// already paired and asks nothing.
		String id = cloudFolder("0", folder).getID();
		mSettings.setServerNotesFolderID(id);
		SyncManager.syncFolders(mSettings, new SyncFolderData(mDir.getPath(), id), null);
		return id;
	}

	static void sync(NotesBrowserForm notes) {
		tapQuickAction(notes, R.string.Sync);
		// The Sync action shows a wait indicator while it runs; polling until it goes keeps later
		// assertions from racing the sync.
		waitFor(() -> !notes.isWaitShown());
	}

	/** The editor closes, the notes screen gets its result and comes to the front again. */
	static void backFrom(Activity editor, Activity notes) {
		// The result goes back first, then a pause and a resume bring the notes screen to the
		// front as after a real return.
		handResultBack(notes, editor);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(notes);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(notes);
	}

	@Test
	public void browseNotes() throws Exception {
		NotesBrowserForm notes = openNotes();
		// The Work category comes before the plan note, and the note is shown without .txt.
		assertEquals(List.of("Work", "plan"), rowTitles(notes));
		tapRow(notes, "Work");
		assertEquals(List.of("w"), rowTitles(notes));
		assertEquals("Work", pageTitle(notes));
		// The first back leaves the category and keeps the screen open; only a back at the top
		// level finishes it.
		notes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(List.of("Work", "plan"), rowTitles(notes));
		assertFalse(notes.isFinishing());
		notes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(notes.isFinishing());
	}

	@Test
	public void editNote() throws Exception {
		NotesBrowserForm notes = openNotes();
		tapRow(notes, "plan");
		// A tap on a note starts the editor with the note file's URI as data.
		assertEquals(Uri.fromFile(mPlan), shadowOf(notes).peekNextStartedActivity().getData());
		Activity editor = startNext(notes);
		assertEquals("plan", ((EditText) editor.findViewById(R.id.note_title)).getText().toString());
		EditText text = (EditText) editor.findViewById(R.id.note_text);
		assertEquals("buy milk", text.getText().toString());
		text.setText("buy bread");
		tapQuickAction(editor, R.string.notes_save);
		// Saving writes the text into the note's file and sets RESULT_OK for the notes screen.
		assertEquals("buy bread", new String(Files.readAllBytes(mPlan.toPath())));
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
	}

	@Test
	public void newNote() throws Exception {
		NotesBrowserForm notes = openNotes();
		tapRow(notes, "Work");
		tapQuickAction(notes, R.string.NewNote);
		// A new note is started with ACTION_INSERT rather than a file URI.
		assertEquals(Intent.ACTION_INSERT, shadowOf(notes).peekNextStartedActivity().getAction());
		Activity editor = startNext(notes);
		((EditText) editor.findViewById(R.id.note_title)).setText("todo");
		((EditText) editor.findViewById(R.id.note_text)).setText("call Ann");
		tapQuickAction(editor, R.string.notes_save);
		backFrom(editor, notes);
		assertEquals(List.of("todo", "w"), rowTitles(notes));
		assertEquals("call Ann", new String(Files.readAllBytes(new File(mDir, "Work/todo.txt").toPath())));
	}

	@Test
	public void newCategory() throws Exception {
		NotesBrowserForm notes = openNotes();
		tapQuickAction(notes, R.string.NewCategory);
		// The name typed in the dialog becomes a new directory under the notes directory.
		fillDialogAndConfirm(R.id.input_fld, "Home");
		assertEquals(List.of("Home", "Work", "plan"), rowTitles(notes));
		assertTrue(new File(mDir, "Home").isDirectory());
	}

	/** A long press opens the menu only, not the note; a category goes with its notes. */
	@Test
	public void deleteNoteAndCategory() throws Exception {
		NotesBrowserForm notes = openNotes();
		longPressRowByTouch(notes, "plan");
		assertNull(shadowOf(notes).peekNextStartedActivity());
		tapPopupRow(R.string.menu_delete);
		// Dialog item 0 deletes only on the phone; notesSyncCarriesLocalChanges picks item 1 for a
		// note that must also go from the cloud.
		chooseDialogItem(0);
		longPressRowByTouch(notes, "Work");
		tapPopupRow(R.string.menu_delete);
		chooseDialogItem(0);
		assertEquals(List.of(), rowTitles(notes));
		// Work went together with its w.txt, so the notes directory is left empty.
		assertArrayEquals(new String[0], mDir.list());
	}

	@Test
	public void renameNote() throws Exception {
		NotesBrowserForm notes = openNotes();
		longPressRow(notes, "plan");
		tapPopupRow(R.string.menu_rename);
		fillDialogAndConfirm(R.id.new_name, "shopping");
		assertEquals(List.of("Work", "shopping"), rowTitles(notes));
		// Renaming moves plan.txt to shopping.txt on disk, keeping the .txt ending.
		assertFalse(mPlan.exists());
		assertTrue(new File(mDir, "shopping.txt").exists());
	}

	/**
	 * A name that another note has is refused, in the list and in the found notes: both notes
	 * stay as they were. In the found notes, a renamed note is listed and opened by its new name.
	 */
	@Test
	public void renameToTakenNameIsRefused() throws Exception {
		NotesBrowserForm notes = openNotes();
		File list = writeFile(new File(mDir, "list.txt"), "eggs");
		longPressRow(notes, "plan");
		tapPopupRow(R.string.menu_rename);
		// list.txt already exists, so this rename must be refused.
		fillDialogAndConfirm(R.id.new_name, "list");
		assertRenameRefused(list);

		tapQuickAction(notes, R.string.search);
		fillDialogAndConfirm(R.id.notes_filer, "milk");
		// The search runs in the background, so the test polls until the results screen is
		// started.
		waitFor(() -> shadowOf(notes).peekNextStartedActivity() != null);
		Activity found = startNext(notes);
		longPressRow(found, "plan");
		tapPopupRow(R.string.menu_rename);
		fillDialogAndConfirm(R.id.new_name, "list");
		assertRenameRefused(list);

		longPressRow(found, "plan");
		tapPopupRow(R.string.menu_rename);
		fillDialogAndConfirm(R.id.new_name, "shopping");
		// After a rename the results list shows the note only under its new name.
		assertEquals(List.of("shopping"), rowTitles(found));
		longPressRow(found, "shopping");
		tapPopupRow(R.string.Open);
		// The Open item must start the file under its new name, not plan.txt.
		assertEquals(Uri.fromFile(new File(mDir, "shopping.txt")), shadowOf(found).getNextStartedActivity().getData());
	}

	void assertRenameRefused(File list) throws Exception {
		// The message is matched with startsWith, so text after the invalid-name message does not
		// break the check.
		assertTrue(String.valueOf(shadowOf(shownDialog()).getMessage())
				.startsWith(RuntimeEnvironment.getApplication().getString(R.string.Pleaseprovidevalidname)));
		// The dialog is dismissed so that the next shownDialog finds the next one.
		shownDialog().dismiss();
		assertEquals("buy milk", new String(Files.readAllBytes(mPlan.toPath())));
		// Neither file's text may change when the rename is refused.
		assertEquals("eggs", new String(Files.readAllBytes(list.toPath())));
	}

	@Test
	public void mailNote() throws Exception {
		NotesBrowserForm notes = openNotes();
		longPressRow(notes, "plan");
		tapPopupRow(R.string.Send);
		Intent send = shadowOf(notes).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The note is sent as its file's URI in EXTRA_STREAM.
		assertEquals(Uri.fromFile(mPlan), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/**
	 * A match lists the note: a second tap on it opens it, a long press its menu only. No match
	 * says so.
	 */
	@Test
	public void searchNotes() throws Exception {
		NotesBrowserForm notes = openNotes();
		tapQuickAction(notes, R.string.search);
		fillDialogAndConfirm(R.id.notes_filer, "milk");
		waitFor(() -> shadowOf(notes).peekNextStartedActivity() != null);
		Activity found = startNext(notes);
		assertEquals(List.of("plan"), rowTitles(found));
		tapRow(found, "plan");
		// The first tap starts nothing.
		assertNull(shadowOf(found).peekNextStartedActivity());
		tapRow(found, "plan");
		// The second tap on the same row opens the note.
		assertEquals(Uri.fromFile(mPlan), shadowOf(found).getNextStartedActivity().getData());
		longPressRowByTouch(found, "plan");
		assertNull(shadowOf(found).peekNextStartedActivity());
		tapPopupRow(R.string.Open);
		assertEquals(Uri.fromFile(mPlan), shadowOf(found).getNextStartedActivity().getData());

		tapQuickAction(notes, R.string.search);
		fillDialogAndConfirm(R.id.notes_filer, "bread");
		// A search without a match shows a dialog instead of a results screen.
		waitFor(() -> shadowOf(shownDialog()).getMessage().toString().startsWith(notes.getString(R.string.Nofilesfound)));
		assertNull(shadowOf(notes).peekNextStartedActivity());
	}

	/** The first sync asks for the server folder, then syncs both ways. */
	@Test
	public void syncNotesWithCloudFolder() throws Exception {
		NotesBrowserForm notes = openNotes();
		String memos = cloudFolder("0", "Memos").getID();
		upload(memos, "srv.txt", "from the web");
		tapQuickAction(notes, R.string.Sync);
		// The first Sync confirms the question and then starts a folder picker.
		confirmDialog();
		Activity picker = startNext(notes);
		waitFor(() -> showsRow(picker, "Memos"));
		longPressRow(picker, "Memos");
		tapPopupRow(R.string.Select);
		// Selecting Memos in the picker is handed back to the notes screen, and the sync then
		// runs.
		handResultBack(notes, picker);
		waitFor(() -> !notes.isWaitShown());
		assertEquals(memos, mSettings.getServerNotesFolderID());
		// The sync runs both ways: srv.txt comes down, while plan.txt and the Work category with
		// w.txt go up.
		assertEquals(List.of("Work", "plan", "srv"), rowTitles(notes));
		assertEquals(List.of("Work", "plan.txt", "srv.txt"), cloudNames(memos));
		assertEquals(List.of("w.txt"), cloudNames(ServerCalls.getFileIdByName(mSettings, "Work", memos)));
	}

	/** Lock and unlock the server notes folder from its properties. */
	@Test
	public void serverNotesFolderProperties() throws Exception {
		NotesBrowserForm notes = openNotes();
		String id = pairWithServer("Memos2");
		tapQuickAction(notes, R.string.ServerDir);
		waitFor(() -> shadowOf(notes).peekNextStartedActivity() != null);
		Activity info = startNext(notes);
		assertTrue(texts(listView(info)).contains("Memos2"));
		// The lock button on the server folder's info screen locks the folder and closes the
		// screen.
		info.findViewById(R.id.lock_btn).performClick();
		waitFor(info::isFinishing);
		// Once locked, the folder's locker is no longer "0".
		assertNotEquals("0", folder(id).getLocker());
	}

	/**
	 * Finds the folder with this id among the files under "0", and fails the test with that id if
	 * it is missing.
	 */
	CloudFileInfo folder(String id) throws Exception {
		for (CloudFileInfo f : cloudFiles("0"))
			if (f.getID().equals(id))
				return f;
		throw new AssertionError(id);
	}

	/**
	 * Once paired, Sync asks nothing; it is refused while the folder is locked by a running
	 * sync. The next sync takes to the server what was done to the notes: a note deleted here and
	 * in the cloud goes, a renamed one goes under its new name, a category deleted on the phone
	 * before it was ever synced does not appear.
	 */
	@Test
	public void notesSyncCarriesLocalChanges() throws Exception {
		NotesBrowserForm notes = openNotes();
		String id = pairWithServer("Memos3");
		writeFile(new File(mDir, "gone.txt"), "x");
		sync(notes);
		// The paired sync has already put gone.txt and plan.txt on the server.
		assertEquals(List.of("Work", "gone.txt", "plan.txt"), cloudNames(id));

		longPressRow(notes, "gone");
		tapPopupRow(R.string.menu_delete);
		// Dialog item 1 is chosen here so the note also goes from the cloud at the next sync.
		chooseDialogItem(1);
		longPressRow(notes, "plan");
		tapPopupRow(R.string.menu_rename);
		fillDialogAndConfirm(R.id.new_name, "shopping");
		tapQuickAction(notes, R.string.NewCategory);
		fillDialogAndConfirm(R.id.input_fld, "Old");
		writeFile(new File(mDir, "Old/o.txt"), "o");
		longPressRow(notes, "Old");
		tapPopupRow(R.string.menu_delete);
		// The Old category and its note are deleted before any sync, so they must never reach the
		// server.
		chooseDialogItem(0);

		File lock = new File(mDir, ".sync_locs_ten");
		// With the lock file present, Sync is refused with a toast and the cloud keeps its earlier
		// names.
		lock.createNewFile();
		tapQuickAction(notes, R.string.Sync);
		assertEquals(notes.getString(R.string.Folderissyncednow), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Work", "gone.txt", "plan.txt"), cloudNames(id));
		lock.delete();
		// After the lock goes, the sync carries the delete, the rename and the missing category to
		// the server.
		sync(notes);
		assertEquals(List.of("Work", "shopping.txt"), cloudNames(id));
		assertEquals(List.of("Work", "shopping"), rowTitles(notes));
	}
}
