package ta.smestorageg;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.utils.ServerCalls;

/** The app logs in to the server stand-in and sees in its explorer what it made there. */
public class ServerStandInTest extends AppTestBase {

	@Test
	public void logsInAndSeesWhatItMade() throws Exception {
		MainActivity main = login("ann", "secret");
		ServerCalls.createNewFolder(mSettings, "0", "Reports", "");
		File note = new File(main.getFilesDir(), "plan.txt");
		Files.write(note.toPath(), "plan".getBytes());
		assertNotNull(ServerCalls.doSimpleUpload(mSettings, "0", note.getPath(), "plan.txt", "", ""));
		tapRow((ListView) main.findViewById(R.id.listView), main.getString(R.string.cloud_files));
		CloudsFileExplorer explorer = startNext(main);
		ListView list = (ListView) explorer.findViewById(R.id.listView);
		waitFor(() -> list.getAdapter() != null && texts(list).contains("Reports")
				&& texts(list).contains("plan.txt"));
	}

	@Test
	public void wrongPasswordShowsLoginError() {
		sServer.addUser("bob", "right");
		LoginForm form = Robolectric.buildActivity(LoginForm.class).setup().get();
		((EditText) form.findViewById(R.id.userName)).setText("bob");
		((EditText) form.findViewById(R.id.userPass)).setText("wrong");
		form.findViewById(R.id.loginBtn).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
		assertTrue(shadowOf(form).peekNextStartedActivity() == null);
	}
}
