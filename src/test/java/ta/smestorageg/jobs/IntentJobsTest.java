/*
 * Checks how the app answers intents from other apps. A send uploads a file into a chosen folder.
 * A send of the app's own private file is refused. A pick returns a downloaded file. A view opens
 * the note editor. Certain extras open given screens. fromOtherApp passes the intent through the
 * same chain a launch does: splash, then login, then the main screen. The splash and login screens
 * are kept in fields, so a result can later be handed back up that chain.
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
import android.os.Looper;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.forms.SplashForm;
import ta.smestorageg.notes.NotesEditor;
import ta.smestorageg.utils.NetworkTask;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/** What other apps ask of the app through intents (spec I). */
public class IntentJobsTest extends ExplorerTestSupport {
	/**
	 * Kept so that pickedFileGoesBackToTheOtherApp can return the result through the same screens
	 * that started the chain.
	 */
	SplashForm mSplash;
	LoginForm mLogin;

	/** Another app's intent reaches the launcher, which passes it on to the main screen. */
	MainActivity fromOtherApp(Intent intent) {
		mSplash = Robolectric.buildActivity(SplashForm.class, intent).setup().get();
		// Advances the main looper four seconds, letting timed work of the splash screen run
		// before the next started screen is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		mLogin = startNext(mSplash);
		return startNext(mLogin);
	}

	@Test
	public void sharedFileIsUploadedIntoTheChosenFolder() throws Exception {
		login("u10send", "pw");
		CloudFileInfo inbox = cloudFolder("0", "Inbox");
		// The bytes are registered for the content Uri as well as written to disk, because the
		// shadow resolver serves the registered stream for that Uri.
		writeFile(new File(Environment.getExternalStorageDirectory(), "shared.txt"), "from elsewhere");
		Uri shared = Uri.parse("content://ta.test.files/shared.txt");
		Robolectric.setupContentProvider(FilesProvider.class, "ta.test.files");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(shared,
				new ByteArrayInputStream("from elsewhere".getBytes()));
		MainActivity main = fromOtherApp(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, shared));
		CloudsFileExplorer root = loaded(startNext(main));
		CloudsFileExplorer dir = openFolder(root, "Inbox");
		// Starting the upload here needs the confirm dialog accepted and the network service run
		// by hand before the server holds the file.
		dir.findViewById(R.id.upload_here).performClick();
		confirmDialog();
		waitDone(startNextNetworkService());
		assertEquals("from elsewhere", cloudText(inbox.getID(), "shared.txt"));
	}

	@Test
	public void fileOfTheAppsOwnDataIsNotSent() throws Exception {
		login("u10sendown", "pw");
		File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "private.txt");
		writeFile(own, "keep");
		// An explicit intent straight to the explorer, carrying a file Uri inside the app's own
		// files folder.
		Intent send = new Intent(RuntimeEnvironment.getApplication(), CloudsFileExplorer.class)
				.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own));
		CloudsFileExplorer root = loaded(Robolectric.buildActivity(CloudsFileExplorer.class, send).setup().get());
		tapOptionsMenuItem(root, R.id.upload_here);
		// No confirm dialog is left showing and no upload service is started, so the file is never
		// sent.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void pickedFileGoesBackToTheOtherApp() throws Exception {
		login("u10pick", "pw");
		upload("0", "photo.txt", "picked");
		MainActivity main = fromOtherApp(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"));
		CloudsFileExplorer root = loaded(startNext(main));
		tapRow(root, "photo.txt");
		// The select button exists only after a file row has been tapped, so the test waits for
		// it.
		waitFor(() -> root.findViewById(R.id.select_file) != null);
		root.findViewById(R.id.select_file).performClick();
		waitFor(root::isFinishing);
		// The result climbs back one screen at a time: explorer to main, main to login, login to
		// splash. The splash screen's result is then read.
		handResultBack(main, root);
		handResultBack(mLogin, main);
		handResultBack(mSplash, mLogin);
		assertEquals(Activity.RESULT_OK, shadowOf(mSplash).getResultCode());
		// The returned Uri points to a local file holding the cloud file's text, so the file was
		// fetched.
		File got = new File(shadowOf(mSplash).getResultIntent().getData().getPath());
		assertEquals("picked", new String(Files.readAllBytes(got.toPath())));
	}

	@Test
	public void textFileOpensInTheNoteEditor() throws Exception {
		login("u10view", "pw");
		File note = new File(Environment.getExternalStorageDirectory(), "list.txt");
		writeFile(note, "eggs");
		MainActivity main = fromOtherApp(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(note), "text/plain"));
		NotesEditor editor = startNext(main);
		// Opened with ACTION_EDIT, and saving below writes back to the same external file.
		assertEquals(Intent.ACTION_EDIT, editor.getIntent().getAction());
		assertEquals("eggs", ((EditText) editor.findViewById(R.id.note_text)).getText().toString());
		((EditText) editor.findViewById(R.id.note_text)).setText("eggs, milk");
		tapQuickAction(editor, R.string.notes_save);
		assertEquals("eggs, milk", new String(Files.readAllBytes(note.toPath())));
	}

	@Test
	public void deepLinkExtrasOpenTheirScreens() {
		// Each name serves both as the extra key and as the suffix the started class name must end
		// with.
		for (String screen : new String[] { "NetActivtiesForm", "ServerControlActivity", "HttpSettingsForm",
				"SyncBrowserForm" }) {
			MainActivity main = Robolectric.buildActivity(MainActivity.class,
					new Intent().putExtra(screen, true)).setup().get();
			assertTrue(screen, shadowOf(main).getNextStartedActivity().getComponent().getClassName().endsWith(screen));
		}
		MainActivity sync = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra(MainActivity.FORCE_FULL_SYNC, true)).setup().get();
		// A forced full sync starts the network service with FULL_SYNC_TASK as its task type and
		// closes the main screen.
		assertEquals(NetworkTask.FULL_SYNC_TASK, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
				.getIntExtra(NetworkTask.TASK_TYPE_TAG, 0));
		assertTrue(sync.isFinishing());
		MainActivity add = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra(MainActivity.FORCE_ADD_PROVIDER, true)).setup().get();
		// A forced add-provider shows a dialog titled with ProviderNeeded.
		assertEquals(add.getString(R.string.ProviderNeeded), shadowOf(shownDialog()).getTitle());
	}
}
