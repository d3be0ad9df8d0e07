package ta.smestorageg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.CloudServer;
import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.NetworkTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/**
 * Shared set-up of the app's tests: one server stand-in for the whole run, reached as
 * files.example (the JVM's hosts file maps it to the loopback), and the app's server address
 * pointed at it. Below it, the steps that the tests share: what a user does on the screens (tap or
 * long-press a row by its text, pick a quick-action row by its title, answer a dialog, hand a
 * finished screen's result back), and the content that tests put on the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static CloudServer sServer;
	protected static final Set<String> sUsers = new HashSet<>();
	protected SettingsStore mSettings;
	/** The local folder and the id of its cloud folder that pairForSync paired last. */
	protected File mSyncDir;
	protected String mSyncRemote;

	@Before
	public void pointAppAtServer() throws Exception {
		if (sServer == null) {
			sServer = new CloudServer(0);
			sServer.start();
		}
		mSettings = new SettingsStore(RuntimeEnvironment.getApplication());
		mSettings.setSrvAdr(serverAddress());
	}

	/** The app's statics that a login or the main screen sets, as a new process has them. */
	@Before
	@After
	public void resetAppStatics() {
		LoginForm.mLastUser = LoginForm.mLastPass = null;
		BaseActivity.wasScreenOn = true;
		MainActivity.mIsFreeAccount = false;
	}

	/** A finger works the screens, as on a phone: a list has no selected row until one is tapped. */
	@Before
	public void useTouchMode() {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
	}

	@After
	public void leaveTouchMode() {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
	}

	protected static String serverAddress() {
		return "http://files.example:" + sServer.getPort() + "/";
	}

	/** Makes the user on the server stand-in on first use; returns the user. */
	protected static String addServerUser(String user, String pass) {
		if (sUsers.add(user))
			sServer.addUser(user, pass);
		return user;
	}

	/** The login screen with the user and the password typed in. */
	protected static LoginForm loginScreen(String user, String pass) {
		LoginForm form = Robolectric.buildActivity(LoginForm.class).setup().get();
		((EditText) form.findViewById(R.id.userName)).setText(user);
		((EditText) form.findViewById(R.id.userPass)).setText(pass);
		return form;
	}

	/**
	 * Logs in through the login screen as a user of the server stand-in (made on first use) and
	 * returns the main screen that it opens.
	 */
	protected MainActivity login(String user, String pass) {
		addServerUser(user, pass);
		LoginForm form = loginScreen(user, pass);
		form.findViewById(R.id.loginBtn).performClick();
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		return startNext(form);
	}

	/** Logs in with advanced mode on, so the main menu offers every list. */
	protected MainActivity loginAdvanced(String user) {
		mSettings.setSimpleMode(false);
		return login(user, "pw");
	}

	/** The main screen of the offline mode, as the login screen's "Offline" opens it. */
	protected static MainActivity offlineMain() {
		return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra(LoginForm.TAG_IS_OFFLINE, true))
				.setup().get();
	}

	/** Taps the main-menu row with this title and starts the screen it opens. */
	protected static <T extends Activity> T openFromMainMenu(MainActivity main, int title) {
		tapRow(main, main.getString(title));
		return startNext(main);
	}

	// ---------------------------------------------------------------- the looper and the screens

	protected static void idleMainLooper() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper and waits for the app's worker threads until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the server shows what the check looks for. */
	protected static void waitForServer(Callable<Boolean> check) {
		waitFor(() -> {
			try {
				return check.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Starts the activity of the intent that the given one started last, as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T startNext(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		try {
			Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
			return Robolectric.buildActivity(cls, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The class that the activity started last, taken off its list of started intents. */
	protected static String nextStarted(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	protected static void assertStarted(Class<?> expected, Activity from) {
		assertEquals(expected.getName(), nextStarted(from));
	}

	/** The screen that the finished one started to show its list again, once that list is loaded. */
	protected static <T extends Activity> T reopened(Activity a) {
		waitFor(() -> a.isFinishing() && shadowOf(a).peekNextStartedActivity() != null);
		return loaded(startNext(a));
	}

	/** Waits until the screen's list has been loaded and no wait dialog is shown. */
	protected static <T extends Activity> T loaded(T a) {
		waitFor(() -> listView(a).getAdapter() != null && !busy());
		return a;
	}

	protected static boolean busy() {
		return ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing();
	}

	/** Hands the result of the finished screen back to the one that opened it, as Android would. */
	protected static void handResultBack(Activity opener, Activity finished) {
		assertTrue(finished.isFinishing());
		shadowOf(opener).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		idleMainLooper();
	}

	/** The texts of the shown TextViews (buttons and fields included) under the view. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE)
			return out;
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			out.add(tv.getText().length() > 0 ? tv.getText().toString() : "[field]");
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}

	protected static String pageTitle(Activity a) {
		return texts(a.findViewById(R.id.page_title)).get(0);
	}

	// ---------------------------------------------------------------- the screen's list

	protected static ListView listView(Activity a) {
		return (ListView) a.findViewById(R.id.listView);
	}

	/** The titles of the rows of the screen's list, in their order (none while it has no adapter). */
	protected static List<String> rowTitles(Activity a) {
		ListView list = listView(a);
		List<String> out = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			out.add(String.valueOf(((ListItem) list.getAdapter().getItem(i)).mTxt));
		return out;
	}

	/** Whether the screen's list has a row that shows the text. */
	protected static boolean showsRow(Activity a, String text) {
		return rowPosition(listView(a), text) >= 0;
	}

	/** The texts of the list row at the position, as the adapter draws it now. */
	protected static List<String> rowTexts(Activity a, int position) {
		ListView list = listView(a);
		return texts(list.getAdapter().getView(position, null, list));
	}

	/** The position of the first row that shows the text, -1 if none does. */
	protected static int rowPosition(ListView list, String text) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if (texts(list.getAdapter().getView(i, null, list)).contains(text))
				return i;
		return -1;
	}

	/** The row at the position as laid out on the screen, or as the adapter draws it if it is not. */
	protected static View rowView(ListView list, int position) {
		View v = list.getChildAt(position - list.getFirstVisiblePosition());
		return v != null ? v : list.getAdapter().getView(position, null, list);
	}

	/** Waits until the screen's list has a row that shows the text; returns the list. */
	protected static ListView waitForRow(Activity a, String text) {
		waitFor(() -> showsRow(a, text));
		return listView(a);
	}

	/** Taps the list row at the position, as a user would. */
	protected static void tapRow(Activity a, int position) {
		ListView list = listView(a);
		list.performItemClick(rowView(list, position), position, list.getItemIdAtPosition(position));
		idleMainLooper();
	}

	/** Waits until the screen's list shows the text, then taps that row. */
	protected static void tapRow(Activity a, String text) {
		tapRow(a, rowPosition(waitForRow(a, text), text));
	}

	/** Long-presses the list row at the position: the list's long-click listener gets the row. */
	protected static void longPressRow(Activity a, int position) {
		ListView list = listView(a);
		list.getOnItemLongClickListener().onItemLongClick(list, rowView(list, position), position,
				list.getItemIdAtPosition(position));
		idleMainLooper();
	}

	/** Waits until the screen's list shows the text, then long-presses that row. */
	protected static void longPressRow(Activity a, String text) {
		longPressRow(a, rowPosition(waitForRow(a, text), text));
	}

	/**
	 * A finger held on the row past the long-press time, then lifted, as the list sees it. Kept
	 * apart from longPressRow for the tests that check that a long press opens the row's menu
	 * only: the list itself must tell the long press from a tap, which calling its long-click
	 * listener would not try.
	 */
	protected static void longPressRowByTouch(Activity a, String text) {
		ListView list = waitForRow(a, text);
		int position = rowPosition(list, text);
		list.setSelection(position);
		idleMainLooper();
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idleMainLooper();
	}

	// ---------------------------------------------------------------- quick actions and dialogs

	/** Taps the item of the screen's options menu (or action bar), as Android passes it to the screen. */
	protected static void tapOptionsMenuItem(Activity a, int id) {
		shadowOf(a).clickMenuItem(id);
	}

	/** Opens the screen's quick-action menu as the action-bar button does and taps the row with the title. */
	protected static void tapQuickAction(Activity a, int title) {
		tapOptionsMenuItem(a, R.id.quick_action);
		tapPopupRow(title);
	}

	static LinearLayout popupRows() {
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("no menu is shown", pw != null && pw.isShowing());
		return (LinearLayout) ((ScrollView) pw.getContentView()).getChildAt(0);
	}

	/** The titles of the quick-action popup shown last. */
	protected static List<String> popupRowTitles() {
		return texts(popupRows());
	}

	/** Taps the row of the quick-action popup shown last that has this title. */
	protected static void tapPopupRow(int title) {
		String want = RuntimeEnvironment.getApplication().getString(title);
		LinearLayout rows = popupRows();
		for (int i = 0; i < rows.getChildCount(); i++)
			if (texts(rows.getChildAt(i)).contains(want)) {
				rows.getChildAt(i).performClick();
				idleMainLooper();
				return;
			}
		fail(want + " is not offered in " + texts(rows));
	}

	/** The dialog shown last, which must be a shown AlertDialog. */
	protected static AlertDialog shownDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue("no dialog is shown", d instanceof AlertDialog && d.isShowing());
		return (AlertDialog) d;
	}

	/** Taps the OK button of the dialog shown last. */
	protected static void confirmDialog() {
		shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleMainLooper();
	}

	/** Types into the fields of the dialog shown last (id, text, id, text, ...) and taps its OK button. */
	protected static void fillDialogAndConfirm(Object... fieldIdsAndTexts) {
		for (int i = 0; i < fieldIdsAndTexts.length; i += 2)
			((EditText) shownDialog().findViewById((Integer) fieldIdsAndTexts[i])).setText((String) fieldIdsAndTexts[i + 1]);
		confirmDialog();
	}

	/** Taps the item at the position of the list dialog shown last. */
	protected static void chooseDialogItem(int position) {
		shadowOf(shownDialog()).clickOnItem(position);
		idleMainLooper();
	}

	/** Taps the item with this text of the list dialog shown last. */
	protected static void chooseDialogItem(String item) {
		chooseDialogItem(Arrays.asList(shadowOf(shownDialog()).getItems()).indexOf(item));
	}

	/** Waits for a message dialog (not a wait dialog), closes it and returns its message. */
	protected static String awaitMessage() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String msg = String.valueOf(shadowOf(d).getMessage());
		d.dismiss();
		return msg;
	}

	// ---------------------------------------------------------------- files and the network service

	protected static File writeFile(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	/** A folder of the external storage holding the files (name, text, ...). */
	protected static File localFolder(String name, String... files) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), name);
		dir.mkdirs();
		for (int i = 0; i < files.length; i += 2)
			writeFile(new File(dir, files[i]), files[i + 1]);
		return dir;
	}

	/**
	 * Pairs a new local folder holding the files (name, text, ...) with a new cloud folder of the
	 * same name, as the sync list records a pair.
	 */
	protected void pairForSync(String name, String... files) throws Exception {
		mSyncDir = localFolder(name, files);
		mSyncRemote = ServerCalls.getSyncFolderID(mSettings, name, "0");
		SyncManager.addFolderForSync(mSettings.getBaseFolderPath(), mSyncDir.getPath(), mSyncRemote);
	}

	protected static Intent taskIntent(NetworkTask task) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NetworkService.class);
		NetworkTask.toIntentData(intent, task);
		return intent;
	}

	/** Creates the network service and hands it the intent, as Android would. */
	protected static NetworkService startNetworkService(Intent task) {
		return Robolectric.buildService(NetworkService.class, task).create().startCommand(0, 1).get();
	}

	/** Runs the network service that the app started last, as Android would. */
	protected static NetworkService startNextNetworkService() {
		return startNetworkService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	/** Runs the network service on the task intent until it stops itself. */
	protected static NetworkService runNetworkServiceToEnd(Intent task) {
		NetworkService service = startNetworkService(task);
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		return service;
	}

	/** Runs the download service that the screen started and waits for the file it saves. */
	protected void assertDownloaded(Activity a, String name, String text) throws Exception {
		startNetworkService(shadowOf(a).getNextStartedService());
		File f = new File(mSettings.getBaseFolder(), name);
		waitFor(() -> f.length() == text.length());
		assertEquals(text, new String(Files.readAllBytes(f.toPath())));
	}

	// ---------------------------------------------------------------- content of the server stand-in

	/** Puts a text file into the cloud folder through the app's own upload call, as another device would. */
	protected CloudFileInfo upload(String folderId, String name, String text) throws Exception {
		return upload(folderId, name, text.getBytes(), null);
	}

	/** Uploads a file through the app's own upload call, encrypted when a password is given. */
	protected CloudFileInfo upload(String folderId, String name, byte[] data, String password) throws Exception {
		return ServerCalls.doSimpleUpload(mSettings, folderId, new ByteArrayInputStream(data), name, "text/plain",
				data.length, password, null);
	}

	/** Makes a cloud folder; returns it as the server lists it. */
	protected CloudFileInfo cloudFolder(String parentId, String name) throws Exception {
		ServerCalls.createNewFolder(mSettings, parentId, name, "");
		return cloudFile(parentId, name);
	}

	/** The items of the cloud folder as the server lists them now (no cache), sorted as the explorer sorts them. */
	protected List<CloudFileInfo> cloudFiles(String folderId) throws Exception {
		String url = ServerCalls.makeReqBuffer(mSettings, "getFilesList", folderId).toString();
		return Arrays.asList(XmlPullParsing.getCloudDir(mSettings, url, folderId, true).mCloudFiles);
	}

	/** The names in the cloud folder, as the server lists them to the explorer now. */
	protected List<String> cloudNames(String folderId) {
		try {
			return fileNames(cloudFiles(folderId).toArray(new CloudFileInfo[0]));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected static List<String> fileNames(CloudFileInfo[] files) {
		List<String> res = new ArrayList<>();
		for (CloudFileInfo f : files)
			res.add(f.getFileName());
		return res;
	}

	/** The item of the cloud folder as the server lists it now (no cache), or null. */
	protected CloudFileInfo cloudFile(String folderId, String name) throws Exception {
		for (CloudFileInfo f : cloudFiles(folderId))
			if (f.getFileName().equals(name))
				return f;
		return null;
	}

	/** The text of the cloud file. */
	protected String cloudText(CloudFileInfo f) throws Exception {
		return new String(ServerCalls.getFileBytes(mSettings, f.getID(), null).readAllBytes());
	}

	/** The text of the cloud file in the folder, null if there is none. */
	protected String cloudText(String folderId, String name) throws Exception {
		CloudFileInfo f = cloudFile(folderId, name);
		return f == null ? null : cloudText(f);
	}
}
