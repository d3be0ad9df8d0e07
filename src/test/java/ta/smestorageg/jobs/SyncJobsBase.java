package ta.smestorageg.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ta.smestorageg.AppTestBase;
import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.syncsex.SyncBrowserForm;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.NetworkTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/**
 * Shared steps of the sync, network-service and sharing tests: quick-action menus, sync pairs of
 * local and cloud folders, and looks at the server's files.
 */
public abstract class SyncJobsBase extends AppTestBase {

	/** The local folder and the id of its cloud folder that pair paired last. */
	File mDir;
	String mRemote;

	/**
	 * Pairs a new local folder holding the files (name, text, ...) with a new cloud folder of the
	 * same name, as the sync list records a pair.
	 */
	void pair(String name, String... files) throws Exception {
		mDir = local(name, files);
		mRemote = ServerCalls.getSyncFolderID(mSettings, name, "0");
		SyncManager.addFolderForSync(mSettings.getBaseFolderPath(), mDir.getPath(), mRemote);
	}

	/** Logs in as a user of its own, pairs "Docs" holding the files and opens the sync list. */
	SyncBrowserForm pairAndOpen(String user, String... files) throws Exception {
		MainActivity main = login(user, "pw");
		pair("Docs", files);
		return openSyncs(main);
	}

	static SyncBrowserForm openSyncs(MainActivity main) {
		tapRow(list(main), main.getString(R.string.sync));
		return startNext(main);
	}

	static File local(String name, String... files) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), name);
		dir.mkdirs();
		for (int i = 0; i < files.length; i += 2)
			Files.write(new File(dir, files[i]).toPath(), files[i + 1].getBytes());
		return dir;
	}

	static String read(File file) throws Exception {
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : null;
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listView);
	}

	/** Long-presses the list row at the position, as a user would. */
	static void longPress(ListView list, int pos) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos), pos, pos);
	}

	/** Opens the screen's action-bar quick actions and taps the item with the title. */
	static void menu(Activity a, int title) {
		shadowOf(a).clickMenuItem(R.id.quick_action);
		pick(a.getString(title));
	}

	/** Taps the item with the title in the quick-action popup shown last. */
	static void pick(String title) {
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		LinearLayout rows = (LinearLayout) ((ScrollView) pw.getContentView()).getChildAt(0);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (texts(rows.getChildAt(i)).contains(title)) {
				rows.getChildAt(i).performClick();
				return;
			}
		throw new AssertionError("no item " + title + " in " + texts(rows));
	}

	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent taskIntent(NetworkTask task) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NetworkService.class);
		NetworkTask.toIntentData(intent, task);
		return intent;
	}

	/** Runs the network service on the task intent until it stops itself. */
	static NetworkService runService(Intent task) {
		NetworkService service = Robolectric.buildService(NetworkService.class, task).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		return service;
	}

	void upload(String folder, String name, String text) throws Exception {
		File tmp = File.createTempFile("upload", name);
		Files.write(tmp.toPath(), text.getBytes());
		ServerCalls.doSimpleUpload(mSettings, folder, tmp.getPath(), name, "", "");
	}

	List<CloudFileInfo> cloud(String folder) throws Exception {
		return Arrays.asList(ServerCalls.getCloudDir(mSettings, folder, false, true, true).mCloudFiles);
	}

	/** The text of the cloud file in the folder, null if there is none. */
	String cloudText(String folder, String name) throws Exception {
		for (CloudFileInfo f : cloud(folder))
			if (f.getFileName().equals(name))
				return new String(ServerCalls.getFileBytes(mSettings, f.getID(), null).readAllBytes());
		return null;
	}
}
