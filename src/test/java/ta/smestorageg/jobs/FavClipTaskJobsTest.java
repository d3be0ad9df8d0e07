/*
 * Drives the favourites, cloud clipboard and background task screens, reached from the main menu
 * of an advanced login. fav and clip upload a file whose content is its own name and mark it on
 * the server, so a later download or link fetch can be checked against that name. Each screen is
 * used by tapping or long-pressing a row and choosing a popup entry; where an entry changes the
 * server, the screen is reopened and both its rows and the matching server list are checked.
 * copyThroughPicker stands in for the explorer's folder picker by handing the clipboard screen a
 * DIR_ID result directly.
 */
package ta.smestorageg.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ta.smestorageg.AppTestBase;
import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.forms.BgTasksForm;
import ta.smestorageg.forms.CloudClipBoardForm;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.FavoritesForm;
import ta.smestorageg.forms.GroupsForm;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.BackgroundTask;

/** Favourites, the cloud clipboard and the server's background tasks. */
public class FavClipTaskJobsTest extends AppTestBase {

	String fav(String name) throws Exception {
		// Uses the file name as its content too, so a download or link can be checked against the
		// name.
		String id = upload("0", name, name).getID();
		ServerCalls.doFavouriteFile(mSettings, id, true);
		return id;
	}

	String clip(String name) throws Exception {
		String id = upload("0", name, name).getID();
		// Adds the same name-as-content file to the cloud clipboard and returns its ID.
		ServerCalls.addFilesToClipboard(mSettings, id, true);
		return id;
	}

	@Test
	public void listsFavourites() throws Exception { // D01
		MainActivity main = loginAdvanced("u11d1");
		String dir = cloudFolder("0", "Starred").getID();
		// Marks a folder as a favourite as well, so the list holds both a folder and a file.
		ServerCalls.doFavouriteFile(mSettings, dir, true);
		fav("fav.txt");
		FavoritesForm form = openFromMainMenu(main, R.string.favourite);
		waitForRow(form, "fav.txt");
		tapRow(form, "Starred");
		Intent next = shadowOf(form).getNextStartedActivity();
		assertEquals(CloudsFileExplorer.class.getName(), next.getComponent().getClassName());
		// A favourite folder opens in the explorer with its ID under DIR_ID.
		assertEquals(dir, next.getStringExtra("DIR_ID"));
	}

	@Test
	public void removesFavourite() throws Exception { // D02
		MainActivity main = loginAdvanced("u11d2");
		fav("old.txt");
		fav("keep.txt");
		FavoritesForm form = openFromMainMenu(main, R.string.favourite);
		tapRow(form, "old.txt");
		tapPopupRow(R.string.RemoveFavorite);
		FavoritesForm again = reopened(form);
		// The reopened list still shows keep.txt but no longer old.txt, and the server's
		// favourites agree.
		assertTrue(!texts(waitForRow(again, "keep.txt")).contains("old.txt"));
		assertEquals(List.of("keep.txt"), fileNames(ServerCalls.getFavorites(mSettings)));
	}

	@Test
	public void downloadsViewsAndSharesFavourite() throws Exception { // D03
		MainActivity main = loginAdvanced("u11d3");
		String id = fav("d.pdf");
		FavoritesForm form = openFromMainMenu(main, R.string.favourite);
		tapRow(form, "d.pdf");
		tapPopupRow(R.string.Download);
		// Download saves the file under its own name, with its name as the content.
		assertDownloaded(form, "d.pdf", "d.pdf");
		tapRow(form, "d.pdf");
		tapPopupRow(R.string.CloudView);
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		// Cloud view opens the server's viewer page, with the file's ID in the URL.
		assertTrue(shadowOf(form).getNextStartedActivity().getDataString().contains("p=view&viewer=google&id=" + id));
		longPressRow(form, "d.pdf");
		tapPopupRow(R.string.Share);
		// Sharing from favourites opens the groups screen, passing the file ID as the explorer
		// does.
		Intent share = shadowOf(form).getNextStartedActivity();
		assertEquals(GroupsForm.class.getName(), share.getComponent().getClassName());
		assertEquals(id, share.getStringExtra(GroupsForm.SHARE_FILE_ID));
	}

