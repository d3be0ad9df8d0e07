/*
 * Tests the settings screen's fields and the PIN prompt against mSettings, which holds the stored
 * values that the screens read and write. settings() builds a fresh form on each call, so a value
 * seen in a second form proves it was saved. The PIN tests expect BaseActivity to start GetPinForm
 * for a result with PIN_CODE_REQUEST on resume or restart after the screen was off or the app was
 * in the background. A cancelled prompt is started again; an accepted one is not.
 * resumeAfterScreenOff reads the started prompt from Robolectric's queues.
 */
package ta.smestorageg.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import ta.smestorageg.AppTestBase;
import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.forms.CloudClipBoardForm;
import ta.smestorageg.forms.GetPinForm;
import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.forms.PickLocalFolderForm;
import ta.smestorageg.forms.SettingsForm;
import ta.smestorageg.syncsex.DirPickerForm;
import ta.smestorageg.utils.UiUtils;
import ta.smestorageg.utils.Utils;

/** Jobs P02-P09: the settings screen, and the PIN prompt that its PIN turns on. */
public class SettingsJobsTest extends AppTestBase {

	static SettingsForm settings() {
		return Robolectric.buildActivity(SettingsForm.class).setup().get();
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The screen resumes after the screen was off; returns the PIN prompt it opened, if any. */
	static IntentForResult resumeAfterScreenOff(ActivityController<? extends Activity> screen) {
		screen.pause().resume();
		// Robolectric records an activity started for a result in both queues. The plain entry is
		// dropped so that a later nextStarted does not see it again.
		shadowOf(screen.get()).getNextStartedActivity(); // the same intent, on the other list
		return shadowOf(screen.get()).getNextStartedActivityForResult();
	}

	@Test
	public void setAndClearThePin() {
		SettingsForm form = settings();
		// Ticking the box enables the PIN field. Save then stores the typed PIN and finishes the
		// form.
		click(form, R.id.pinCB);
		((TextView) form.findViewById(R.id.pinFld)).setText("4321");
		click(form, R.id.saveBtn);
		assertEquals("4321", mSettings.getPinCode());
		assertTrue(form.isFinishing());
		form = settings();
		assertTrue(((CheckBox) form.findViewById(R.id.pinCB)).isChecked());
		assertEquals("4321", text(form, R.id.pinFld));
		// Unticking the box and saving clears the stored PIN to null.
		click(form, R.id.pinCB);
		click(form, R.id.saveBtn);
		assertNull(mSettings.getPinCode());
	}

	@Test
	public void pinPromptAfterTheScreenWasOff() {
		login("u9t", "pw");
		mSettings.setPinCode("4321");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The screen-off broadcast is delivered on the main looper, and idling it marks the screen
		// as off before the resume.
		main.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idleMainLooper();
		IntentForResult prompt = resumeAfterScreenOff(main);
		assertEquals(BaseActivity.PIN_CODE_REQUEST, prompt.requestCode);
		GetPinForm pin = Robolectric.buildActivity(GetPinForm.class, prompt.intent).setup().get();
		((TextView) pin.findViewById(R.id.getPinFld)).setText("1111");
		click(pin, R.id.pinBtn);
		// A wrong PIN shows the invalid message and leaves the prompt open.
		assertTrue(awaitMessage().startsWith(pin.getString(R.string.Pinenteredisnotvalid)));
		assertFalse(pin.isFinishing());
		// Cancelling the prompt, as Back does, must make the main screen start it again.
		shadowOf(main.get()).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null); // Back
		assertEquals(GetPinForm.class.getName(), nextStarted(main.get()));
		((TextView) pin.findViewById(R.id.getPinFld)).setText("4321");
		click(pin, R.id.pinBtn);
		assertTrue(pin.isFinishing());
		// The prompt's own OK result is passed back, and no further prompt follows.
		shadowOf(main.get()).receiveResult(prompt.intent, shadowOf(pin).getResultCode(), null);
		assertNull(nextStarted(main.get()));
	}

