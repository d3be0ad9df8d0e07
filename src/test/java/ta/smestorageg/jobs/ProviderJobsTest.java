/*
 * Exercises the storage provider list, the add-provider wizard with its sign-in and bucket
 * screens, the first-sync progress screen and the wizard forced at login, all against the test
 * server. Most tests start from providers(), which logs in, adds extra storages directly through
 * ServerCalls and opens the list from the main menu. wizard() then walks from the list to step one
 * and step two. It keeps the list in mList and step one in mOne, so results can later be handed
 * back up that chain. Child screens are built from the intent their parent started, and server
 * state is read back through ServerCalls to confirm each action.
 */
package ta.smestorageg.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.forms.AddProviderWizardOne;
import ta.smestorageg.forms.AddProviderWizardTwo;
import ta.smestorageg.forms.BucketsInfoForm;
import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.forms.ProvidersForm;
import ta.smestorageg.forms.SyncProgressScreen;
import ta.smestorageg.forms.oAuthForm;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.AppTestBase;
import ta.smestorageg.xml.dataobjects.BackgroundTask;
import ta.smestorageg.xml.dataobjects.ProviderInfo;
import ta.smestorageg.xml.dataobjects.XmlData;

/**
 * Storage providers and the add-provider wizard (jobs G01-G08), and the wizard that a login
 * forces when the account has no provider (A04).
 */
public class ProviderJobsTest extends AppTestBase {
	static final String PW = "pw";
	/**
	 * Set by wizard(). Later steps hand results back to it and reopen it to count the providers.
	 */
	ProvidersForm mList;
	/**
	 * Step one of the wizard as opened by wizard(); its spinner offers the kinds of provider.
	 */
	AddProviderWizardOne mOne;

	@Test
	public void listsProvidersWithTheDefaultStarred() throws Exception {
		ProvidersForm form = providers("u12a");
		assertEquals(Arrays.asList("SME"), texts(listView(form)));
		// A new account has exactly one provider, and it is the default, so row 0 must carry the
		// star icon.
		assertTrue(starred(form, 0));
	}

	@Test
	public void setsTheDefaultProvider() throws Exception {
		ProvidersForm form = providers("u12b", "Second");
		// Row 1 is the storage that providers() added for "Second". Setting the default asks for
		// no confirmation, so confirm is false.
		act(form, 1, R.string.SetDefault, false);
		// The assertions run on a freshly opened list, so the star must come from the saved
		// default and not from the old rows.
		ProvidersForm again = reopened(form);
		assertTrue(starred(again, 1) && !starred(again, 0));
		assertTrue(ServerCalls.getProviders(mSettings)[1].isDefault());
	}

	@Test
	public void syncsAProviderNow() throws Exception {
		ProvidersForm form = providers("u12c");
		act(form, 0, R.string.SyncNow, true);
		// The sync request runs behind a progress dialog, and that dialog closing marks the end of
		// the request.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, tasks().length);
		assertEquals("sync", tasks()[0].getBtType());
		// The new account has exactly this one task, and its bt_status is expected to be "c" once
		// the dialog has closed.
		assertEquals("c", tasks()[0].getValueSafe("bt_status"));
	}

	@Test
	public void removesAProvider() throws Exception {
		ProvidersForm form = providers("u12d", "Second");
		// The id of row 0 is taken before the removal, so the provider that remains is matched by
		// id and not by position.
		String kept = ServerCalls.getProviders(mSettings)[0].getID();
		act(form, 1, R.string.Remove, true);
		ProvidersForm again = reopened(form);
		assertEquals(1, listView(again).getAdapter().getCount());
		ProviderInfo[] left = ServerCalls.getProviders(mSettings);
		assertEquals(1, left.length);
		assertEquals(kept, left[0].getID());
	}

	@Test
	public void wizardAddsAProviderFromItsFields() throws Exception {
		AddProviderWizardTwo two = wizard("u12e", 0);
		// Step one offers two kinds. Kind 0, chosen above, leads to a step two with a "Folder:"
		// field.
		assertEquals(2, ((Spinner) mOne.findViewById(R.id.providersCB)).getAdapter().getCount());
		assertTrue(texts(two.findViewById(R.id.fieldsContainer)).contains("Folder:"));
		submit(two, "Photos");
		assertEquals(SyncProgressScreen.class.getName(), nextStarted(two));
		ProviderInfo[] all = ServerCalls.getProviders(mSettings);
		assertEquals(2, all.length);
		// pi_rootfolder must hold the id of the folder named Photos under parent "0". This shows
		// that the typed folder name was turned into an id.
		assertEquals(ServerCalls.getFileIdByName(mSettings, "Photos", "0"), all[1].getValueSafe("pi_rootfolder"));
	}