	CloudClipBoardForm clipboard(MainActivity main) {
		CloudClipBoardForm form = openFromMainMenu(main, R.string.clipboard);
		// Waits for a.txt, so every caller must have put a.txt on the clipboard first.
		waitForRow(form, "a.txt");
		return form;
	}

	@Test
	public void listsClipboard() throws Exception { // E01
		MainActivity main = loginAdvanced("u11e1");
		clip("a.txt");
		clip("b.txt");
		CloudClipBoardForm form = clipboard(main);
		longPressRow(form, "b.txt");
		assertTrue(texts(listView(form)).contains("a.txt"));
		// Long-pressing an item opens a popup with exactly these entries, in this order.
		assertEquals(List.of("Remove", "Copy to…", "Download", "Download and view", "Copy all to…", "Send link",
				"Help"), popupRowTitles());
	}

	@Test
	public void removesFromClipboard() throws Exception { // E02
		MainActivity main = loginAdvanced("u11e2");
		clip("a.txt");
		clip("b.txt");
		CloudClipBoardForm form = clipboard(main);
		tapRow(form, "a.txt");
		tapPopupRow(R.string.Remove);
		// The removed item is gone from the reopened screen and from the server's clipboard, while
		// b.txt stays.
		assertTrue(!texts(waitForRow(reopened(form), "b.txt")).contains("a.txt"));
		assertEquals(List.of("b.txt"), fileNames(ServerCalls.getClipboardFiles(mSettings, false)));
	}

