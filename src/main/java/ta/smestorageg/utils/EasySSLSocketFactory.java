/*
 * Builds the TLS sockets that Apache HttpClient's https scheme asks for, all from one SSLContext
 * made on first use with the trust manager defined in getSSLContext. HttpClient either calls
 * createSocket and then connectSocket for a direct connection, or the four-argument createSocket
 * to put TLS on top of a socket it already holds.
 */
package ta.smestorageg.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The https socket factory of HttpRequest.getClient2(), used only when the user has turned on the
 * 'hacked SSL' setting: it accepts any server certificate and does not check the host name.
 */
public class EasySSLSocketFactory implements LayeredSocketFactory {
	SSLContext mSSLContext;

	/**
	 * The lock makes concurrent first calls build only one context, which every later socket
	 * shares.
	 */
	synchronized SSLContext getSSLContext() throws IOException {
		if (mSSLContext == null) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} }, null);
				mSSLContext = context;
			}
			catch (Exception e) {
				// Any failure from getInstance or init becomes an IOException, which keeps the
				// socket methods' signatures; only the message is kept.
				throw new IOException(e.getMessage());
			}
		}
		return mSSLContext;
	}

	public Socket createSocket() throws IOException {
		return getSSLContext().getSocketFactory().createSocket();
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
			int localPort, HttpParams params) throws IOException {
		Socket sslsock = (sock != null) ? sock : createSocket();
		// Binding happens only when a local address or port is asked for; Math.max turns a
		// negative port into 0, meaning any free port.
		if ((localAddress != null) || (localPort > 0)) {
			sslsock.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
		}
		// A timeout of 0 in the params makes connect wait with no limit.
		sslsock.connect(new InetSocketAddress(host, port),
				HttpConnectionParams.getConnectionTimeout(params));
		sslsock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return sslsock;
	}

	public boolean isSecure(Socket sock) {
		return true;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException {
		// This wraps an already connected plain socket, such as one through a proxy, in TLS for
		// host and port.
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
