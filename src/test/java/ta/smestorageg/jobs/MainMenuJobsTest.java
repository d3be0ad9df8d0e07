/*
 * Drives the logged-in main screen through Robolectric and checks where each menu row and quick
 * action leads. Almost every test starts from a fresh login from AppTestBase under its own user
 * name, taps a row or quick action, and then inspects the started activity or intent, the stored
 * settings or files on disk. The diagnostics test depends on its order of steps: the level saved
 * in one LogsForm must show up in a second one, and that log is then cleared, refilled by a server
 * call and sent as a zip attachment. One test builds MainActivity offline, without a login, to
 * follow a receiver through the activity's lifecycle.
 */
package ta.smestorageg.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Spinner;

import java.io.File;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ta.smestorageg.AppTestBase;
import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.HelpForm;
import ta.smestorageg.forms.LocalFileBrowser;
import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.forms.LogsForm;
import ta.smestorageg.forms.SettingsForm;
import ta.smestorageg.utils.ServerCalls;

/** Jobs A10-A12, P01 and P12-P14: the main menu and what its quick actions open. */
public class MainMenuJobsTest extends AppTestBase {

	@Test
	public void mainMenuOpensTheChosenArea() {
		MainActivity main = login("u9m", "pw");
		// Right after login the menu holds exactly these five rows, in this order, matched by
		// their localized titles; the extra rows checked in the next test are not among them.
		assertEquals(Arrays.asList(main.getString(R.string.cloud_files), main.getString(R.string.local_files),
				main.getString(R.string.sync), main.getString(R.string.notes), main.getString(R.string.providers)),
				rowTitles(main));
		// Rows are tapped by position, so index 0 and 1 rely on the order asserted just above.
		tapRow(main, 0);
		assertStarted(CloudsFileExplorer.class, main);
		tapRow(main, 1);
		assertStarted(LocalFileBrowser.class, main);
	}

	@Test
	public void switchesBetweenSimpleAndAdvancedMode() {
		MainActivity main = login("u9n", "pw");
		// The advanced action must both clear the simple-mode flag in the settings and rebuild the
		// menu with the extra rows.
		tapQuickAction(main, R.string.AdvancedMode);
		assertFalse(mSettings.isSimpleModeOn());
		// containsAll checks only that these rows are present, not where they sit in the list.
		assertTrue(rowTitles(main).containsAll(Arrays.asList(main.getString(R.string.groups),
				main.getString(R.string.favourite), main.getString(R.string.bg_tasks), main.getString(R.string.clipboard))));
		tapQuickAction(main, R.string.SimpleMode);
		assertTrue(mSettings.isSimpleModeOn());
		// The groups row going away is enough to show that the menu was rebuilt for simple mode.
		assertFalse(rowTitles(main).contains(main.getString(R.string.groups)));
	}

	@Test
	public void logOutForgetsTheUser() {
		MainActivity main = login("u9o", "pw");
		tapQuickAction(main, R.string.LogOut);
		// Logging out must finish the main screen and clear the token, the user name and
		// LoginForm's static last user, in that one step.
		assertTrue(main.isFinishing());
		assertNull(mSettings.getAuthToken());
		assertNull(mSettings.getUserName());
		assertNull(LoginForm.mLastUser);
		LoginForm form = startNext(main);
		// With all three cleared, the login form that opens next has nothing to log in with and
		// must wait for the user.
		assertNull(shadowOf(form).peekNextStartedActivity()); // no auto-login
	}

	@Test
	public void settingsOpenForAFreeAccount() {
		MainActivity main = login("u9p", "pw");
		tapQuickAction(main, R.string.Settings);
		// mIsFreeAccount is a static field on MainActivity, so it holds whatever the last login in
		// this process set.
		assertStarted(SettingsForm.class, main);
		assertTrue(MainActivity.mIsFreeAccount); // the stand-in is files.example
	}

	@Test
	public void diagnosticsSetLevelClearAndSendTheLog() throws Exception {
		MainActivity main = login("u9q", "pw");
		tapQuickAction(main, R.string.Diagnostics);
		LogsForm logs = startNext(main);
		((Spinner) logs.findViewById(R.id.logLevelSP)).setSelection(5);
		// The save button stores the chosen spinner position as the log level and closes the form.
		logs.findViewById(R.id.saveBtn).performClick();
		assertTrue(logs.isFinishing());
		tapQuickAction(main, R.string.Diagnostics);
		LogsForm again = startNext(main);
		// A new LogsForm reads the level back, which shows that it was stored and not only kept by
		// the first form.
		assertEquals(5, ((Spinner) again.findViewById(R.id.logLevelSP)).getSelectedItemPosition());
		again.findViewById(R.id.clearLogs).performClick();
		assertEquals(again.getString(R.string.Logscleared), ShadowToast.getTextOfLatestToast());
		// Clearing deletes sme_log.txt from the app's files directory and confirms this with a
		// toast.
		assertFalse(new File(again.getFilesDir(), "sme_log.txt").exists());
		ServerCalls.getAllProviders(mSettings); // level 5 logs every server call
		again.findViewById(R.id.sendBtn).performClick();
		// Sending runs in the background, so the test polls until the form finishes before it
		// reads the started intent.
		waitFor(again::isFinishing);
		Intent mail = shadowOf(again).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The attachment is a zip holding sme_log.txt; it must contain the logged getProviders
		// call but never the current auth token.
		try (ZipFile zip = new ZipFile(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())) {
			String log = new String(zip.getInputStream(zip.getEntry("sme_log.txt")).readAllBytes());
			assertTrue(log.contains("function=getProviders"));
			assertFalse(log.contains(mSettings.getAuthToken()));
		}
	}

	@Test
	public void closedMainScreenStopsListeningForTheScreen() {
		Intent screenOff = new Intent(Intent.ACTION_SCREEN_OFF);
		// The offline extra lets MainActivity start without a login.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra(LoginForm.TAG_IS_OFFLINE, true)).setup();
		// Exactly one receiver for screen-off is registered while the screen is up.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(screenOff).size());
		c.get().onBackPressed();
		// Only after back and a full pause, stop and destroy must the receiver be gone from the
		// application's list.
		c.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(screenOff).isEmpty());
	}

	@Test
	public void helpOpensTheWebPage() {
		MainActivity main = login("u9r", "pw");
		tapQuickAction(main, R.string.Help);
		// Help starts an outside VIEW intent for help_url, not a screen of the app.
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(main.getString(R.string.help_url), web.getDataString());
	}

	@Test
	public void aboutShowsThePage() {
		MainActivity main = login("u9s", "pw");
		tapQuickAction(main, R.string.About);
		HelpForm about = startNext(main);
		WebView page = (WebView) about.findViewById(R.id.help_contents);
		// About opens HelpForm, whose WebView loads the about page bundled in the app's assets.
		assertEquals("file:///android_asset/html/about.html", shadowOf(page).getLastLoadedUrl());
	}
}
