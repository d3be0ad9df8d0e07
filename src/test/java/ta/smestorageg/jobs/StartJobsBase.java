package ta.smestorageg.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import ta.smestorageg.AppTestBase;
import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.forms.lists.ListItem;

/** Shared steps of the start, login, main-menu and settings job tests. */
public abstract class StartJobsBase extends AppTestBase {

	@Before
	@After
	public void resetStatics() {
		LoginForm.mLastUser = LoginForm.mLastPass = null;
		BaseActivity.wasScreenOn = true;
		MainActivity.mIsFreeAccount = false;
	}

	/** Opens the screen's quick-action menu as the action-bar button does and taps the named row. */
	static void tapQuickAction(Activity screen, int title) {
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.quick_action));
		LinearLayout rows = (LinearLayout) ((ScrollView) shadowOf(RuntimeEnvironment.getApplication())
				.getLatestPopupWindow().getContentView()).getChildAt(0);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (texts(rows.getChildAt(i)).contains(screen.getString(title))) {
				rows.getChildAt(i).performClick();
				return;
			}
		fail("no menu row " + screen.getString(title));
	}

	/** Waits for a message dialog (not a wait dialog), closes it and returns its message. */
	static String awaitMessage() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String msg = String.valueOf(shadowOf(d).getMessage());
		d.dismiss();
		return msg;
	}

	/** The titles of the rows of the screen's list. */
	static List<String> rows(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.listView);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(((ListItem) list.getAdapter().getItem(i)).mTxt.toString());
		return out;
	}

	/** The class that the activity started last, taken off its list of started intents. */
	static String nextStarted(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	static void assertStarted(Class<?> expected, Activity from) {
		assertEquals(expected.getName(), nextStarted(from));
	}
}
