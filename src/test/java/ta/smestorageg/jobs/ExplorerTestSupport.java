/*
 * Holds what the explorer job tests share: opening the explorer and its folders and waiting for
 * their listings, awaiting a reload by watching the list's adapter, reading the rows' texts, and
 * waiting on a network service's tasks. FilesProvider acts as another app's content provider so
 * that uploads from a content URI can be tried on files in external storage.
 */
package ta.smestorageg.jobs;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.widget.ListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import ta.smestorageg.AppTestBase;
import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.utils.NetworkService;

/** What the explorer's job tests share: the explorer's list as it loads, and files another app offers. */
abstract class ExplorerTestSupport extends AppTestBase {

	/** Taps "Cloud files" on the main screen and waits for the root listing. */
	static CloudsFileExplorer explorer(MainActivity main) {
		// loaded waits for the listing, so callers can read rows right away.
		return loaded(openFromMainMenu(main, R.string.cloud_files));
	}

	/** Opens the folder shown in the explorer's list and waits for its listing. */
	static CloudsFileExplorer openFolder(CloudsFileExplorer explorer, String folder) {
		tapRow(explorer, folder);
		// Tapping a folder queues a child explorer; startNext builds it and loaded waits for its
		// own listing.
		return loaded(startNext(explorer));
	}

	/** Runs the action and waits until the list has been loaded again. */
	static void reloads(Activity a, Runnable action) {
		// A reload installs a new adapter, so the old adapter is kept here and compared by
		// identity.
		ListAdapter before = listView(a).getAdapter();
		action.run();
		// The wait ends only once the adapter has changed and nothing is busy; an action that
		// never replaces the adapter keeps this waiting.
		waitFor(() -> listView(a).getAdapter() != before && !busy());
	}

	/** The texts of all rows of the activity's list, as its adapter draws them. */
	static List<String> shown(Activity a) {
		List<String> res = new ArrayList<>();
		// Every row adds all of its texts in order, so a name and size per row give a flat list
		// such as "b.txt", "5 B", "a.txt", "12 B".
		for (int i = 0; i < listView(a).getAdapter().getCount(); i++)
			res.addAll(rowTexts(a, i));
		return res;
	}

	/** Waits until the service's tasks have ended, well or with an error. */
	static void waitDone(NetworkService service) {
		// A task counts as ended once getLastError is not null; with no tasks in the map, allMatch
		// is true and the wait ends at once.
		waitFor(() -> service.getCurrentTasks().values().stream().allMatch(t -> t.getLastError() != null));
	}

	/**
	 * Stands in for another app's content provider (a gallery, a file manager): a URI names a file
	 * of the external storage by its last segment. (Its bytes are registered with the resolver:
	 * Robolectric's file descriptors do not close under Java 17.)
	 */
	public static class FilesProvider extends ContentProvider {
		static File file(Uri uri) {
			// Only the URI's last segment is used: a URI ending in photo.jpg maps to photo.jpg at
			// the root of external storage.
			return new File(Environment.getExternalStorageDirectory(), uri.getLastPathSegment());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Answers with one row whose columns follow the projection: SIZE gives the file's
			// length, DISPLAY_NAME its name, and any other column its path.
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
			// The remaining overrides do nothing: the provider is only ever read through query.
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