	@Test
	public void pinPromptOnReturnFromTheBackgroundAfterAChildsResult() throws Exception {
		login("u9w", "pw");
		mSettings.setPinCode("4321");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		tapQuickAction(main.get(), R.string.Settings);
		Intent child = shadowOf(main.get()).getNextStartedActivity();
		// the child finishes: as on Android, its result arrives between onStart and onResume
		main.pause().stop().restart();
		shadowOf(main.get()).receiveResult(child, Activity.RESULT_CANCELED, null);
		main.resume();
		// the app goes to the background and comes back; no other form of this process is started
		// then, whatever the forms of earlier tests left counted
		main.pause().stop();
		// mCounter is a static AtomicInteger in BaseActivity, read here by reflection and set to
		// zero before the restart.
		Field started = BaseActivity.class.getDeclaredField("mCounter");
		started.setAccessible(true);
		((AtomicInteger) started.get(null)).set(0);
		main.restart();
		assertEquals(GetPinForm.class.getName(), nextStarted(main.get()));
	}

	@Test
	public void backOnThePinPromptAsksAgainOnEveryScreen() {
		login("u9u", "pw");
		mSettings.setPinCode("4321");
		// With auto-login off and no last user, LoginForm stays on its own screen instead of
		// moving on, like the other screens in the loop.
		mSettings.setDoAutoLogin(false);
		LoginForm.mLastUser = null;
		for (Class<? extends Activity> cls : Arrays.asList(SettingsForm.class, CloudClipBoardForm.class,
				LoginForm.class)) {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls).setup();
			// wasScreenOn is set directly instead of sending the broadcast, so each screen resumes
			// as if the screen had been off.
			BaseActivity.wasScreenOn = false;
			IntentForResult prompt = resumeAfterScreenOff(screen);
			shadowOf(screen.get()).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
			// The class name is the assertion message, so a failure names the screen that did not
			// prompt again.
			assertEquals(cls.getName(), GetPinForm.class.getName(), nextStarted(screen.get()));
			assertFalse(screen.get().isFinishing());
		}
	}

	@Test
	public void emptyPinIsRefused() {
		mSettings.setPinCode("4321");
		SettingsForm form = settings();
		((TextView) form.findViewById(R.id.pinFld)).setText("");
		// The PIN box is still ticked from the stored PIN, so an empty field is refused and the
		// stored PIN stays as it was.
		click(form, R.id.saveBtn);
		assertTrue(awaitMessage().startsWith(form.getString(R.string.Pinenteredisnotvalid)));
		assertEquals("4321", mSettings.getPinCode());
		assertFalse(form.isFinishing());
	}

	@Test
	public void serverConnectionSettings() {
		SettingsForm form = settings();
		click(form, R.id.sslCB);
		// The SSL box switches the address to https and keeps the host and port. The EU box
		// switches the host. Unticking either one returns to the test server's address.
		assertEquals("https://files.example:" + sServer.getPort() + "/", text(form, R.id.srvAdrFld));
		click(form, R.id.sslCB);
		click(form, R.id.euServerCB);
		assertEquals("http://eu.files.example:" + sServer.getPort() + "/", text(form, R.id.srvAdrFld));
		click(form, R.id.euServerCB);
		assertEquals(serverAddress(), text(form, R.id.srvAdrFld));
		((TextView) form.findViewById(R.id.srvAdrFld)).setText("http://files.example:2/");
		click(form, R.id.saveBtn);
		// Only Save stores the typed address.
		assertEquals("http://files.example:2/", mSettings.getSrvAdr());
	}

	@Test
	public void wifiOnlySwitch() {
		SettingsForm form = settings();
		// While the Wi-Fi-only switch is off, isOnWiFi returns true.
		assertTrue(Utils.isOnWiFi(form)); // off: any network will do
		click(form, R.id.wifiOnlyCB);
		assertTrue(mSettings.isOnWiFi());
		assertFalse(Utils.isOnWiFi(form)); // the test device has no Wi-Fi
	}

	@Test
	public void notificationsOnOrOff() {
		mSettings.setAutoSyncHours(12);
		// The NotificationManager is app-wide, so the one taken from this form also counts what
		// later screens post.
		NotificationManager nm = (NotificationManager) settings().getSystemService(Context.NOTIFICATION_SERVICE);
		// Each settings() call is a new form, and the checkbox click is saved at once, without
		// Save.
		click(settings(), R.id.notifCB);
		assertFalse(mSettings.hasNotifications());
		offlineMain();
		// With notifications off and auto sync set to 12 hours, opening the offline main screen
		// posts nothing. With them on, it posts one.
		assertEquals(0, shadowOf(nm).size());
		click(settings(), R.id.notifCB);
		offlineMain();
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void cacheSwitchAndClearCache() throws Exception {
		SettingsForm form = settings();
		click(form, R.id.cacheCB);
		assertFalse(mSettings.useCache());
		File cached = new File(form.getExternalCacheDir(), "thumb.png");
		// 2048 bytes are shown as "2.0 KB", because 2048 / 1024 = 2.0.
		Files.write(cached.toPath(), new byte[2048]);
		form = settings();
		// A new form is opened so the size is measured after the file was written.
		assertEquals("2.0 KB", text(form, R.id.cacheSizeFld));
		click(form, R.id.cleacrCacheBtn);
		assertFalse(cached.exists());
		assertEquals(UiUtils.humanReadableByteCount(0), text(form, R.id.cacheSizeFld));
	}

	@Test
	public void pictureUploadIsForPaidAccountsButTheLocalFolderIsPicked() {
		MainActivity main = login("u9v", "pw");
		tapQuickAction(main, R.string.Settings);
		SettingsForm form = startNext(main);
		click(form, R.id.enablePhotoUploadCB);
		// For this account the photo-upload box does not stay ticked and shows the featureonly
		// toast.
		assertFalse(((CheckBox) form.findViewById(R.id.enablePhotoUploadCB)).isChecked());
		assertEquals(form.getString(R.string.featureonly), ShadowToast.getTextOfLatestToast());
		click(form, R.id.pickServerFolderBtn);
		// For this account, picking a server folder starts no screen.
		assertNull(shadowOf(form).peekNextStartedActivity());
		click(form, R.id.pickLocalFolderBtn);
		Intent picker = shadowOf(form).getNextStartedActivity();
		assertEquals(PickLocalFolderForm.class.getName(), picker.getComponent().getClassName());
		String dcim = form.getFilesDir().getAbsolutePath();
		// The picker returns the folder in SELECTED_DIR_TAG. The form stores it at once, before
		// Save, and Save still leaves upload disabled.
		shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("SELECTED_DIR_TAG", dcim));
		assertEquals(dcim, text(form, R.id.localPhtoFolderFld));
		assertEquals(dcim, mSettings.getLocalPicFolder());
		click(form, R.id.saveBtn);
		assertFalse(mSettings.isPicUploadEnabled());
	}

	@Test
	public void chooseTheBaseLocalFolder() throws Exception {
		SettingsForm form = settings();
		click(form, R.id.pickFolderBtn);
		Intent picker = shadowOf(form).getNextStartedActivity();
		assertEquals(DirPickerForm.class.getName(), picker.getComponent().getClassName());
		File dir = new File(form.getFilesDir(), "docs");
		dir.mkdirs();
		shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dir)));
		// The form appends a fixed subfolder name to the folder that was picked.
		String chosen = new File(dir, "SmeStorage").getAbsolutePath();
		assertEquals(chosen, text(form, R.id.folderAdrFld));
		// Picking a folder that already ends in that name keeps it as it is instead of appending
		// the name a second time.
		shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(chosen))));
		assertEquals(chosen, mSettings.getBaseFolderPath()); // not nested twice
	}
}
