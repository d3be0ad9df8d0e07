/*
 * Drives the cloud explorer through Robolectric against the server. Each test logs in a fresh
 * user, seeds files or folders with server calls, then taps rows, quick actions, menus and
 * dialogs, and checks both the redrawn list and the server's state. Screens started for a result
 * are taken from the shadow's queue with startNext and answered with handResultBack, so each step
 * must follow the one that started its screen. The shared list helpers come from
 * ExplorerTestSupport, and save drives the note editor for the tests that write text files.
 */
package ta.smestorageg.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import java.io.File;
import java.util.Arrays;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.NewCloudFileForm;
import ta.smestorageg.forms.RemoteNotesEditor;
import ta.smestorageg.forms.SortRemoteFilesForm;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/** The cloud explorer's jobs (spec B): browse, refresh, sort, make, rename and delete. */
public class ExplorerJobsTest extends ExplorerTestSupport {

	@Test
	public void browseOpensSubfolderWithItsFiles() throws Exception {
		MainActivity main = login("u10browse", "pw");
		CloudFileInfo dir = cloudFolder("0", "Reports");
		CloudFileInfo q1 = upload(dir.getID(), "q1.txt", "four");
		// Puts a comment on q1 so that its row carries the comments marker checked at the end.
		XmlPullParsing.getResponseData(mSettings, ServerCalls.makeAddFileComment(mSettings, q1.getID(), "seen"));
		CloudsFileExplorer root = explorer(main);
		tapRow(root, "Reports");
		ShadowActivity.IntentForResult next = shadowOf(root).peekNextStartedActivityForResult();
		// Tapping a folder starts a child explorer for a result with request code 112, carrying
		// the folder's ID and the read-only flag. getBooleanExtra falls back to true here, so the
		// false result proves the flag was really sent.
		assertEquals(112, next.requestCode);
		assertEquals(dir.getID(), next.intent.getStringExtra(CloudsFileExplorer.DIR_ID_TAG));
		assertFalse(next.intent.getBooleanExtra(CloudsFileExplorer.READ_ONLY_TAG, true));
		CloudsFileExplorer sub = loaded(startNext(root));
		assertEquals("Reports", pageTitle(sub));
		// Each row gives its name and its size, so the four-character upload "four" shows as the
		// pair "q1.txt", "4 B".
		assertEquals(Arrays.asList("q1.txt", "4 B"), shown(sub));
		// the comments marker shows on the row, and the listing is kept in the cache
		assertNotNull(((ImageView) rowView(listView(sub), 0).findViewById(R.id.icon_more)).getDrawable());
		// The listing is stored as SME_CACHE/<folder ID>_.sme under the activity's cache
		// directory.
		assertTrue(new File(sub.getCacheDir(), "SME_CACHE/" + dir.getID() + "_.sme").exists());
	}

	@Test
	public void refreshShowsWhatTheCacheHides() throws Exception {
		MainActivity main = login("u10refresh", "pw");
		CloudsFileExplorer root = explorer(main);
		// The file is uploaded after the root is already listed, so only a fresh fetch from the
		// server can show it.
		upload("0", "late.txt", "x");
		// A plain doServerDataLoad redraws the list without late.txt, so it serves the cached
		// listing; only the Refresh quick action reaches the server.
		reloads(root, root::doServerDataLoad);
		assertFalse(shown(root).contains("late.txt"));
		reloads(root, () -> tapQuickAction(root, R.string.Refresh));
		assertTrue(shown(root).contains("late.txt"));
	}

	@Test
	public void sortBySizeReordersTheList() throws Exception {
		MainActivity main = login("u10sort", "pw");
		upload("0", "a.txt", "longest text");
		upload("0", "b.txt", "short");
		CloudsFileExplorer root = explorer(main);
		tapOptionsMenuItem(root, R.id.menu_filter);
		// The filter menu item starts the sort form for a result with request code 22.
		assertEquals(22, shadowOf(root).peekNextStartedActivityForResult().requestCode);
		SortRemoteFilesForm sort = startNext(root);
		((RadioButton) sort.findViewById(R.id.sortBySize)).setChecked(true);
		sort.findViewById(R.id.saveBtn).performClick();
		try {
			handResultBack(root, sort);
			// Sizes decide the order: "short" is 5 bytes and "longest text" is 12, so b.txt comes
			// first even though a.txt sorts first by name.
			assertEquals(Arrays.asList("b.txt", "5 B", "a.txt", "12 B"), shown(root));
		} finally {
			// Runs even if the assertion fails and hands name sorting back to the explorer, so the
			// order chosen here does not carry into later listings.
			shadowOf(root).receiveResult(sort.getIntent(), Activity.RESULT_OK,
					new Intent().putExtra("GENERIC_DATA_TAG", R.id.sortByName));
		}
	}

	@Test
	public void newFolderIsMadeAndListed() throws Exception {
		MainActivity main = login("u10mkdir", "pw");
		CloudsFileExplorer root = explorer(main);
		tapQuickAction(root, R.string.new_folder);
		// The dialog takes a name and a description; the list must be reloaded before the new
		// folder can show.
		reloads(root, () -> fillDialogAndConfirm(R.id.nameFld, "Plans", R.id.descrFld, "for May"));
		assertTrue(shown(root).contains("Plans"));
		// Checks the server too, so a row drawn only on the client would not pass.
		assertTrue(cloudFile("0", "Plans").isDirectory());
	}

