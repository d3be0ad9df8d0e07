/*
 * Stand-in for org.swiftp.ServerControlActivity, the control screen of the outside FTP-sharing
 * library, which is not in the tree. It starts and stops an FTP server (Apache FtpServer) over the
 * folder that the local file browser starts in, and shows the address it listens at. Anyone may
 * log in as "anonymous" and read and write that folder.
 */
package org.swiftp;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import ta.smestorageg.R;
import ta.smestorageg.forms.BaseActivity;

public class ServerControlActivity extends BaseActivity {

	/**
	 * Key of the port in the app's preferences (SME_PREFS). 0 lets the system pick a free port;
	 * the address shown is the one actually bound.
	 */
	public static final String PORT_TAG = "FTP_PORT";
	public static final int DEFAULT_PORT = 2121;

	/**
	 * The server outlives the screen, so sharing goes on until Stop is pressed or the process
	 * ends.
	 */
	static FtpServer sServer;
	static int sPort;

	TextView mStatus;
	Button mButton;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);

		mStatus = new TextView(this);
		mStatus.setTextSize(18);
		mStatus.setTextIsSelectable(true);
		layout.addView(mStatus);

		mButton = new Button(this);
		mButton.setOnClickListener(this);
		layout.addView(mButton);

		setContentView(layout);

		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
		}

		updateViews();
	}

	@Override
	public void onClick(View view) {
		if (view == mButton) {
			if (sServer == null) {
				startServer();
			} else {
				sServer.stop();
				sServer = null;
			}
			updateViews();
		}
	}

	void startServer() {
		try {
			BaseUser user = new BaseUser();
			user.setName("anonymous");
			user.setHomeDirectory(getSettings().getBaseFolderPath());
			List<Authority> auths = new ArrayList<Authority>();
			auths.add(new WritePermission());
			user.setAuthorities(auths);

			UserManager users = new PropertiesUserManagerFactory().createUserManager();
			users.save(user);

			ListenerFactory lf = new ListenerFactory();
			lf.setPort(getSharedPreferences("SME_PREFS", Context.MODE_PRIVATE).getInt(PORT_TAG, DEFAULT_PORT));
			Listener listener = lf.createListener();

			FtpServerFactory sf = new FtpServerFactory();
			sf.setUserManager(users);
			sf.addListener("default", listener);

			FtpServer server = sf.createServer();
			server.start();
			sPort = listener.getPort();
			sServer = server;
		} catch (Exception e) {
			showErr(getString(R.string.error_title), e);
		}
	}

	void updateViews() {
		if (sServer != null) {
			mStatus.setText(getString(R.string.ServerRunning) + ":\nftp://" + getAddress() + ":" + sPort + "/");
			mButton.setText(R.string.StopServer);
		} else {
			mStatus.setText("");
			mButton.setText(R.string.StartServer);
		}
	}

	/**
	 * The first IPv4 address that is not the loopback one; the loopback address if there is none.
	 */
	static String getAddress() {
		try {
			for (Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); nis.hasMoreElements();) {
				for (Enumeration<InetAddress> ias = nis.nextElement().getInetAddresses(); ias.hasMoreElements();) {
					InetAddress ia = ias.nextElement();
					if (ia instanceof Inet4Address && !ia.isLoopbackAddress()) {
						return ia.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
		}
		return InetAddress.getLoopbackAddress().getHostAddress();
	}
}
