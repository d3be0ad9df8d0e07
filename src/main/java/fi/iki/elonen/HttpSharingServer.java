/*
 * Serves two URI trees over HTTP through NanoHTTPD. serve picks the tree with isUnder and maps the
 * rest of the URI to a file through getFile, which rejects any path whose canonical form leaves
 * the root. Web-root files are sent inline; storage folders come back as an HTML list from
 * listFolder, and storage files as downloads. encode and escape make names usable in links and
 * HTML. A URI that matches nothing gets 404, and an IOException gets 500 with its message.
 */
package fi.iki.elonen;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * HTTP server of the HTTP sharing service. /www_root/... is served from the web root that the
 * service unpacked, and /files/... from the phone's external storage: a folder as a list of links,
 * a file as a download.
 */
public class HttpSharingServer extends NanoHTTPD {

	/** Port the server listens on. HttpSettingsForm prints the default. */
	public static int sPort = 8080;

	static final String WEB_PREFIX = "/www_root";
	static final String FILES_PREFIX = "/files";

	File mWebRoot;
	String mAppName;

	/**
	 * sPort is read only here, so a new value only affects servers built after it is set.
	 */
	public HttpSharingServer(File webRoot, String appName) {
		super(sPort);
		mWebRoot = webRoot;
		mAppName = appName;
	}

	@Override
	public Response serve(IHTTPSession session) {
		String uri = session.getUri();
		try {
			// isUnder is used instead of startsWith so that "/www_rootx" does not count as under
			// "/www_root".
			if (isUnder(uri, WEB_PREFIX)) {
				String path = uri.substring(WEB_PREFIX.length());
				// Both "/www_root" and "/www_root/" show index.html.
				if (path.length() == 0 || path.equals("/")) {
					path = "/index.html";
				}
				File file = getFile(mWebRoot, path);
				// A folder under the web root is not listed; it falls through to 404, as does a
				// null from getFile.
				if (file != null && file.isFile()) {
					return newFixedLengthResponse(Response.Status.OK,
							getMimeTypeForFile(file.getName()),
							new FileInputStream(file), file.length());
				}
			} else if (isUnder(uri, FILES_PREFIX)) {
				String path = uri.substring(FILES_PREFIX.length());
				// For "/files" the path is empty, so the storage root itself is listed; getFile
				// allows that through its equals check.
				File file = getFile(Environment.getExternalStorageDirectory(), path);
				if (file != null && file.isDirectory()) {
					return newFixedLengthResponse(Response.Status.OK,
							"text/html; charset=utf-8", listFolder(file, path));
				} else if (file != null && file.isFile()) {
					Response res = newFixedLengthResponse(Response.Status.OK,
							getMimeTypeForFile(file.getName()),
							new FileInputStream(file), file.length());
					// The attachment disposition makes a browser save the file instead of showing
					// it.
					res.addHeader("Content-Disposition", "attachment");
					return res;
				}
			}
		} catch (IOException e) {
			// This catches failures of the canonical-path lookups, of opening the file
			// (FileNotFoundException is an IOException) and of encode.
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR,
					NanoHTTPD.MIME_PLAINTEXT, e.getMessage());
		}
		return newFixedLengthResponse(Response.Status.NOT_FOUND,
				NanoHTTPD.MIME_PLAINTEXT, "Not found");
	}

	static boolean isUnder(String uri, String prefix) {
		// For the prefix "/files", "/files" and "/files/a" match, but "/filesx" does not.
		return uri.equals(prefix) || uri.startsWith(prefix + "/");
	}

	/**
	 * The file at path under root, or null when the path leads out of root.
	 */
	static File getFile(File root, String path) throws IOException {
		String rootPath = root.getCanonicalPath();
		File file = new File(root, path);
		String filePath = file.getCanonicalPath();
		// The separator suffix keeps a sibling such as "/sdcard2" from passing for the root
		// "/sdcard".
		if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath + File.separator)) {
			return null;
		}
		return file;
	}

	String listFolder(File folder, String path) throws IOException {
		if (!path.endsWith("/")) {
			path = path + "/";
		}
		StringBuilder html = new StringBuilder();
		html.append("<html><head><meta charset=\"utf-8\"><title>").append(escape(mAppName))
				.append("</title></head><body>\n<h2>").append(escape(path)).append("</h2>\n<ul>\n");
		if (!path.equals("/")) {
			// The search starts before the trailing slash: "/a/b/" gives "/a/", and "/a/" gives
			// "/".
			String parent = path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
			html.append("<li><a href=\"").append(FILES_PREFIX).append(encode(parent))
					.append("\">..</a></li>\n");
		}
		File[] files = folder.listFiles();
		// listFiles gives null for an unreadable folder; it is then shown as empty.
		if (files == null) {
			files = new File[0];
		}
		// Files are sorted by their full path string, so folders and files are mixed.
		Arrays.sort(files);
		for (File f : files) {
			// The slash on folder names makes their links end in "/", as the parent computation
			// expects.
			String name = f.isDirectory() ? f.getName() + "/" : f.getName();
			html.append("<li><a href=\"").append(FILES_PREFIX).append(encode(path + name))
					.append("\">").append(escape(name)).append("</a>");
			if (f.isFile()) {
				html.append(" (").append(f.length()).append(" bytes)");
			}
			html.append("</li>\n");
		}
		html.append("</ul>\n</body></html>\n");
		return html.toString();
	}

	/** Percent-encodes each segment of a path. */
	static String encode(String path) throws IOException {
		StringBuilder res = new StringBuilder();
		// The limit -1 keeps the trailing empty segment, so "/a/" is rebuilt as "/a/".
		String[] parts = path.split("/", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				res.append('/');
			}
			// URLEncoder writes a space as "+", which in a path would be a literal plus; a real
			// "+" is already "%2B".
			res.append(URLEncoder.encode(parts[i], "UTF-8").replace("+", "%20"));
		}
		return res.toString();
	}

	static String escape(String text) {
		// "&" is replaced first, so the ampersands of the later entities are not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
