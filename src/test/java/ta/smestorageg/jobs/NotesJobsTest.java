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
import org.robolectric.shadows.ShadowToast;

import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.notes.NotesBrowserForm;
import ta.smestorageg.notes.NotesTools;
import ta.smestorageg.synctools.SyncFolderData;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/** Jobs N01-N10: the notes, a folder of text files with one sub-folder per category. */
public class NotesJobsTest extends FilesJobsBase {
	static final String USER = "u13b-notes";

	File mDir, mPlan;

	/** Logs in with the notes plan.txt ("buy milk") and Work/w.txt, and opens "Notes". */
	NotesBrowserForm openNotes() throws Exception {
		MainActivity main = login(USER, "pw");
		mDir = NotesTools.getNotesDir(main);
		mPlan = write(new File(mDir, "plan.txt"), "buy milk");
		write(new File(mDir, "Work/w.txt"), "w");
		tap(main, main.getString(R.string.notes));
		return startNext(main);
	}

	/** The notes as after a first sync with a new server folder; returns that folder's id. */
	String pairWithServer(String folder) throws Exception {
		ServerCalls.createNewFolder(mSettings, "0", folder, "");
		String id = ServerCalls.getFileIdByName(mSettings, folder, "0");
		mSettings.setServerNotesFolderID(id);
		SyncManager.syncFolders(mSettings, new SyncFolderData(mDir.getPath(), id), null);
		return id;
	}

	static void sync(NotesBrowserForm notes) {
		quickAction(notes, R.string.Sync);
		waitFor(() -> !notes.isWaitShown());
	}

	/** The editor closes, the notes screen gets its result and comes to the front again. */
	static void backFrom(Activity editor, Activity notes) {
		returnResult(notes, editor);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(notes);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(notes);
	}

	@Test
	public void browseNotes() throws Exception {
		NotesBrowserForm notes = openNotes();
		assertEquals(List.of("Work", "plan"), names(notes));
		tap(notes, "Work");
		assertEquals(List.of("w"), names(notes));
		assertEquals("Work", title(notes));
		notes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(List.of("Work", "plan"), names(notes));
		assertFalse(notes.isFinishing());
		notes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(notes.isFinishing());
	}

	@Test
	public void editNote() throws Exception {
		NotesBrowserForm notes = openNotes();
		tap(notes, "plan");
		assertEquals(Uri.fromFile(mPlan), shadowOf(notes).peekNextStartedActivity().getData());
		Activity editor = startNext(notes);
		assertEquals("plan", ((EditText) editor.findViewById(R.id.note_title)).getText().toString());
		EditText text = (EditText) editor.findViewById(R.id.note_text);
		assertEquals("buy milk", text.getText().toString());
		text.setText("buy bread");
		quickAction(editor, R.string.notes_save);
		assertEquals("buy bread", new String(Files.readAllBytes(mPlan.toPath())));
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
	}

	@Test
	public void newNote() throws Exception {
		NotesBrowserForm notes = openNotes();
		tap(notes, "Work");
		quickAction(notes, R.string.NewNote);
		assertEquals(Intent.ACTION_INSERT, shadowOf(notes).peekNextStartedActivity().getAction());
		Activity editor = startNext(notes);
		((EditText) editor.findViewById(R.id.note_title)).setText("todo");
		((EditText) editor.findViewById(R.id.note_text)).setText("call Ann");
		quickAction(editor, R.string.notes_save);
		backFrom(editor, notes);
		assertEquals(List.of("todo", "w"), names(notes));
		assertEquals("call Ann", new String(Files.readAllBytes(new File(mDir, "Work/todo.txt").toPath())));
	}

	@Test
	public void newCategory() throws Exception {
		NotesBrowserForm notes = openNotes();
		quickAction(notes, R.string.NewCategory);
		answer(R.id.input_fld, "Home");
		assertEquals(List.of("Home", "Work", "plan"), names(notes));
		assertTrue(new File(mDir, "Home").isDirectory());
	}

	/** A long press opens the menu only, not the note; a category goes with its notes. */
	@Test
	public void deleteNoteAndCategory() throws Exception {
		NotesBrowserForm notes = openNotes();
		longPress(notes, "plan");
		assertNull(shadowOf(notes).peekNextStartedActivity());
		popupRow(notes.getString(R.string.menu_delete));
		chooseItem(0);
		longPress(notes, "Work");
		popupRow(notes.getString(R.string.menu_delete));
		chooseItem(0);
		assertEquals(List.of(), names(notes));
		assertArrayEquals(new String[0], mDir.list());
	}

	@Test
	public void renameNote() throws Exception {
		NotesBrowserForm notes = openNotes();
		longPress(notes, "plan");
		popupRow(notes.getString(R.string.menu_rename));
		answer(R.id.new_name, "shopping");
		assertEquals(List.of("Work", "shopping"), names(notes));
		assertFalse(mPlan.exists());
		assertTrue(new File(mDir, "shopping.txt").exists());
	}

