/*
 * Drives two screens through their options menus with Robolectric and checks what one tapped item
 * does on each. menuItem copies Android's menu cycle: it makes a RoboMenu, lets the activity fill
 * it and prepare it, and then selects an item by id. Both tests therefore need the screen to add
 * that id in one of the two callbacks. The first test creates a group on the server and opens that
 * group's shared folders. The second puts a local file in place and opens the browser with a copy
 * target directory.
 */
package ta.smestorageg.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import ta.smestorageg.R;
import ta.smestorageg.forms.GroupDataForm;
import ta.smestorageg.forms.LocalFileBrowser;
import ta.smestorageg.forms.LocalFileBrowserEx;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.GroupFoldersData;

/** Items that screens add to their options menu do what they say. */
public class OptionsMenuJobsTest extends ExplorerTestSupport {

	/** Builds and prepares the activity's options menu, as Android does, and taps the item. */
	static void menuItem(Activity a, int id) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// onPrepareOptionsMenu runs after onCreateOptionsMenu, as on Android, so an item that the
		// screen adds or enables only while preparing is there for findItem.
		a.onPrepareOptionsMenu(menu);
		// If neither callback added the id, findItem gives null, and that null is what reaches
		// onOptionsItemSelected.
		a.onOptionsItemSelected(menu.findItem(id));
	}

	@Test
	public void groupFolderHelpOpensTheHelpPage() throws Exception {
		login("u10grouphelp", "pw");
		// The freshly logged-in user has only this group, so index 0 of getGroupsList below refers
		// to it.
		ServerCalls.createNewGroup(mSettings, "Team", "");
		// as the groups screen opens a group's shared files
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupDataForm.class).putExtra("GENERIC_DATA_TAG",
				new GroupFoldersData(ServerCalls.getGroupsList(mSettings)[0].gr_id, "Team").toDataArray());
		GroupDataForm form = loaded(Robolectric.buildActivity(GroupDataForm.class, intent).setup().get());
		menuItem(form, 110);
		// The help page is expected as the data URI of the next activity the form starts.
		// getNextStartedActivity also removes that intent from the shadow's queue.
		assertEquals(form.getString(R.string.help_url), shadowOf(form).getNextStartedActivity().getDataString());
	}

	@Test
	public void copyDestinationBrowserCopiesTheSelectedFile() throws Exception {
		File ext = Environment.getExternalStorageDirectory(), dest = new File(ext, "dest");
		dest.mkdirs();
		// The file goes into the settings' base folder, so the browser has an a.txt row to
		// long-press.
		writeFile(new File(mSettings.getBaseFolder(), "a.txt"), "copied");
		// as the local files screen's "Copy here" opens it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalFileBrowserEx.class)
				.putExtra(LocalFileBrowser.COPY_TO_DIR_TAG, dest.getPath());
		LocalFileBrowserEx browser = Robolectric.buildActivity(LocalFileBrowserEx.class, intent).setup().get();
		// The long press selects the row, and item 7 is then tapped with that row selected.
		longPressRow(browser, "a.txt");
		menuItem(browser, 7);
		// The copy finishes asynchronously, so the test polls until the browser finishes before it
		// reads the result code and the copied file.
		waitFor(browser::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertEquals("copied", new String(Files.readAllBytes(new File(dest, "a.txt").toPath())));
	}
}
