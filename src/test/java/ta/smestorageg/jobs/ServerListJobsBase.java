package ta.smestorageg.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ta.smestorageg.AppTestBase;
import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.LoginTokenData;

/**
 * Shared steps of the tests of the screens that list server data (groups, shares, favourites,
 * the clipboard, background tasks): a user in advanced mode, the main-menu tap, row and popup
 * taps, dialog fields, and files made on the server stand-in.
 */
public abstract class ServerListJobsBase extends AppTestBase {

	/** As on a phone: a list has no selected row until one is tapped. */
	@Before
	public void touchMode() {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
	}

	/** Logs in with advanced mode on, so the main menu offers every list. */
	protected MainActivity advanced(String user) {
		mSettings.setSimpleMode(false);
		return login(user, "pw");
	}

	/** Taps the main-menu item with this icon and starts the screen it opens. */
	protected static <T extends Activity> T open(MainActivity main, int icon) {
		ListView l = list(main);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (((ListItem) l.getAdapter().getItem(i)).mIconID == icon)
				shadowOf(l).performItemClick(i);
		return startNext(main);
	}

	protected static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listView);
	}

	/** Waits until the screen's list shows the text. */
	protected static ListView shows(Activity a, String text) {
		ListView l = list(a);
		waitFor(() -> l.getAdapter() != null && texts(l).contains(text));
		return l;
	}

	/** Waits until the screen's list shows the text, then taps (or long-presses) that row. */
	protected static void tap(Activity a, String text, boolean longPress) {
		ListView l = shows(a, text);
		for (int i = 0; i < l.getChildCount(); i++) {
			View row = l.getChildAt(i);
			if (texts(row).contains(text)) {
				int pos = l.getFirstVisiblePosition() + i;
				if (longPress)
					l.getOnItemLongClickListener().onItemLongClick(l, row, pos, pos);
				else
					l.performItemClick(row, pos, pos);
				return;
			}
		}
	}

	static LinearLayout popupRows() {
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return (LinearLayout) ((ScrollView) pw.getContentView()).getChildAt(0);
	}

	/** The titles of the latest quick-action popup. */
	protected static List<String> popupItems() {
		return texts(popupRows());
	}

	/** Taps the row of the latest quick-action popup that has this title. */
	protected static void popup(int title) {
		String want = RuntimeEnvironment.getApplication().getString(title);
		LinearLayout rows = popupRows();
		for (int i = 0; i < rows.getChildCount(); i++)
			if (texts(rows.getChildAt(i)).contains(want)) {
				rows.getChildAt(i).performClick();
				return;
			}
		fail(want + " not in " + texts(rows));
	}

	/** Opens the screen's action-bar quick action and taps its item. */
	protected static void quickAction(Activity a, int title) {
		shadowOf(a).clickMenuItem(R.id.quick_action);
		popup(title);
	}

	/** Picks the item of the latest list dialog. */
	protected static void choose(String item) {
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		d.clickOnItem(Arrays.asList(d.getItems()).indexOf(item));
	}

	/** Fills the latest dialog's fields (id, text, id, text, ...) and presses its OK button. */
	protected static void fillAndOk(Object... fields) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < fields.length; i += 2)
			((EditText) d.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The screen that the finished one started to show the list again. */
	protected static <T extends Activity> T reopened(Activity a) {
		waitFor(() -> a.isFinishing() && shadowOf(a).peekNextStartedActivity() != null);
		return startNext(a);
	}

	protected CloudFileInfo upload(String folder, String name, String text) throws Exception {
		byte[] b = text.getBytes();
		return ServerCalls.doSimpleUpload(mSettings, folder, new ByteArrayInputStream(b), name,
				"text/plain", b.length, "", "");
	}

	protected String folder(String parent, String name) throws Exception {
		ServerCalls.createNewFolder(mSettings, parent, name, "");
		return ServerCalls.getFileIdByName(mSettings, name, parent);
	}

	protected static List<String> names(CloudFileInfo[] files) {
		List<String> res = new ArrayList<>();
		for (CloudFileInfo f : files)
			res.add(f.getFileName());
		return res;
	}

	/** Runs the download service that the screen started and waits for the file it saves. */
	protected void assertDownloaded(Activity a, String name, String text) throws Exception {
		Intent svc = shadowOf(a).getNextStartedService();
		Robolectric.buildService(NetworkService.class, svc).create().startCommand(0, 1);
		File f = new File(mSettings.getBaseFolder(), name);
		waitFor(() -> f.length() == text.length());
		assertEquals(text, new String(Files.readAllBytes(f.toPath())));
	}

	/** A user of the server stand-in other than the logged-in one, made on first use. */
	protected static String other(String user) {
		if (sUsers.add(user))
			sServer.addUser(user, "pw");
		return user;
	}

	interface Step {
		void run() throws Exception;
	}

	/** Runs the server calls of the step as another user, then takes the first token back. */
	protected void as(String user, Step step) throws Exception {
		String token = mSettings.getAuthToken(), code = mSettings.getAutoLoginCode();
		LoginTokenData t = ServerCalls.getToken(mSettings, other(user), "pw");
		mSettings.setAuthToken(t.getToken(), t.getAutoLoginCode());
		try {
			step.run();
		} finally {
			mSettings.setAuthToken(token, code);
		}
	}
}