	@Test
	public void mailNote() throws Exception {
		NotesBrowserForm notes = openNotes();
		longPress(notes, "plan");
		popupRow(notes.getString(R.string.Send));
		Intent send = shadowOf(notes).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(mPlan), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/**
	 * A match lists the note: a second tap on it opens it, a long press its menu only. No match
	 * says so.
	 */
	@Test
	public void searchNotes() throws Exception {
		NotesBrowserForm notes = openNotes();
		quickAction(notes, R.string.search);
		answer(R.id.notes_filer, "milk");
		waitFor(() -> shadowOf(notes).peekNextStartedActivity() != null);
		Activity found = startNext(notes);
		assertEquals(List.of("plan"), names(found));
		tap(found, "plan");
		assertNull(shadowOf(found).peekNextStartedActivity());
		tap(found, "plan");
		assertEquals(Uri.fromFile(mPlan), shadowOf(found).getNextStartedActivity().getData());
		longPress(found, "plan");
		assertNull(shadowOf(found).peekNextStartedActivity());
		popupRow(notes.getString(R.string.Open));
		assertEquals(Uri.fromFile(mPlan), shadowOf(found).getNextStartedActivity().getData());

		quickAction(notes, R.string.search);
		answer(R.id.notes_filer, "bread");
		waitFor(() -> shadowOf(dialog()).getMessage().toString().startsWith(notes.getString(R.string.Nofilesfound)));
		assertNull(shadowOf(notes).peekNextStartedActivity());
	}

	/** The first sync asks for the server folder, then syncs both ways. */
	@Test
	public void syncNotesWithCloudFolder() throws Exception {
		NotesBrowserForm notes = openNotes();
		ServerCalls.createNewFolder(mSettings, "0", "Memos", "");
		String memos = ServerCalls.getFileIdByName(mSettings, "Memos", "0");
		upload(notes, memos, "srv.txt", "from the web");
		quickAction(notes, R.string.Sync);
		ok();
		Activity picker = startNext(notes);
		waitFor(() -> shows(picker, "Memos"));
		longPress(picker, "Memos");
		popupRow(notes.getString(R.string.Select));
		returnResult(notes, picker);
		waitFor(() -> !notes.isWaitShown());
		assertEquals(memos, mSettings.getServerNotesFolderID());
		assertEquals(List.of("Work", "plan", "srv"), names(notes));
		assertEquals(List.of("Work", "plan.txt", "srv.txt"), cloudNames(memos));
		assertEquals(List.of("w.txt"), cloudNames(ServerCalls.getFileIdByName(mSettings, "Work", memos)));
	}

	/** Lock and unlock the server notes folder from its properties. */
	@Test
	public void serverNotesFolderProperties() throws Exception {
		NotesBrowserForm notes = openNotes();
		String id = pairWithServer("Memos2");
		quickAction(notes, R.string.ServerDir);
		waitFor(() -> shadowOf(notes).peekNextStartedActivity() != null);
		Activity info = startNext(notes);
		assertTrue(texts(info.findViewById(R.id.listView)).contains("Memos2"));
		info.findViewById(R.id.lock_btn).performClick();
		waitFor(info::isFinishing);
		assertNotEquals("0", folder(id).getLocker());
	}

	CloudFileInfo folder(String id) throws Exception {
		for (CloudFileInfo f : ServerCalls.getCloudDir(mSettings, "0", false, true, true).mCloudFiles)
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
		write(new File(mDir, "gone.txt"), "x");
		sync(notes);
		assertEquals(List.of("Work", "gone.txt", "plan.txt"), cloudNames(id));

		longPress(notes, "gone");
		popupRow(notes.getString(R.string.menu_delete));
		chooseItem(1);
		longPress(notes, "plan");
		popupRow(notes.getString(R.string.menu_rename));
		answer(R.id.new_name, "shopping");
		quickAction(notes, R.string.NewCategory);
		answer(R.id.input_fld, "Old");
		write(new File(mDir, "Old/o.txt"), "o");
		longPress(notes, "Old");
		popupRow(notes.getString(R.string.menu_delete));
		chooseItem(0);

		File lock = new File(mDir, ".sync_locs_ten");
		lock.createNewFile();
		quickAction(notes, R.string.Sync);
		assertEquals(notes.getString(R.string.Folderissyncednow), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Work", "gone.txt", "plan.txt"), cloudNames(id));
		lock.delete();
		sync(notes);
		assertEquals(List.of("Work", "shopping.txt"), cloudNames(id));
		assertEquals(List.of("Work", "shopping"), names(notes));
	}
}
