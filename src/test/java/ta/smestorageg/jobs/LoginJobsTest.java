/*
 * Tests the login screen and the screens it leads to (registration, package choice and activation)
 * against the test server sServer, along with the settings that logging in leaves behind.
 * runForResult chains a child screen: it starts what the parent started, runs the test's steps in
 * it, waits for it to finish and hands its result back. Calls can nest, as registration does with
 * the package screen. Several tests point mSettings at addresses that fail, so the error paths are
 * driven by the address. The static LoginForm.mLastUser and mLastPass are cleared wherever a new
 * process must be imitated.
 */
package ta.smestorageg.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ta.smestorageg.AppTestBase;
import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.forms.ActivationForm;
import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.forms.PackagesForm;
import ta.smestorageg.forms.RegistrationForm;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.RegData;
import ta.smestorageg.xml.dataobjects.RegFormData;

/** Jobs A02-A09 and A13: logging in, registering and activating, against the server stand-in. */
public class LoginJobsTest extends AppTestBase {

	/** Starts what the screen started, runs the steps in it and hands its result back. */
	static <T extends Activity> T runForResult(Activity from, Consumer<T> steps) {
		// The caller's type witness decides the cast, so a screen of another type fails with
		// ClassCastException at the caller.
		T child = startNext(from);
		steps.accept(child);
		// Waits for the child to finish, so its result intent is set before it is handed back.
		waitFor(child::isFinishing);
		handResultBack(from, child);
		return child;
	}

	static void type(Activity screen, int field, String text) {
		((TextView) screen.findViewById(field)).setText(text);
	}

	@Test
	public void logInSavesTheUserForNextTime() {
		MainActivity main = login("u9a", "pw");
		assertEquals("u9a", mSettings.getUserName());
		assertEquals("pw", mSettings.getUserPass());
		// Saving the credentials also turns auto-login on.
		assertTrue(mSettings.doAutoLogin());
		assertEquals("u9a", LoginForm.mLastUser);
		assertTrue(rowTitles(main).contains(main.getString(R.string.cloud_files)));
	}

	@Test
	public void autoLoginThenSkipWithinTheProcess() {
		login("u9b", "pw");
		String token = mSettings.getAuthToken();
		LoginForm.mLastUser = LoginForm.mLastPass = null; // a new process: only the settings remain
		LoginForm auto = Robolectric.buildActivity(LoginForm.class).setup().get();
		// Auto-login makes a server call before starting the main screen, so the test polls for
		// the start.
		waitFor(() -> shadowOf(auto).peekNextStartedActivity() != null);
		assertStarted(MainActivity.class, auto);
		String newToken = mSettings.getAuthToken();
		// A different token shows that a real login was made.
		assertNotEquals(token, newToken);
		LoginForm skip = Robolectric.buildActivity(LoginForm.class).setup().get();
		// The second form starts the main screen without any wait, and the token below is
		// unchanged, so no new login took place.
		assertStarted(MainActivity.class, skip);
		assertEquals(newToken, mSettings.getAuthToken());
	}

