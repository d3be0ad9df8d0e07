/*
 * Starts the device's HTTP and FTP sharing from the offline main screen and talks to both over
 * loopback sockets. The HTTP port is the static HttpSharingServer.sPort: it is set to a free port
 * before a test, reset to 8080 after each one, and fetch builds its URLs from it. For FTP, port 0
 * is stored in the app's preferences, so the port actually bound is parsed from the status text.
 * The notification test checks that HttpService and the network service keep separate
 * notifications, told apart by a boolean extra on each content intent.
 */
package ta.smestorageg.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import fi.iki.elonen.HttpService;
import fi.iki.elonen.HttpSharingServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.swiftp.ServerControlActivity;

import ta.smestorageg.AppTestBase;
import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.forms.HttpSettingsForm;
import ta.smestorageg.utils.SyncAllTask;
import ta.smestorageg.utils.UploadTask;

/** HTTP and FTP sharing of the device, opened from the main screen of the offline mode. */
public class SharingJobsTest extends AppTestBase {

	final Application mApp = RuntimeEnvironment.getApplication();
	final NotificationManager mNM = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
	final String mLoopback = InetAddress.getLoopbackAddress().getHostAddress();

	@After
	public void resetPort() {
		// sPort is static and outlives the test, so it is set back to its default for the next
		// test.
		HttpSharingServer.sPort = 8080;
	}

	static int freePort() throws IOException {
		// Port 0 asks the OS for a free port, and the socket is closed on return so the server can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	String fetch(String path) throws IOException {
		return new String(new URL("http://" + mLoopback + ":" + HttpSharingServer.sPort + path).openStream().readAllBytes());
	}

	static View withText(View v, String text) {
		// Searches the view tree depth-first for the first TextView whose text equals text, and
		// returns null if there is none.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		View found = null;
		// The loop stops at the first match found in a child's subtree.
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			found = withText(((ViewGroup) v).getChildAt(i), text);
		return found;
	}

	@Test
	public void httpSharingServesPageAndFiles() throws Exception {
		HttpSharingServer.sPort = freePort();
		writeFile(new File(Environment.getExternalStorageDirectory(), "share.txt"), "shared");
		MainActivity main = offlineMain();
		tapQuickAction(main, R.string.HttpSharing);
		HttpSettingsForm form = startNext(main);
		Button button = (Button) form.findViewById(R.id.jettyBtn);
		button.performClick();
		ServiceController<HttpService> service = Robolectric.buildService(HttpService.class,
				shadowOf(form).getNextStartedService()).create().startCommand(0, 1);
		assertEquals(form.getString(R.string.StopServer), button.getText().toString());
		// The first console line must show the index page's address ending in
		// ":8080/www_root/index.html".
		assertTrue(texts(form.findViewById(R.id.console2)).get(0).contains(":8080/www_root/index.html"));
		assertTrue(fetch("/www_root/index.html").contains(form.getString(R.string.app_name) + " - HTTP sharing"));
		assertTrue(fetch("/files/").contains("share.txt"));
		assertEquals("shared", fetch("/files/share.txt"));
		button.performClick();
		// The form's stop only reaches the shadow's queue, so the service is destroyed by hand to
		// close its socket.
		assertEquals(HttpService.class.getName(), shadowOf(form).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertEquals(form.getString(R.string.StartServer), button.getText().toString());
		// Only a refused connection passes; any reply means the server is still open and the test
		// fails.
		try {
			fetch("/www_root/index.html");
			throw new AssertionError("still serving");
		} catch (ConnectException e) {
		}
	}

	@Test
	public void httpSharingOnAPortInUseStopsTheService() throws Exception {
		try (ServerSocket taken = new ServerSocket(0)) {
			HttpSharingServer.sPort = taken.getLocalPort();
			// The port is still held by taken, so the service cannot bind to it and must stop
			// itself.
			HttpService service = Robolectric.buildService(HttpService.class).create().startCommand(0, 1).get();
			assertTrue(shadowOf(service).isStoppedBySelf());
		}
	}

	/** Whether a notification is shown that opens the screen named by its extra. */
	boolean notified(String screen) {
		return shadowOf(mNM).getAllNotifications().stream()
				.anyMatch(n -> shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra(screen, false));
	}

	@Test
	public void httpAndNetworkNotificationsStayApart() throws Exception {
		ServiceController<HttpService> http = Robolectric.buildService(HttpService.class).create();
		// A sync-all task runs to its end while HttpService is alive, and the HTTP notification
		// must survive it.
		runNetworkServiceToEnd(taskIntent(new SyncAllTask()));
		assertTrue(notified("HttpSettingsForm"));
		Intent failing = taskIntent(new UploadTask("Root", "0", "/missing/a.txt", null));
		// The failing upload leaves the network service's notification behind. Destroying
		// HttpService must then remove only its own notification.
		startNetworkService(failing);
		http.destroy();
		assertFalse(notified("HttpSettingsForm"));
		assertTrue(notified("NetActivtiesForm"));
	}

	@Test
	public void ftpSharingServesBaseFolder() throws Exception {
		mApp.getSharedPreferences("SME_PREFS", Context.MODE_PRIVATE).edit().putInt(ServerControlActivity.PORT_TAG, 0).commit();
		writeFile(new File(mSettings.getBaseFolder(), "share.txt"), "shared");
		MainActivity main = offlineMain();
		tapQuickAction(main, R.string.FtpSharing);
		ServerControlActivity form = startNext(main);
		View root = form.findViewById(android.R.id.content);
		withText(root, form.getString(R.string.StartServer)).performClick();
		String status = texts(root).get(0);
		// Takes the digits between the last ':' and the final '/' of the status text. For example,
		// "...:2121/" gives 2121.
		int port = Integer.parseInt(status.replaceAll("(?s).*:(\\d+)/$", "$1"));
		try (Socket s = new Socket(mLoopback, port)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			assertTrue(in.readLine().startsWith("220"));
			// Anonymous login, then SIZE: "213 6" is the reply code with the 6-byte length of
			// "shared".
			for (String[] step : new String[][] { { "USER anonymous", "331" }, { "PASS guest", "230" },
					{ "SIZE share.txt", "213 6" } }) {
				// FTP needs CRLF line ends, so the command is printed with an explicit "\r\n" and
				// flushed, not written with println.
				out.print(step[0] + "\r\n");
				out.flush();
				assertTrue(step[0], in.readLine().startsWith(step[1]));
			}
		}
		withText(root, form.getString(R.string.StopServer)).performClick();
		// After stopping, the last text in the view tree reads Start again.
		assertEquals(form.getString(R.string.StartServer), texts(root).get(texts(root).size() - 1));
		try {
			// A refused connection shows the FTP server has closed its port.
			new Socket(mLoopback, port).close();
			throw new AssertionError("still serving");
		} catch (ConnectException e) {
		}
	}
}