	@Test
	public void wizardSignsInOnTheServersPage() throws Exception {
		// With kind 1, step two leads to the sign-in screen instead of going straight to the sync
		// screen.
		AddProviderWizardTwo two = wizard("u12g", 1);
		submit(two, "Web");
		ActivityController<oAuthForm> screen = Robolectric.buildActivity(oAuthForm.class,
				shadowOf(two).getNextStartedActivity()).setup();
		WebView web = (WebView) screen.get().findViewById(R.id.oauth_contents);
		String url = shadowOf(web).getLastLoadedUrl();
		// the user follows the page on (the WebView keeps it in its history), leaves the screen for
		// a moment and turns the phone: the page reached stays
		web.loadUrl(url + "&step=2");
		// Both the last loaded URL and the history now hold the step-2 page, so whichever one the
		// screen restores from, it gets the page the user reached.
		shadowOf(web).pushEntryToHistory(url + "&step=2");
		// Pausing and resuming must not reload the starting URL.
		screen.pause().resume();
		assertEquals(url + "&step=2", shadowOf(web).getLastLoadedUrl());
		// recreate destroys the activity and rebuilds it from its saved state. The new WebView
		// must show the step-2 page, not the start URL.
		screen.recreate();
		oAuthForm auth = screen.get();
		web = (WebView) auth.findViewById(R.id.oauth_contents);
		assertEquals(url + "&step=2", shadowOf(web).getLastLoadedUrl());
		// the WebView opens the stand-in's sign-in page, which grants the access, and reports it
		String page = new String(new URL(url).openStream().readAllBytes(), "UTF-8");
		assertTrue(page, page.contains("granted"));
		// Calls the screen's WebViewClient directly as if the page had finished loading, which is
		// what makes the screen set RESULT_OK.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		handResultBack(two, auth);
		waitFor(() -> shadowOf(two).peekNextStartedActivity() != null);
		assertEquals(SyncProgressScreen.class.getName(), nextStarted(two));
		// The provider added through sign-in comes second, after the account's first provider.
		assertEquals("SME web sign-in", ServerCalls.getProviders(mSettings)[1].getName());
	}

	@Test
	public void wizardTakesTheChosenBuckets() throws Exception {
		AddProviderWizardTwo two = wizard("u12h", 0);
		// a folder whose subfolders the wizard offers as buckets
		String store = cloudFolder("0", "Store").getID();
		ServerCalls.createNewFolder(mSettings, store, "b1", "");
		ServerCalls.createNewFolder(mSettings, store, "b2", "");
		submit(two, "Store");
		BucketsInfoForm buckets = startNext(two);
		assertTrue(texts(buckets.findViewById(R.id.bucketsContainer)).containsAll(Arrays.asList("b1", "b2")));
		// the session's token runs out while the user picks: the posted choice is sent again
		mSettings.setAuthToken("expired", null);
		buckets.findViewById(R.id.btn_next).performClick();
		handResultBack(two, buckets);
		waitFor(() -> shadowOf(two).peekNextStartedActivity() != null);
		assertEquals(SyncProgressScreen.class.getName(), nextStarted(two));
		// the preselected default bucket counts as used
		ProviderInfo added = ServerCalls.getProviders(mSettings)[1];
		// b1 becomes both the default folder and the only entry in pi_buckets, although the user
		// selected nothing before tapping Next.
		assertEquals("b1", added.getValueSafe("defaultfolder"));
		assertEquals("b1", added.getValueSafe("pi_buckets"));
	}

	@Test
	public void bucketsKeepTheirUsedMarks() throws Exception {
		BucketsInfoForm buckets = Robolectric.buildActivity(BucketsInfoForm.class,
				new Intent().putExtra("BUCKETS_LIST_TAG", "b1;b1:y;b2:y;b3:n")).setup().get();
		buckets.findViewById(R.id.btn_next).performClick();
		assertEquals("b1;b1:y;b2:y;b3:n", shadowOf(buckets).getResultIntent().getStringExtra("BUCKETS_LIST_TAG"));
	}

	@Test
	public void wizardWithNoProviderToOfferSaysSo() throws Exception {
		login("u12l", PW);
		// Clearing the static list of provider kinds leaves step one nothing to offer. Next must
		// then show the no-items message and keep the screen open.
		ProvidersForm.mAllProviders = null;
		AddProviderWizardOne one = Robolectric.buildActivity(AddProviderWizardOne.class).setup().get();
		one.findViewById(R.id.nextBtn).performClick();
		assertTrue(awaitMessage().startsWith(one.getString(R.string.Noitemstodisplay)));
		assertFalse(one.isFinishing());
	}

	@Test
	public void syncScreenReportsAFailedPoll() throws Exception {
		login("u12m", PW);
		XmlData running = new XmlData();
		running.addTag("bt_id", "1");
		running.addTag("bt_status", "r");
		// A task still marked "r" becomes the screen's task, so the screen polls it when it is
		// created.
		SyncProgressScreen.mTask = new BackgroundTask(running);
		// The host name differs from the test server's, so the first poll cannot connect and
		// fails.
		mSettings.setSrvAdr("http://gone.files.example:" + sServer.getPort() + "/"); // the network goes away
		SyncProgressScreen sync = Robolectric.buildActivity(SyncProgressScreen.class).setup().get();
		assertTrue(awaitMessage().startsWith(sync.getString(R.string.error_title)));
		assertFalse(sync.isFinishing());
	}

