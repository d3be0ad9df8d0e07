package ta.smestorageg.jobs;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import ta.smestorageg.AppTestBase;
import ta.smestorageg.R;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/**
 * What a user does on the list screens of the local files, notes and search jobs: tap or long
 * press a row by its text, pick a quick-action row by its title, answer a dialog, hand a finished
 * screen's result back to the screen that opened it.
 */
abstract class FilesJobsBase extends AppTestBase {

	/** A finger works the screens, so lists select nothing until a row is touched. */
	@Before
	public void useTouch() {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
	}

	@After
	public void stopTouch() {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
	}

	static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	/** Puts a file with the text into the cloud folder, as another device would. */
	void upload(Activity a, String folderId, String name, String text) throws Exception {
		File f = write(new File(a.getCacheDir(), name), text);
		ServerCalls.doSimpleUpload(mSettings, folderId, f.getPath(), name, null, null);
	}

	/** The names in the cloud folder, as the server lists them to the explorer now. */
	List<String> cloudNames(String folderId) {
		List<String> res = new ArrayList<>();
		try {
			for (CloudFileInfo f : ServerCalls.getCloudDir(mSettings, folderId, false, false, true).mCloudFiles)
				res.add(f.getFileName());
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		return res;
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listView);
	}

	/** The position of the row that shows the text. */
	static int row(Activity a, String text) {
		int pos = names(a).indexOf(text);
		assertTrue(text + " is not listed", pos >= 0);
		return pos;
	}

	/** The texts of the list's rows, in their order. */
	static List<String> names(Activity a) {
		List<String> res = new ArrayList<>();
		for (int i = 0; list(a).getAdapter() != null && i < list(a).getAdapter().getCount(); i++)
			res.add(String.valueOf(((ListItem) list(a).getAdapter().getItem(i)).mTxt));
		return res;
	}

	static boolean shows(Activity a, String text) {
		return names(a).contains(text);
	}

	static String title(Activity a) {
		return texts(a.findViewById(R.id.page_title)).get(0);
	}

	static void tap(Activity a, String text) {
		ListView list = list(a);
		int pos = row(a, text);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		idle();
	}

	/** A finger held on the row past the long-press time, then lifted, as the list sees it. */
	static void longPress(Activity a, String text) {
		ListView list = list(a);
		int pos = row(a, text);
		list.setSelection(pos);
		idle();
		View child = list.getChildAt(pos - list.getFirstVisiblePosition());
		float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** The action-bar button of the quick actions, then the row with the title. */
	static void quickAction(Activity a, int title) {
		a.onOptionsItemSelected(new RoboMenuItem(R.id.quick_action));
		popupRow(a.getString(title));
	}

	static void popupRow(String title) {
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("no menu is shown", pw != null && pw.isShowing());
		LinearLayout rows = (LinearLayout) ((ScrollView) pw.getContentView()).getChildAt(0);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (texts(rows.getChildAt(i)).contains(title)) {
				rows.getChildAt(i).performClick();
				idle();
				return;
			}
		fail(title + " is not offered in " + texts(rows));
	}

	static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue("no dialog is shown", d instanceof AlertDialog && d.isShowing());
		return (AlertDialog) d;
	}

	/** Types the text into the latest dialog's field and taps its OK button. */
	static void answer(int field, String text) {
		((EditText) dialog().findViewById(field)).setText(text);
		ok();
	}

	static void ok() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void chooseItem(int item) {
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	/** Hands the result of the finished screen back to the one that opened it. */
	static void returnResult(Activity opener, Activity done) {
		assertTrue(done.isFinishing());
		shadowOf(opener).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
				shadowOf(done).getResultIntent());
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