	@Test
	public void serverAddressAndSslAtLogin() {
		// An address that is not the test server's, so the login succeeds only after the server
		// dialog replaces it.
		mSettings.setSrvAdr("http://files.example:1/");
		LoginForm form = loginScreen("u9d", "pw");
		addServerUser("u9d", "pw");
		tapQuickAction(form, R.string.Server);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		TextView adr = (TextView) dlg.findViewById(R.id.srvAdrFld);
		CheckBox ssl = (CheckBox) dlg.findViewById(R.id.sslCB);
		// Ticking SSL changes only the scheme, keeping host and port. Unticking changes it back.
		ssl.performClick();
		assertEquals("https://files.example:1/", adr.getText().toString());
		ssl.performClick();
		assertEquals("http://files.example:1/", adr.getText().toString());
		adr.setText(serverAddress());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !dlg.isShowing());
		form.findViewById(R.id.loginBtn).performClick();
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		assertStarted(MainActivity.class, form);
	}

	@Test
	public void euServerAtLogin() {
		LoginForm form = loginScreen("", "");
		CheckBox eu = (CheckBox) form.findViewById(R.id.euServerCB);
		eu.performClick();
		// The EU box swaps in the eu host while keeping the test server's port. Unticking restores
		// the plain address.
		assertEquals("http://eu.files.example:" + sServer.getPort() + "/", mSettings.getSrvAdr());
		eu.performClick();
		assertEquals(serverAddress(), mSettings.getSrvAdr());
	}

	@Test
	public void workOffline() {
		mSettings.setSrvAdr("http://files.example:1/");
		LoginForm form = loginScreen("", "");
		tapQuickAction(form, R.string.Offline);
		MainActivity main = startNext(form);
		// Offline, the main screen lists only the three local rows, in this order.
		assertEquals(Arrays.asList(main.getString(R.string.local_files), main.getString(R.string.sync),
				main.getString(R.string.notes)), rowTitles(main));
		tapQuickAction(main, R.string.LogIn);
		assertStarted(LoginForm.class, main);
		// Choosing log in while offline starts the login screen and closes the main screen.
		assertTrue(main.isFinishing());
	}

	@Test
	public void registerNewAccount() {
		LoginForm login = loginScreen("", "");
		tapQuickAction(login, R.string.NewRegistration);
		LoginJobsTest.<RegistrationForm>runForResult(login, reg -> {
			// The form fetches the captcha image itself, so typing waits until the image is shown.
			waitFor(() -> ((ImageView) reg.findViewById(R.id.verCodeImg)).getDrawable() != null);
			type(reg, R.id.userNameFld, "Nine");
			type(reg, R.id.userLoginFld, "u9e");
			type(reg, R.id.userPassFld, "pw");
			type(reg, R.id.userPassFldR, "pw");
			type(reg, R.id.userMailFld, "u9e@example.org");
			// The answer is asked of the test server with the session id the form received, which
			// is held in the static BaseActivity.mRegFormData.
			type(reg, R.id.verCodeFld, sServer.captchaAnswer(BaseActivity.mRegFormData.captcha_sessionid));
			reg.findViewById(R.id.regBtn).performClick();
			LoginJobsTest.<PackagesForm>runForResult(reg, pack -> {
				Spinner packages = (Spinner) pack.findViewById(R.id.packgesCB);
				assertTrue(packages.getSelectedItem().toString().startsWith("Free cloud. Any 2 cloud"));
				pack.findViewById(R.id.regBtn).performClick();
			});
		});
		// The closing message names the server host, and the server holds an activation code for
		// the new login.
		assertTrue(awaitMessage().contains(" files.example. "));
		assertNotNull(sServer.activationCode("u9e"));
	}

	/** Registers through the server calls of the registration screens; returns the mailed code. */
	String register(String login) throws Exception {
		RegFormData form = ServerCalls.getRegistrationForm(mSettings);
		RegData d = new RegData();
		d.mUserName = d.mUserLogin = login;
		d.mPass = "pw";
		d.mMail = login + "@example.org";
		d.mSessionID = form.captcha_sessionid;
		d.mImageCode = sServer.captchaAnswer(form.captcha_sessionid);
		d.mPackageID = 1;
		ServerCalls.doRegister(mSettings, d);
		// After activation this same call gives null, as activateWithTheMailedCode checks.
		return sServer.activationCode(login);
	}

	@Test
	public void activateWithTheMailedCode() throws Exception {
		String code = register("u9f Fay");
		LoginForm login = loginScreen("", "");
		tapQuickAction(login, R.string.Activate);
		LoginJobsTest.<ActivationForm>runForResult(login, act -> {
			type(act, R.id.actCodeFld, code);
			act.findViewById(R.id.submitActBtn).performClick();
		});
		assertTrue(awaitMessage().startsWith(login.getString(R.string.Welcome)));
		// Activation uses up the code, and the account can now get a token with its password.
		assertNull(sServer.activationCode("u9f Fay"));
		assertNotNull(ServerCalls.getToken(mSettings, "u9f Fay", "pw").getToken());
	}

	@Test
	public void expiredTokenIsRenewedSilently() throws Exception {
		MainActivity main = login("u9j", "pw");
		ServerCalls.createNewFolder(mSettings, "0", "Renewed", "");
		// A token the server does not know. The listing below still loads, and the stored token
		// changes.
		mSettings.setAuthToken("expired", null);
		// Row 0 of the main screen opens the cloud explorer.
		tapRow(main, 0);
		CloudsFileExplorer explorer = startNext(main);
		ListView list = listView(explorer);
		waitFor(() -> list.getAdapter() != null && texts(list).contains("Renewed"));
		assertNotEquals("expired", mSettings.getAuthToken());
	}

	@Test
	public void loginRefusesAnEmptyPasswordAndReportsAnyFailure() {
		LoginForm form = loginScreen("u9h", "");
		form.findViewById(R.id.loginBtn).performClick();
		// The empty password is refused with the invalid user/password message.
		assertTrue(awaitMessage().startsWith(form.getString(R.string.Pleaseprovidevaliduserpass)));
		// an address whose site answers with a web page, not the service: the stand-in's home page
		mSettings.setSrvAdr(serverAddress() + "?");
		// With a password filled in, the reply from that address is reported as no network
		// available.
		type(form, R.id.userPass, "pw");
		form.findViewById(R.id.loginBtn).performClick();
		assertTrue(awaitMessage().startsWith(form.getString(R.string.Nonetworkavailable)));
		// No screen is started after either failure.
		assertNull(shadowOf(form).peekNextStartedActivity());
	}

	@Test
	public void loginWithoutSavingKeepsOnlyTheToken() throws Exception {
		addServerUser("u9i", "pw");
		LoginForm form = loginScreen("u9i", "pw");
		((CheckBox) form.findViewById(R.id.saveCB)).setChecked(false);
		form.findViewById(R.id.loginBtn).performClick();
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		assertNull(mSettings.getUserName());
		assertFalse(mSettings.doAutoLogin());
		LoginForm.mLastUser = LoginForm.mLastPass = null; // no way to log in again: the token must do
		// A providers call still succeeds, so the token from this login was kept.
		assertTrue(ServerCalls.getAllProviders(mSettings).mUsed.length > 0);
	}

	@Test
	public void activationRefusesEmptyAndUnknownCodes() throws Exception {
		LoginForm login = loginScreen("", "");
		tapQuickAction(login, R.string.Activate);
		ActivationForm act = startNext(login);
		// An empty code is refused with the invalid-input message.
		act.findViewById(R.id.submitActBtn).performClick();
		assertTrue(awaitMessage().startsWith(act.getString(R.string.Pleaseprovidevalidinput)));
		type(act, R.id.actCodeFld, "NOSUCHCODE");
		act.findViewById(R.id.submitActBtn).performClick();
		// The server's error text follows a newline in the message, and the form stays open.
		assertTrue(awaitMessage().endsWith("\nInvalid activation code"));
		assertFalse(act.isFinishing());
		// the diagnostics log holds the error with its text
		String log = new String(Files.readAllBytes(new File(act.getFilesDir(), "sme_log.txt").toPath()));
		// Each log line carries the level letter E between spaces, then the error text.
		assertTrue(log.contains(" E Invalid activation code\n"));
	}

	@Test
	public void paymentPageOfAnActivationOpensInTheBrowser() {
		LoginForm login = loginScreen("", "");
		tapQuickAction(login, R.string.Activate);
		// Takes the activation start off the queue, so the next started activity read is the
		// browser.
		Intent activation = shadowOf(login).getNextStartedActivity();
		Intent pay = new Intent(); // as ActivationForm returns a payment page of the server
		pay.setData(Uri.parse(serverAddress() + "pay"));
		// RESULT_FIRST_USER with a data Uri makes the login screen open that page with a view
		// intent.
		shadowOf(login).receiveResult(activation, Activity.RESULT_FIRST_USER, pay);
		Intent browser = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(serverAddress() + "pay", browser.getDataString());
		// Coming back from the browser without a result leaves the login screen open.
		shadowOf(login).receiveResult(browser, Activity.RESULT_CANCELED, null);
		assertFalse(login.isFinishing());
	}

	@Test
	public void sslFailureIsShownAndCertificatesStayChecked() {
		// isSSLError looks for "SSL" in the error: a host ssl.* that does not resolve gives one here,
		// where Robolectric's http classes cannot open a TLS connection at all
		mSettings.setSrvAdr("http://ssl.files.example:" + sServer.getPort() + "/");
		LoginForm login = loginScreen("u9k", "pw");
		login.findViewById(R.id.loginBtn).performClick();
		// Login, activation and registration each fail with their own message, and none of them
		// may switch on isHackedSSL.
		assertTrue(awaitMessage().startsWith(login.getString(R.string.LoginError)));
		assertFalse(mSettings.isHackedSSL());
		tapQuickAction(login, R.string.Activate);
		ActivationForm act = startNext(login);
		type(act, R.id.actCodeFld, "CODE");
		act.findViewById(R.id.submitActBtn).performClick();
		assertTrue(awaitMessage().startsWith(login.getString(R.string.Nonetworkavailable)));
		assertFalse(mSettings.isHackedSSL());
		tapQuickAction(login, R.string.NewRegistration);
		startNext(login);
		assertTrue(awaitMessage().startsWith(login.getString(R.string.Nonetworkavailable)));
		assertFalse(mSettings.isHackedSSL());
		// ProgressDialog extends AlertDialog, so it is skipped. Only real alerts are checked, and
		// none may carry the error title.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog))
				assertFalse(String.valueOf(shadowOf((AlertDialog) d).getMessage())
						.startsWith(login.getString(R.string.error_title)));
	}
}
