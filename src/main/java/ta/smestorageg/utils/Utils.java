package ta.smestorageg.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import fr.zenritix.xmleditor.AxelActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import ta.smestorageg.R;
import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.notes.NotesEditor;
import ta.smestorageg.webarchives.WebArchiveViewer;
import ta.smestorageg.xml.dataobjects.BusinessGroup;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/**
 * The Class Utils.
 */
public class Utils {

	/**
	 * Trys to show the file data with a suitable google cloud viewer.
	 * 
	 * @param ctx
	 *            the context activity
	 * @param file_id
	 *            the file id
	 */
	public static void showInCloudView(final Activity ctx,
			final String file_id) {
		// The URL is built on a new thread, and showUrlInBrowser is called from that thread too.
		// Any exception is only logged; the user sees nothing.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					SettingsStore settings = new SettingsStore(ctx);
					// The server address is joined to "index.php" directly, so it must already end
					// with '/'.
					String url = settings.getSrvAdr()
							+ "index.php?p=view&viewer=google&id=" + file_id
							+ "&autologin=" + settings.getAutoLoginCode();
					showUrlInBrowser(ctx, url);
				} catch (Exception e) {
					SMELogger.addLog(ctx, "showFileInBrowser", e);
				}

			}
		}).start();
	}

	/**
	 * Show url in browser.
	 * 
	 * @param ctx
	 *            The context activity
	 * @param url
	 *            the url
	 */
	public static void showUrlInBrowser(Activity ctx, String url) {
		try {
			Intent browserIntend = new Intent(Intent.ACTION_VIEW);
			browserIntend.setData(Uri.parse(url));
			ctx.startActivityForResult(browserIntend, BaseActivity.REQUEST_NONE);
		} catch (Exception e) {
			SMELogger.addLog(ctx, "showUrlInBrowser", e);
		}
	}

	/**
	 * Tries to show the file in the view attached to the application.
	 * 
	 * @param ctx
	 *            the ctx
	 * @param file_id
	 *            the file id
	 */
	public static void showFileInBrowser(final Activity ctx,
			final String file_id) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					SettingsStore settings = new SettingsStore(ctx);
					String url = ServerCalls.getFileURL(settings, file_id,
							null, null, false);
					showUrlInBrowser(ctx, url);
				} catch (Exception e) {
					SMELogger.addLog(ctx, "showFileInBrowser", e);
				}

			}
		}).start();
	}

	/**
	 * Checks if is can be displayed by the built white native View.
	 * 
	 * @param ctx
	 *            The context activity
	 * @param file
	 *            the file
	 * @return true, if is can be displayed by the native View
	 */
	static boolean canViewInternally(Activity ctx, File file) {
		boolean ok = true;
		String ext = getFileExt(file.getName());
		// Each branch starts its own viewer. A true result tells the caller that an activity was
		// already launched and no other should be.
		if (ext.equals("webarchive")) {
			WebArchiveViewer.showWebArchive(ctx, file.getAbsolutePath());
		} else if (ext.equals("xml") || ext.equals("plist")
				|| ext.equals("webarchive")) {

			Intent intent = new Intent(ctx, AxelActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.fromFile(file));
			ctx.startActivityForResult(intent, 121);
		} else if (ext.equals("txt")) {
			Intent intent = new Intent(Intent.ACTION_EDIT,
					Uri.fromFile(file), ctx, NotesEditor.class);

			ctx.startActivityForResult(intent, 1);
		} else {
			// False only for extensions with no built-in viewer. showInDefApp then hands the file
			// to the system.
			ok = false;
		}
		return ok;
	}

	/**
	 * Shows the file in the default application.
	 * 
	 * @param ctx
	 *            The context activity
	 * @param file
	 *            the file
	 */
	public static void showInDefApp(Activity ctx, File file) {
		try {
			if (!canViewInternally(ctx, file)) {
				Intent intent = getDefaultApp(file);
				// If no installed app handles the intent, the start throws. The catch below logs
				// it and shows "Cannot open the file".
				ctx.startActivityForResult(intent, BaseActivity.REQUEST_NONE);
			}
		} catch (Exception e) {
			SMELogger.addLog(ctx, "showInDefApp", e);
			AlertDialog alert = new AlertDialog.Builder(ctx).create();
			alert.setMessage("Cannot open the file");
			alert.show();
		}
	}

	/**
	 * Give a file name will return the file mime type. Used for setting the
	 * file mime type before making file association. If mime type is undefined
	 * then image/jpg is assumed.
	 * 
	 * @param file
	 *            the file
	 * @return the file mime
	 */
	public static String getFileMime(String file) {
		MimeTypeMap mimer = MimeTypeMap.getSingleton();
		String ext = getFileExt(file);
		String mime = mimer.getMimeTypeFromExtension(ext);
		// Unknown extensions fall back to image/jpg, including names without a dot. For example,
		// "notes" yields extension "notes", which has no mapping.
		if (mime == null || mime.length() == 0) {
			mime = "image/jpg";
		}
		return mime;
	}

	/**
	 * Gives a file get the default application.
	 * 
	 * @param file
	 *            the file
	 * @return the default application on done not exist
	 */
	public static Intent getDefaultApp(File file) {
		MimeTypeMap mimer = MimeTypeMap.getSingleton();
		String ext = getFileExt(file.getName());
		// Unlike getFileMime, there is no fallback here, so an unknown extension leaves the intent
		// type null.
		String mime = mimer.getMimeTypeFromExtension(ext);
		Uri uri = Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, mime);
		return intent;
	}

	/**
	 * Get the Icons that are associated with the files.
	 * 
	 * @param ctx
	 *            the context activity
	 * @param file
	 *            the file
	 * @return the file icon ex
	 */
	public static Drawable getFileIconEx(Activity ctx, File file) {
		Drawable icon = null;
		Intent def_app = getDefaultApp(file);
		PackageManager pm = ctx.getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(def_app,
				PackageManager.MATCH_DEFAULT_ONLY);
		// The first matching activity supplies the icon. The result is null when nothing handles
		// the file's type.
		if (activities.size() > 0) {
			icon = activities.get(0).loadIcon(pm);
		}
		return icon;
	}

	/**
	 * Makeg view r url.
	 * 
	 * @param url
	 *            the url
	 * @return the string
	 */
	static String makegViewerURL(String url) {
		String base_url = "http://docs.google.com/viewer?url=";
		return base_url + url;
	}

	/**
	 * e.g., given "Before operators: /, :, +, -", returns "Before%20operators%3A%20%2F%2C%20%3A%2C%20%2B%2C%20-"
	 *
	 * @param s The string to encode.
	 * @return The encoded string.
	 */
	public static String encodeURIcomponent(String s){
	    StringBuilder o = new StringBuilder();
	    // The UTF-8 bytes are encoded, so a char above 127 becomes one escape per byte.
	    for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
	        char ch = (char) (b & 0xFF);
	        if (isUnsafe(ch)) {
	            o.append('%');
	            // Each escaped byte becomes two hex digits, for example ':' is 58, 58/16=3 and
	            // 58%16=10, giving "%3A".
	            o.append(toHex(ch / 16));
	            o.append(toHex(ch % 16));
	        }
	        else o.append(ch);
	    }
	    return o.toString();
	}

	/**
	 * Converts a digit in hex format .
	 * 
	 * @param ch
	 *            the ch
	 * @return the char
	 */
	private static char toHex(int ch){
	    // Maps 0-9 to '0'-'9' and 10-15 to 'A'-'F', for example 10 gives 'A'.
	    return (char)(ch < 10 ? '0' + ch : 'A' + ch - 10);
	}

	/**
	 * Returns true if a char is unsafe.
	 * 
	 * @param ch
	 *            the ch
	 * @return true, if is unsafe
	 */
	private static boolean isUnsafe(char ch){
	    // Chars above 127 are always escaped. Below that, only space and the listed punctuation
	    // are escaped, so '-', '.' and letters pass through.
	    if (ch > 127 || ch < 0)
	        return true;
	    return " %$&+,/:;=?@<>#%\"[]{}\\|^`".indexOf(ch) >= 0;
	}

	/**
	 * Checks if is valid mail.
	 * 
	 * @param email
	 *            the email to be verified
	 * @return true, if is valid mail
	 */
	public static boolean isValidMail(String email) {
		boolean ret = false;
		if (email != null && email.length() != 0) {
			if (email.indexOf("@") != -1 && email.indexOf(" ") == -1) {
				int i;
				int lastDot = -1;
				char check_char;
				int emailLenght = email.length();
				int atPosition = email.indexOf("@");
				String beforeAt = email.substring(0, atPosition);
				String afterAt = email.substring(atPosition + 1, emailLenght);
				if (!(beforeAt.length() == 0 || afterAt.length() == 0)) {
					if (email.charAt(atPosition - 1) == '.') {
						ret = false;
					} else if (email.charAt(atPosition + 1) == '.') {
						ret = false;
					} else {
						if (afterAt.indexOf(".") != -1) {
							lastDot = -1;
							for (i = 0; i < afterAt.length(); i++) {
								check_char = afterAt.charAt(i);

								// lastDot holds the previous char, not a position, so this rejects
								// ".." anywhere in the domain part.
								if (check_char == '.' && check_char == lastDot)
									return false;
								lastDot = check_char;
							}
							if (afterAt.indexOf("@") != -1)
								return false;

							int ind = 0;
							// Finds the index of the last '.' in the domain part. For
							// "mail.example.com" the search hits 4, then 12, then -1, so ind=12
							// and the suffix is "com".
							for (;;) {
								int newInd = afterAt.indexOf(".", ind + 1);
								if (newInd == ind || newInd == -1)
									break;
								ind = newInd;
							}
							String prefix = afterAt.substring(ind + 1);
							if (prefix.length() < 2 || prefix.length() > 5)
								return false;
							lastDot = -1;
							for (i = 0; i < beforeAt.length(); i++) {
								check_char = beforeAt.charAt(i);
								if (!((check_char >= '0' && check_char <= '9')
										|| (check_char >= 'A' && check_char <= 'Z')
										|| (check_char >= 'a' && check_char <= 'z')
										|| check_char == '.'
										|| check_char == '-'
										|| check_char == '_' || check_char == '+'))
									return false;
								// check on repeated '.'
								if (check_char == '.' && check_char == lastDot)
								{
									return false;
								}
								lastDot = check_char;
							}

							// Reached only when every check passed; every other path leaves false.
							ret = true;
						}
					}
				}
			}
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Opens dialog to send the mail. Content of the mail can be edited after
	 * Cancelibg must be implemented from the mail activity
	 * 
	 * @param ctx
	 *            the ctx
	 * @param subject
	 *            the subject
	 * @param text
	 *            the text
	 */
	public static void sendMail(Activity ctx, String subject, String text) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			ctx.startActivityForResult(intent, BaseActivity.REQUEST_NONE);
		} catch (Exception e) {
			SMELogger.addLog(ctx, "erro sending email", e);
		}
	}

	/**
	 * Gets the file icon.
	 * 
	 * @param file
	 *            the file
	 * @return the file icon
	 */
	public static int getFileIcon(File file) {
		// Stays -1 when the lookup throws. The exception is swallowed.
		int iconId = -1;

		try {
			String ext = getFileExt(file.getName());
			iconId = UiUtils.getFileIcon(ext);
		} catch (Exception e) {

		}
		return iconId;
	}

	/**
	 * Used for getting the file icons that will be uses in the list view to
	 * show files.
	 * 
	 * @param ctx
	 *            The context activity
	 * @param isRoot
	 *            is root
	 * @param files
	 *            the files that will be used
	 * @param has_thumbnaisl
	 *            the has_thumbnaisl
	 * @return the file items
	 */
	public static ListItem[] getFileItems(Activity ctx, boolean isRoot,
			File[] files, boolean has_thumbnaisl) {
		ListItem[] res;

		// Outside the root, a "../" entry takes index 0, so file i is stored at i+1.
		if (!isRoot) {
			res = new ListItem[files.length + 1];
			res[0] = new ListItem("../", -1);
			int curIcon;
			Drawable icon;
			String imagePath;
			for (int i = 0; i < files.length; i++) {
				imagePath = null;
				if (files[i].isDirectory()) {
					curIcon = R.drawable.ic_list_folder_ex;
					icon = null;
				} else {
					curIcon = -1;
					icon = getFileIconEx(ctx, files[i]);
					String ext = Utils.getFileExt(files[i].getName());
					// For png and jpg files, the absolute path is kept in mObject and the app icon
					// is dropped.
					if ("png".equals(ext) || "jpg".equals(ext)) {
						imagePath = files[i].getAbsolutePath();
						icon = null;

					} else if (icon == null) {
						curIcon = getFileIcon(files[i]);
					}
				}
				String name = files[i].getName();
				res[i + 1] = new ListItem(name, icon, curIcon);
				if (imagePath != null) {
					res[i + 1].mObject = imagePath;
				}
				// The thumbnail flag is set only here; root items keep the ListItem default.
				res[i + 1].mHaveThumbnials = has_thumbnaisl;
			}
		} else {
			res = new ListItem[files.length];
			int curIcon;
			Drawable icon;
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					curIcon = R.drawable.ic_list_folder_ex;
					icon = null;
				} else {
					curIcon = -1;
					// A resolved Drawable takes priority, and curIcon stays -1; the resource icon
					// is used only when no app matches.
					icon = getFileIconEx(ctx, files[i]);
					if (icon == null) {
						curIcon = getFileIcon(files[i]);
					}
				}
				String name = files[i].getName();
				res[i] = new ListItem(name, icon, curIcon);
			}
		}
		return res;
	}

	/**
	 * Sends the desired files.
	 * 
	 * @param ctx
	 *            The context activity
	 * @param subject
	 *            the subject
	 * @param text
	 *            the text
	 * @param file
	 *            the file to be sent
	 */
	public static void sendFile(Activity ctx, String subject, String text,
			File file) {
		sendFile(ctx, subject, text, file, null);
	}

	/**
	 * Sends the email.
	 * 
	 * @param ctx
	 *            The context activity
	 * @param subject
	 *            the subject
	 * @param text
	 *            the text
	 * @param file
	 *            the file
	 * @param mail
	 *            the mail
	 */
	public static void sendFile(Activity ctx, String subject, String text,
			File file, String mail) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);

			// The type comes from getFileMime, so unknown extensions are sent as image/jpg.
			intent.setType(getFileMime(file.getName()));
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			if (mail != null) {
				intent.putExtra(Intent.EXTRA_EMAIL,
						new String[] { mail });
			}
			intent.putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(file));

			ctx.startActivityForResult(intent, BaseActivity.REQUEST_NONE);
		} catch (Exception e) {
			SMELogger.addLog(ctx, "erro sending fail", e);
		}
	}

	/**
	 * Gets the file extension.
	 * 
	 * @param name
	 *            the name
	 * @return the file ext
	 */
	public static String getFileExt(String name) {
		String ext = "";
		try {
			// With no dot, lastIndexOf gives -1 and the whole name is returned lowercased:
			// "README" gives "readme", "a.tar.GZ" gives "gz". A null name is caught and gives "".
			ext = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
		} catch (Exception e) {
		}
		return ext;
	}

	/** The m selecte group. */
	public static BusinessGroup mSelectGroup;

	/** The m shared files. */
	public static CloudFileInfo[] mSharedFiles;

	/**
	 * Returns true when the Wi-Fi-only setting is off. When it is on, the result reports whether
	 * Wi-Fi is connected. Any exception on the way yields false.
	 */
	public static boolean isOnWiFi(Context ctx) {
		boolean res;
		try {
			SettingsStore settings = new SettingsStore(ctx);
			res = true;
			if (settings.isOnWiFi()) {
				ConnectivityManager cm = (ConnectivityManager) ctx
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				res = wifi.isConnected();
			}
		} catch (Exception e) {
			res = false;
		}
		return res;
	}

}