	@Test
	public void followsTheNewProvidersFirstSync() throws Exception {
		AddProviderWizardTwo two = wizard("u12i", 0);
		submit(two, "Docs");
		// the stand-in's sync is complete at once, so the screen finishes in onCreate
		SyncProgressScreen sync = Robolectric.buildActivity(SyncProgressScreen.class,
				shadowOf(two).getNextStartedActivity()).create().get();
		assertTrue(texts(sync.getWindow().getDecorView()).contains("SME: 0 files, 1 folders, 0 bytes"));
		assertEquals(Activity.RESULT_OK, shadowOf(sync).getResultCode());
		// Results are handed back from the innermost screen outward to the list, the order in
		// which each parent waits for its child.
		handResultBack(two, sync);
		handResultBack(mOne, two);
		handResultBack(mList, mOne);
		assertEquals(2, listView(reopened(mList)).getAdapter().getCount());
	}

	@Test
	public void loginWithoutAProviderForcesTheWizard() throws Exception {
		addServerUser("u12f", PW);
		// A token is stored so that the account's only provider can be removed through ServerCalls
		// before the login under test.
		mSettings.setAuthToken(ServerCalls.getToken(mSettings, "u12f", PW).getToken(), null);
		ServerCalls.doRemoveProvider(mSettings, ServerCalls.getProviders(mSettings)[0].getID());
		LoginForm.mLastUser = null; // with a token stored, a known last user skips the login
		MainActivity main = login("u12f", PW);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.ProviderNeeded), shadowOf(ask).getTitle());
		// Accepting the dialog makes the main screen start step one of the wizard, asynchronously.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		AddProviderWizardOne one = startNext(main);
		assertEquals(2, ((Spinner) one.findViewById(R.id.providersCB)).getAdapter().getCount());
	}

	@Test
	public void refusedSyncAndRemovalShowTheServersError() throws Exception {
		ProvidersForm form = providers("u12j", "Second");
		// the second storage goes away behind the shown list's back
		ServerCalls.doRemoveProvider(mSettings, ServerCalls.getProviders(mSettings)[1].getID());
		for (int action : new int[] { R.string.SyncNow, R.string.Remove }) {
			act(form, 1, action, true);
			// Each pass dismisses its dialog at the end, so the stale dialog no longer counts as
			// showing and this wait can only match the new error.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && shadowOf(
					ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Provider not found"));
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			assertFalse(form.isFinishing());
		}
	}

	// ---------------------------------------------------------------- helpers

	/** Logs in, adds storages in the folders through the wizard's calls, opens the providers list. */
	ProvidersForm providers(String user, String... folders) throws Exception {
		MainActivity main = login(user, PW);
		for (String folder : folders) {
			// Each folder name adds one storage through the same two calls the wizard makes. They
			// are added in order after the default, so the first name is row 1.
			ServerCalls.doAddProvderStepOne(mSettings, "1", "folder=" + folder + "\n", null);
			ServerCalls.doAddProvderStepThree(mSettings, "1", true);
		}
		return loaded(openFromMainMenu(main, R.string.providers));
	}

	static boolean starred(ProvidersForm form, int row) {
		// Only the row's icon tells the default apart from the others.
		return ((ListItem) listView(form).getAdapter().getItem(row)).mMoreIconID == R.drawable.ic_list_star;
	}

	/** Taps a provider row, then the action of its popup, and Yes when asked to confirm. */
	static void act(ProvidersForm form, int row, int action, boolean confirm) {
		tapRow(form, row);
		// tapPopupRow picks the action in the row's popup by its string id.
		tapPopupRow(action);
		if (confirm)
			confirmDialog();
	}

	/** Logs in, opens the wizard from the providers list's quick action, picks a kind, taps Next. */
	AddProviderWizardTwo wizard(String user, int kind) throws Exception {
		mList = providers(user);
		tapQuickAction(mList, R.string.AddProvider);
		mOne = startNext(mList);
		((Spinner) mOne.findViewById(R.id.providersCB)).setSelection(kind);
		mOne.findViewById(R.id.nextBtn).performClick();
		// Next starts step two asynchronously, so the test waits for the intent before it builds
		// the screen.
		waitFor(() -> shadowOf(mOne).peekNextStartedActivity() != null);
		return startNext(mOne);
	}

	/** Types the folder into the wizard's field and taps Next; waits for the next screen. */
	static void submit(AddProviderWizardTwo two, String folder) {
		LinearLayout fields = (LinearLayout) two.findViewById(R.id.fieldsContainer);
		((EditText) fields.findViewWithTag("folder")).setText(folder);
		// The submit button is the last child of the fields container, after the generated input
		// fields.
		fields.getChildAt(fields.getChildCount() - 1).performClick();
		// The next screen depends on the kind: the sync screen, the sign-in screen or the bucket
		// screen.
		waitFor(() -> shadowOf(two).peekNextStartedActivity() != null);
	}

	BackgroundTask[] tasks() {
		try {
			return ServerCalls.getBackgroundTasks(mSettings);
		}
		catch (Exception e) {
			// The checked exception is wrapped so tasks() can be called inside assertions without
			// a throws clause.
			throw new RuntimeException(e);
		}
	}
}
