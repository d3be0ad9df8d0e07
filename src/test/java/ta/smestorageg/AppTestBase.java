package ta.smestorageg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.CloudServer;
import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.utils.SettingsStore;

/**
 * Shared set-up of the app's tests: one server stand-in for the whole run, reached as
 * files.example (the JVM's hosts file maps it to the loopback), and the app's server address
 * pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static CloudServer sServer;
	protected static final Set<String> sUsers = new HashSet<>();
	protected SettingsStore mSettings;

	@Before
	public void pointAppAtServer() throws Exception {
		if (sServer == null) {
			sServer = new CloudServer(0);
			sServer.start();
		}
		mSettings = new SettingsStore(RuntimeEnvironment.getApplication());
		mSettings.setSrvAdr(serverAddress());
	}

	protected static String serverAddress() {
		return "http://files.example:" + sServer.getPort() + "/";
	}

	/**
	 * Logs in through the login screen as a user of the server stand-in (made on first use) and
	 * returns the main screen that it opens.
	 */
	protected MainActivity login(String user, String pass) {
		if (sUsers.add(user))
			sServer.addUser(user, pass);
		LoginForm form = Robolectric.buildActivity(LoginForm.class).setup().get();
		((EditText) form.findViewById(R.id.userName)).setText(user);
		((EditText) form.findViewById(R.id.userPass)).setText(pass);
		form.findViewById(R.id.loginBtn).performClick();
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		return startNext(form);
	}

	/** Taps the list row that shows the text, as a user would. */
	protected static void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(text)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(list));
	}

	/** Runs the main looper and waits for the app's worker threads until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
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
}
