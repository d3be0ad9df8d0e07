package ta.smestorageg;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.utils.ServerCalls;

/** The app logs in to the server stand-in and sees in its explorer what it made there. */
public class ServerStandInTest extends AppTestBase {

	@Test
	public void logsInAndSeesWhatItMade() throws Exception {
		MainActivity main = login("ann", "secret");
		// Parent id "0" is the root, so Reports and plan.txt both land in the folder the explorer
		// opens on.
		ServerCalls.createNewFolder(mSettings, "0", "Reports", "");
		File note = new File(main.getFilesDir(), "plan.txt");
		writeFile(note, "plan");
		assertNotNull(ServerCalls.doSimpleUpload(mSettings, "0", note.getPath(), "plan.txt", "", ""));
		CloudsFileExplorer explorer = openFromMainMenu(main, R.string.cloud_files);
		ListView list = listView(explorer);
		// The list is filled in the background, so the check is polled until the adapter exists
		// and both names appear in it.
		waitFor(() -> list.getAdapter() != null && texts(list).contains("Reports")
				&& texts(list).contains("plan.txt"));
	}

	@Test
	public void wrongPasswordShowsLoginError() {
		addServerUser("bob", "right");
		LoginForm form = loginScreen("bob", "wrong");
		form.findViewById(R.id.loginBtn).performClick();
		// Progress dialogs are left out, so a dialog shown while the login is still running does
		// not pass for the error.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
		assertTrue(shadowOf(form).peekNextStartedActivity() == null);
	}
}
