package ta.smestorageg.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ta.smestorageg.AppTestBase;
import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/** What the explorer's job tests share: server content, the explorer's list, its menus and dialogs. */
abstract class ExplorerTestSupport extends AppTestBase {

	CloudFileInfo put(String dir, String name, String text) throws Exception {
		return put(dir, name, text.getBytes(), null);
	}

	/** Uploads a file through the app's own upload call, encrypted when a password is given. */
	CloudFileInfo put(String dir, String name, byte[] data, String password) throws Exception {
		return ServerCalls.doSimpleUpload(mSettings, dir, new ByteArrayInputStream(data), name, "text/plain",
				data.length, password, null);
	}

	String content(CloudFileInfo f) throws Exception {
		return FileUtils.readStreamString(ServerCalls.getFileBytes(mSettings, f.getID(), null));
	}

	CloudFileInfo folder(String dir, String name) throws Exception {
		ServerCalls.createNewFolder(mSettings, dir, name, "");
		return onServer(dir, name);
	}

	/** The item of the folder as the server lists it now (no cache), or null. */
	CloudFileInfo onServer(String dir, String name) throws Exception {
		String url = ServerCalls.makeReqBuffer(mSettings, "getFilesList", dir).toString();
		for (CloudFileInfo f : XmlPullParsing.getCloudDir(mSettings, url, dir, false).mCloudFiles)
			if (f.getFileName().equals(name))
				return f;
		return null;
	}

	/** Waits until the server shows what the check looks for. */
	static void waitForServer(Callable<Boolean> check) {
		waitFor(() -> {
			try {
				return check.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Taps "Cloud files" on the main screen and waits for the root listing. */
	CloudsFileExplorer explorer(MainActivity main) {
		tapRow(list(main), main.getString(R.string.cloud_files));
		return loaded(startNext(main));
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listView);
	}

	static <T extends Activity> T loaded(T a) {
		waitFor(() -> list(a).getAdapter() != null && !busy());
		return a;
	}

	static boolean busy() {
		return ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing();
	}

	/** Runs the action and waits until the list has been loaded again. */
	static void reloads(Activity a, Runnable action) {
		ListAdapter before = list(a).getAdapter();
		action.run();
		waitFor(() -> list(a).getAdapter() != before && !busy());
	}

	/** The texts of all rows of the activity's list, as its adapter draws them. */
	static List<String> shown(Activity a) {
		List<String> res = new ArrayList<>();
		for (int i = 0; i < list(a).getAdapter().getCount(); i++)
			res.addAll(texts(list(a).getAdapter().getView(i, null, list(a))));
		return res;
	}

	/** The row showing the text, as laid out on the screen where it is. */
	static int row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (texts(list.getAdapter().getView(i, null, list)).contains(text))
				return i;
		throw new AssertionError("no row " + text + " in " + texts(list));
	}

	static View rowView(ListView list, int pos) {
		View v = list.getChildAt(pos - list.getFirstVisiblePosition());
		return v != null ? v : list.getAdapter().getView(pos, null, list);
	}

	static void longPress(Activity a, String text) {
		ListView l = list(a);
		int pos = row(l, text);
		l.getOnItemLongClickListener().onItemLongClick(l, rowView(l, pos), pos, pos);
	}

	/** Opens the activity's quick-action menu from the action bar and taps the item. */
	static void qa(Activity a, int title) {
		shadowOf(a).clickMenuItem(R.id.quick_action);
		pick(a, title);
	}

	static List<String> popup() {
		LinearLayout rows = (LinearLayout) ((ScrollView) shadowOf(RuntimeEnvironment.getApplication())
				.getLatestPopupWindow().getContentView()).getChildAt(0);
		List<String> res = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++)
			res.add(texts(rows.getChildAt(i)).get(0));
		return res;
	}

	/** Taps the item with this title in the popup menu shown last. */
	static void pick(Activity a, int title) {
		int pos = popup().indexOf(a.getString(title));
		if (pos < 0)
			throw new AssertionError("no item " + a.getString(title) + " in " + popup());
		LinearLayout rows = (LinearLayout) ((ScrollView) shadowOf(RuntimeEnvironment.getApplication())
				.getLatestPopupWindow().getContentView()).getChildAt(0);
		rows.getChildAt(pos).performClick();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types into the field of the dialog shown last and presses its OK button. */
	static void ok(Object... fieldsAndTexts) {
		for (int i = 0; i < fieldsAndTexts.length; i += 2)
			((EditText) dialog().findViewById((Integer) fieldsAndTexts[i])).setText((String) fieldsAndTexts[i + 1]);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the network service that the app started last, as Android would. */
	static NetworkService runService() {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		return Robolectric.buildService(NetworkService.class, i).create().startCommand(0, 1).get();
	}

	/** Waits until the service's tasks have ended, well or with an error. */
	static void waitDone(NetworkService service) {
		waitFor(() -> service.getCurrentTasks().values().stream().allMatch(t -> t.getLastError() != null));
	}

	/** Hands the finished child's result to the activity that started it, as Android would. */
	static void back(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	/** Opens the folder shown in the explorer's list and waits for its listing. */
	static CloudsFileExplorer open(CloudsFileExplorer explorer, String folder) {
		tapRow(list(explorer), folder);
		return loaded(startNext(explorer));
	}

	static String title(Activity a) {
		return texts(a.findViewById(R.id.page_title)).get(0);
	}

	/**
	 * Stands in for another app's content provider (a gallery, a file manager): a URI names a file
	 * of the external storage by its last segment. (Its bytes are registered with the resolver:
	 * Robolectric's file descriptors do not close under Java 17.)
	 */
	public static class FilesProvider extends ContentProvider {
		static File file(Uri uri) {
			return new File(Environment.getExternalStorageDirectory(), uri.getLastPathSegment());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < row.length; i++)
				row[i] = projection[i].equals(OpenableColumns.SIZE) ? (Object) file(uri).length()
						: projection[i].equals(OpenableColumns.DISPLAY_NAME) ? file(uri).getName() : file(uri).getPath();
			c.addRow(row);
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