	@Test
	public void renameChangesTheName() throws Exception {
		MainActivity main = login("u10rename", "pw");
		upload("0", "old.txt", "x");
		CloudsFileExplorer root = explorer(main);
		longPressRow(root, "old.txt");
		tapPopupRow(R.string.menu_rename);
		// The name is typed with spaces on both sides; the listing and the server show it trimmed
		// to "new.txt".
		reloads(root, () -> fillDialogAndConfirm(R.id.new_name, " new.txt "));
		assertEquals("new.txt", shown(root).get(0));
		assertNull(cloudFile("0", "old.txt"));
		assertNotNull(cloudFile("0", "new.txt"));
	}

	@Test
	public void deleteRemovesAfterConfirming() throws Exception {
		MainActivity main = login("u10delete", "pw");
		cloudFolder("0", "Junk");
		CloudsFileExplorer root = explorer(main);
		longPressRow(root, "Junk");
		tapPopupRow(R.string.menu_delete);
		// Delete does nothing until the confirmation dialog is accepted, which is why the reload
		// is awaited around the confirm.
		reloads(root, () -> confirmDialog());
		assertFalse(shown(root).contains("Junk"));
		assertNull(cloudFile("0", "Junk"));
	}

	@Test
	public void newTextFileIsEditedAndListed() throws Exception {
		MainActivity main = login("u10newfile", "pw");
		CloudFileInfo dir = cloudFolder("0", "Notes");
		CloudsFileExplorer sub = openFolder(explorer(main), "Notes");
		tapQuickAction(sub, R.string.new_file);
		// The new-file quick action starts its form for a result with request code 13.
		assertEquals(13, shadowOf(sub).peekNextStartedActivityForResult().requestCode);
		NewCloudFileForm form = startNext(sub);
		((EditText) form.findViewById(R.id.nameFld)).setText("todo");
		form.findViewById(R.id.createBtn).performClick();
		// The editor is started some time after the click, so the test waits until it is queued.
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		RemoteNotesEditor editor = startNext(form);
		save(editor, "buy milk");
		// The editor's result closes the form; the form's result, handed back next, is what makes
		// the folder's list reload.
		handResultBack(form, editor);
		assertTrue(form.isFinishing());
		reloads(sub, () -> handResultBack(sub, form));
		assertTrue(shown(sub).contains("todo.txt"));
		assertEquals("buy milk", cloudText(dir.getID(), "todo.txt"));
	}

	@Test
	public void editSavesTheTextFile() throws Exception {
		MainActivity main = login("u10edit", "pw");
		upload("0", "memo.txt", "hello");
		CloudsFileExplorer root = explorer(main);
		tapRow(root, "memo.txt");
		tapPopupRow(R.string.Edit);
		// The Edit choice loads the file's text before the editor starts, so the test waits for
		// the editor to be queued.
		waitFor(() -> shadowOf(root).peekNextStartedActivity() != null);
		RemoteNotesEditor editor = startNext(root);
		EditText text = (EditText) editor.findViewById(R.id.note_text);
		assertEquals("hello", text.getText().toString());
		// the user leaves the app for a moment and comes back: the edit is still there
		text.setText("hello world");
		// A pause and resume must not reset the text the user has typed but not yet saved.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(editor);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(editor);
		assertEquals("hello world", text.getText().toString());
		save(editor, "hello world");
		// Saving ends the editor with RESULT_OK, and the server then holds the new text.
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertEquals("hello world", cloudText("0", "memo.txt"));
	}

	@Test
	public void linkFileIsMadeAndViewedInTheBrowser() throws Exception {
		MainActivity main = login("u10link", "pw");
		cloudFolder("0", "Links");
		CloudsFileExplorer sub = openFolder(explorer(main), "Links");
		tapQuickAction(sub, R.string.new_file);
		NewCloudFileForm form = startNext(sub);
		((RadioButton) form.findViewById(R.id.htmlRB)).setChecked(true);
		((EditText) form.findViewById(R.id.nameFld)).setText("site");
		((EditText) form.findViewById(R.id.textFld)).setText(serverAddress() + "index.php");
		// With the link kind chosen, the form needs no editor: the text field's URL becomes the
		// file's content.
		form.findViewById(R.id.createBtn).performClick();
		// The form closes once the link file is made, and its result makes the folder reload.
		waitFor(form::isFinishing);
		reloads(sub, () -> handResultBack(sub, form));
		// The link kind gives the file the .htm extension, so "site" is listed as site.htm.
		tapRow(sub, "site.htm");
		tapPopupRow(R.string.View);
		waitFor(() -> shadowOf(sub).peekNextStartedActivity() != null);
		Intent browser = shadowOf(sub).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Viewing a link file opens an ACTION_VIEW intent whose data is the URL stored in it.
		assertEquals(serverAddress() + "index.php", browser.getDataString());
	}

	/** Types the text into the note editor and saves it from its menu; waits until it closes. */
	static void save(RemoteNotesEditor editor, String text) {
		((EditText) editor.findViewById(R.id.note_text)).setText(text);
		// The save action closes the editor when it is done, so waiting for isFinishing orders the
		// save before any check of the server.
		tapQuickAction(editor, R.string.notes_save);
		waitFor(editor::isFinishing);
	}
}