	/** Picks the folder for the clipboard item's copy, as the explorer's picker returns it. */
	String copyThroughPicker(String user, int item) throws Exception {
		MainActivity main = loginAdvanced(user);
		String dir = cloudFolder("0", "Target").getID();
		clip("a.txt");
		clip("b.txt");
		CloudClipBoardForm form = clipboard(main);
		tapRow(form, "a.txt");
		tapPopupRow(item);
		// The copy entries open the explorer to pick a folder; its answer is faked below with the
		// target's ID.
		Intent pick = shadowOf(form).getNextStartedActivity();
		assertEquals(CloudsFileExplorer.class.getName(), pick.getComponent().getClassName());
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("DIR_ID", dir));
		// The copy is scheduled on the server, and this toast confirms it.
		waitFor(() -> form.getString(R.string.YourFileshavebeenscheduled).equals(ShadowToast.getTextOfLatestToast()));
		return dir;
	}

	@Test
	public void copiesOneClipboardFile() throws Exception { // E03
		String dir = copyThroughPicker("u11e3", R.string.CopyTo);
		assertTrue(ServerCalls.checkPathExists(mSettings, "a.txt", dir));
		// CopyTo copies only the tapped item, so b.txt must not reach the folder.
		assertTrue(!ServerCalls.checkPathExists(mSettings, "b.txt", dir));
	}

	@Test
	public void copiesAllClipboardFiles() throws Exception { // E04
		String dir = copyThroughPicker("u11e4", R.string.CopyAllTo);
		assertTrue(ServerCalls.checkPathExists(mSettings, "a.txt", dir));
		// CopyAllTo copies every clipboard item, whichever row was tapped.
		assertTrue(ServerCalls.checkPathExists(mSettings, "b.txt", dir));
	}

	@Test
	public void mailsClipboardLinks() throws Exception { // E05
		MainActivity main = loginAdvanced("u11e5");
		clip("a.txt");
		clip("b.txt");
		CloudClipBoardForm form = clipboard(main);
		tapQuickAction(form, R.string.SendLink);
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		String body = shadowOf(form).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		// The mail body includes a help page link on the server besides one line per file.
		assertTrue(body.contains(serverAddress() + "?p=static&page=Android"));
		for (String name : List.of("a.txt", "b.txt")) {
			// Each file appears as its name, a tab and its link; the link is read up to the next
			// whitespace.
			Matcher m = Pattern.compile(Pattern.quote(name) + ":\t(\\S+)").matcher(body);
			assertTrue(body, m.find());
			try (InputStream in = new URL(m.group(1)).openStream()) {
				// Each file holds its own name, so fetching "a.txt"'s link must return the text
				// "a.txt".
				assertEquals(name, new String(in.readAllBytes()));
			}
		}
	}

	@Test
	public void sendLinkReportsFileGoneFromServer() throws Exception {
		MainActivity main = loginAdvanced("u11e5x");
		String id = clip("a.txt");
		CloudClipBoardForm form = clipboard(main);
		// Deleted after the screen listed it, so the link request fails for a file still shown.
		ServerCalls.deleteFile(mSettings, id);
		tapQuickAction(form, R.string.SendLink);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && String.valueOf(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Unable to send e-mail"));
		// The wait indicator is taken down once the error is shown.
		assertTrue(!form.isWaitShown());
	}

	@Test
	public void downloadsAndOpensClipboardFile() throws Exception { // E06
		MainActivity main = loginAdvanced("u11e6");
		clip("a.txt");
		CloudClipBoardForm form = clipboard(main);
		tapRow(form, "a.txt");
		tapPopupRow(R.string.DownloadandView);
		assertDownloaded(form, "a.txt", "a.txt");
		// The viewer is started from the application context rather than from the form, so it is
		// read from the application's shadow.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().endsWith("a.txt"));
	}

	@Test
	public void listsBackgroundTasks() throws Exception { // F01
		MainActivity main = loginAdvanced("u11f1");
		String dir = cloudFolder("0", "Dest").getID();
		// A move to Dest creates a background task, listed as "Copy to Dest" with one item copied.
		ServerCalls.doMoveFiles(mSettings, new String[] { upload("0", "t.txt", "t").getID() }, dir);
		BgTasksForm form = openFromMainMenu(main, R.string.bg_tasks);
		assertTrue(texts(waitForRow(form, "Copy to Dest")).contains("1 item(s) copied to Dest"));
	}

	@Test
	public void restartsBackgroundTask() throws Exception { // F02
		MainActivity main = loginAdvanced("u11f2");
		String dir = cloudFolder("0", "Dest").getID();
		ServerCalls.doMoveFiles(mSettings, new String[] { upload("0", "t.txt", "t").getID() }, dir);
		BgTasksForm form = openFromMainMenu(main, R.string.bg_tasks);
		longPressRow(form, "Copy to Dest");
		tapPopupRow(R.string.Restart);
		waitForRow(reopened(form), "Copy to Dest");
		// Running the task again copies t.txt a second time; with t.txt already in Dest, the copy
		// is named "t (1).txt".
		assertTrue(ServerCalls.checkPathExists(mSettings, "t (1).txt", dir));
	}

	@Test
	public void clearsOnlyCompletedTasks() throws Exception { // F03
		MainActivity main = loginAdvanced("u11f3");
		String done = cloudFolder("0", "Done").getID(), loop = cloudFolder("0", "Loop").getID();
		ServerCalls.doMoveFiles(mSettings, new String[] { upload("0", "t.txt", "t").getID() }, done);
		// Moving the Loop folder into itself leaves a task whose popup offers only Restart, with
		// no Clear entry.
		ServerCalls.doMoveFiles(mSettings, new String[] { loop }, loop);
		BgTasksForm form = openFromMainMenu(main, R.string.bg_tasks);
		longPressRow(form, "Copy to Loop");
		assertEquals(List.of("Restart"), popupRowTitles());
		longPressRow(form, "Copy to Done");
		tapPopupRow(R.string.ClearEntry);
		assertTrue(!texts(waitForRow(reopened(form), "Copy to Loop")).contains("Copy to Done"));
		BackgroundTask[] left = ServerCalls.getBackgroundTasks(mSettings);
		assertEquals(1, left.length);
		// Clearing removes only the Done task from the server; the Loop task is left.
		assertEquals("Copy to Loop", left[0].getTitle());
	}
}
