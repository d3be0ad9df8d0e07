/*
 * Keeps the app's settings in one private SharedPreferences file named "SME_PREFS": login details,
 * server address, sync schedule, local and server folders, and on/off flags. Every setter writes
 * and commits at once through one of the private setValue overloads. Getters read back with a
 * fixed default when a key is missing. SSL mode and EU mode are not stored as flags: they are read
 * from the stored server address and changed by rewriting it. The sync period and the last sync
 * time together give the next sync time, which feeds the sync info text.
 */
package ta.smestorageg.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import ta.smestorageg.R;
import ta.smestorageg.forms.BaseActivity;

public class SettingsStore {
	/**
	 * Folder name used for the default base folder and appended by setBaseFolder. It is not final,
	 * because the constructor may replace it for library builds.
	 */
	String BASE_FOLDER_NAME = "SmeStorage";
	final static String ADD_OLD_SYNC = "0x07"; // Call the Addolddir4sync
												// action
	final static String DELON_SYNC = "DEL_ON SYNC"; // Delete on sync

	final static String AUTO_SYNC_MODE_TAG = "0x10"; // Do we have autosync
														// mode, and what is the
														// sync period (zero for
														// none).

	final static String LAST_SYNC_TAG = "0x12"; // Time of the last sync.

	final static String AUTH_VAL_TAG = "0x03"; // The authorization valueholds
												// the authorization
												// information
												// returned by the server.
	final static String AUTOLOGINCODE = "autologincode";
	final static String AUTO_LOGIN_TAG = "0x06"; // Whether to log in
													// automatically.

	final static String USER_NAME_TAG = "0x01"; // The Usernamevalue holds the
												// user name we login into.
	final static String USER_PASS_TAG = "0x02"; // The Userpassvalue holds the
												// password for the user
												// name we
												// login into.

	final static String CUR_CUR_TAG = "0x05"; // The CurcurValue references the
												// current folder ID we are
												// showing

	final static String SRV_ADR_TAG = "0x08"; // The Servadrvalue references the
												// current server address used.

	final static String SIMPLE_MODE_TAG = "0x09"; // Show only necessary items
													// "Make it simple"

	final static String PIN_VALUE_TAG = "PIN_VALUE_TAG";
	/**
	 * Every setSSLMode call sets this flag back to false.
	 */
	final static String HACKED_SSL_TAG = "HACKED_SSL_TAG";

	/**
	 * Holds the absolute path saved by setBaseFolder. If the key is missing or empty,
	 * getBaseFolder falls back to the default folder.
	 */
	final static String BASE_FOLDER_TAG = "BASE_FOLDER_TAG";
	final static String ENABLE_NOTIF_TAG = "ENABLE_NOTIF_TAG";
	final static String NOTES_FOLDER_ID = "NOTES_FOLDER_ID";
	final static String NOTES_FOLDER_NAME = "NOTES_FOLDER_NAME";
	final static String USE_CACHE = "USE_CACHE";
	/**
	 * getPicUploadFolderPath and setPicUploadFolderPath read and write this key.
	 */
	final static String PIC_UPLOAD_FOLDER_NAME = "PIC_UPLOAD_FOLDER_NAME";
	/**
	 * The stored key string differs from the constant's name. Values already saved live under this
	 * string, so changing it would lose them.
	 */
	final static String PIC_UPLOAD_FOLDER_ID = "SRV_PICK_UPLOAD_FOLDER_ID";
	final static String PIC_LOCAL_FOLDER_PATH = "PIC_LOCAL_FOLDER_PATH";
	final static String ENABLE_PIC_AUTO_UPLOAD = "ENABLE_PIC_AUTO_UPLOAD";
	final static String WIFI_ONLY = "WIFI_ONLY";
	final static String LOG_LEVEL_TAG = "LOG_LEVEL_TAG";

	Context mCtx;
	SharedPreferences mPrefs;

	public SettingsStore(Context ctx) {
		mCtx = ctx;
		// In library builds the folder is named after the app, with each character outside
		// [a-zA-Z0-9.-] replaced by an underscore, e.g. "My App!" becomes "My_App_".
		if (ctx instanceof BaseActivity && ((BaseActivity) ctx).isLib()){
			BASE_FOLDER_NAME = mCtx.getString(R.string.app_name).replaceAll("[^a-zA-Z0-9.-]", "_");
		}
		// All instances open the same private file, so a SettingsStore created anywhere with any
		// Context sees the same values.
		mPrefs = ctx.getSharedPreferences("SME_PREFS", Context.MODE_PRIVATE);
	}

	public Context getContext() {
		return mCtx;
	}

	/**
	 * Each overload opens its own editor and commits synchronously. The overload is picked by the
	 * argument's static type, and that matters: SharedPreferences throws ClassCastException when
	 * getLong reads a key stored as an int. LAST_SYNC_TAG must therefore always be written as a
	 * long.
	 */
	private void setValue(String tag, long value) {
		Editor editor = mPrefs.edit();
		editor.putLong(tag, value);
		editor.commit();
	}

	/**
	 * A null value removes the key, so the matching getter returns its default afterwards.
	 */
	private void setValue(String tag, String value) {
		Editor editor = mPrefs.edit();
		if (value == null) {
			editor.remove(tag);
		} else {
			editor.putString(tag, value);
		}
		editor.commit();
	}

	private void setValue(String tag, int value) {
		Editor editor = mPrefs.edit();
		editor.putInt(tag, value);
		editor.commit();
	}

	private void setValue(String tag, boolean value) {
		Editor editor = mPrefs.edit();
		editor.putBoolean(tag, value);
		editor.commit();
	}

	public void setLastSyncTime() {
		setValue(LAST_SYNC_TAG, System.currentTimeMillis());
	}

	public long getLastSyncTime() {
		return mPrefs.getLong(LAST_SYNC_TAG, 0);
	}

	/**
	 * Also resets the last sync time to now, so the new period counts from this change. For
	 * example, setting 12 at 08:00 makes the next sync due at 20:00.
	 */
	public void setAutoSyncHours(int value) {
		setValue(AUTO_SYNC_MODE_TAG, value);
		setValue(LAST_SYNC_TAG, System.currentTimeMillis());
	}

	/**
	 * A period of -1 means sync when the app starts, not on a timer.
	 */
	public boolean hasStartupSync() {
		return mPrefs.getInt(AUTO_SYNC_MODE_TAG, 0) == -1;
	}

	public int getSyncPeriodHours() {
		return mPrefs.getInt(AUTO_SYNC_MODE_TAG, 0);
	}

	public long getNextSyncTime() {
		long last_sync = getLastSyncTime();
		int hours = getSyncPeriodHours();
		// Covers both disabled (0) and startup-only (-1) modes: 0 means no timed sync.
		if (hours <= 0)
			return 0;
		// Adds the period in milliseconds. For example, 2 hours adds 7,200,000 ms to the last sync
		// time.
		return last_sync + 1000 * 60 * 60 * hours;
	}

	/**
	 * Removes the token, the auto-login flag and both credentials in one commit. The AUTOLOGINCODE
	 * key is not among the removed keys.
	 */
	public void removeUser() {
		Editor editor = mPrefs.edit();
		editor.remove(AUTH_VAL_TAG);
		editor.remove(AUTO_LOGIN_TAG);
		editor.remove(USER_NAME_TAG);
		editor.remove(USER_PASS_TAG);
		editor.commit();
	}

	public void setUser(String user_name, String user_pass) {
		Editor editor = mPrefs.edit();
		editor.putString(USER_NAME_TAG, user_name);
		editor.putString(USER_PASS_TAG, user_pass);
		editor.commit();
	}

	/**
	 * A null argument removes the matching key instead of storing it.
	 */
	public void setAuthToken(String auth_val, String auto_login) {
		setValue(AUTH_VAL_TAG, auth_val);
		setValue(AUTOLOGINCODE, auto_login);
	}

	public void clearSettings() {
		Editor editor = mPrefs.edit();
		editor.clear();
		editor.commit();
	}

	public void setAddOldDir4Sync() {
		setValue(ADD_OLD_SYNC, false);
	}

	public void setSrvAdr(String srv_adr) {
		setValue(SRV_ADR_TAG, srv_adr);
	}

	public String getSrvAdr() {
		// Falls back to the entry_point string resource when no address has been saved.
		return mPrefs.getString(SRV_ADR_TAG, mCtx.getString(R.string.entry_point));
	}

	public void setSSLMode(boolean vale) {
		setHackedSSL(false);
		try {
			final String https = "https";
			final String http = "http";
			String adr_ = getSrvAdr();
			if (vale) {
				if (!adr_.toLowerCase().startsWith(https)) {
					adr_ = https + adr_.substring(http.length());
					setSrvAdr(adr_);
				}
			} else {
				if (adr_.toLowerCase().startsWith(https)) {
					adr_ = http + adr_.substring(https.length());
					setSrvAdr(adr_);
				}
			}
		} catch (Exception err) {
		}
	}

	public boolean isSSLModeOn() {
		// Any address that does not begin with "http:" (case-insensitive) counts as SSL, including
		// one with no scheme.
		return !getSrvAdr().toUpperCase().startsWith("HTTP:");
	}

	public void setSimpleMode(boolean vale) {
		setValue(SIMPLE_MODE_TAG, vale);
	}

	public String getUserName() {
		return mPrefs.getString(USER_NAME_TAG, null);
	}

	public String getUserPass() {
		return mPrefs.getString(USER_PASS_TAG, null);
	}

	public String getAuthToken() {
		return mPrefs.getString(AUTH_VAL_TAG, null);
	}

	public boolean doAutoLogin() {
		return mPrefs.getBoolean(AUTO_LOGIN_TAG, false);
	}

	public void setDoAutoLogin(boolean yes) {
		setValue(AUTO_LOGIN_TAG, yes);
	}

	public boolean isSimpleModeOn() {
		return mPrefs.getBoolean(SIMPLE_MODE_TAG, true);
	}

	/**
	 * Only -1, 24, 12, 2 and 0 add a description. Any other period returns just the "AutoSync "
	 * prefix.
	 */
	public String getAutoSyncLabel() {
		String auto_sync_lbl = mCtx.getString(R.string.AutoSync) + " ";
		switch (getSyncPeriodHours()) {
		case -1:
			auto_sync_lbl += mCtx.getString(R.string.OnApplicationStart);
			break;
		case 24:
			auto_sync_lbl += mCtx.getString(R.string.Onceaday);
			break;
		case 12:
			auto_sync_lbl += mCtx.getString(R.string.Twiceaday);
			break;
		case 2:
			auto_sync_lbl += mCtx.getString(R.string.Everytwohours);
			break;
		case 0:
			auto_sync_lbl += mCtx.getString(R.string.disabled);
			break;
		}
		return auto_sync_lbl;
	}

	public String getSyncInfoText() {
		StringBuilder res = new StringBuilder();
		res.append(getAutoSyncLabel());
		long next_sync = getNextSyncTime();
		// Disabled and startup modes give 0, so no date is appended for them.
		if (next_sync > 0) {
			try {
				// Formats with the device's default locale, using short date and time styles.
				String date = DateFormat.getDateTimeInstance(DateFormat.SHORT,
						DateFormat.SHORT).format(new Date(next_sync));
				res.append(mCtx.getString(R.string.Nextsynctime));
				res.append(date);
			} catch (Exception err) {
			}
		}
		return res.toString();
	}

	public int getLogLevel() {
		return mPrefs.getInt(LOG_LEVEL_TAG, 0);
	}

	public void setLogLevel(int level) {
		setValue(LOG_LEVEL_TAG, level);
	}

	public boolean doDelOnSync() {
		return mPrefs.getBoolean(DELON_SYNC, false);
	}

	public void setDoDelOnSync(boolean delete) {
		setValue(DELON_SYNC, delete);
	}

	public String getAutoLoginCode() {
		return mPrefs.getString(AUTOLOGINCODE, null);
	}

	public void setEUMode(boolean vale) {
		try {
			String adr_ = getSrvAdr();
			final String eu_string = "eu.";
			final String slash_string = "//";
			final String www_string = "www.";
			String adr = adr_.toLowerCase();
			int eu_index = adr.indexOf(eu_string);
			int host_end_index = adr.indexOf(slash_string);
			int www_index = adr.indexOf(www_string);
			if (www_index != -1) {
				host_end_index = www_index + www_string.length();
			} else {
				host_end_index += slash_string.length();
			}
			if (vale) {
				if (eu_index == -1) {
					String fixed_adr = adr_.substring(0, host_end_index)
							+ eu_string + adr_.substring(host_end_index);				
					setSrvAdr(fixed_adr);
				}
			} else {
				if (eu_index != -1) {
					String fixed_adr = adr_.substring(0, host_end_index)
							+ adr_.substring(eu_index + eu_string.length());
					setSrvAdr(fixed_adr);
				}
			}
		} catch (Exception err) {
		}
	}

	public boolean isEUModeOn() {
		// Matches "eu." anywhere in the address, ignoring case.
		return getSrvAdr().toUpperCase().indexOf("EU.") != -1;
	}

	public String getPinCode() {
		return mPrefs.getString(PIN_VALUE_TAG, null);
	}

	public void setPinCode(String pin_value) {
		setValue(PIN_VALUE_TAG, pin_value);
	}

	public void setHackedSSL(boolean vale) {
		setValue(HACKED_SSL_TAG, vale);
	}
	
	public boolean isHackedSSL() {
		return mPrefs.getBoolean(HACKED_SSL_TAG, false);
	}
	
	/**
	 * Uses the saved path if it is non-empty, otherwise <external storage>/BASE_FOLDER_NAME. The
	 * folder is created if it is missing, and IOException is thrown only when it neither exists
	 * nor can be created.
	 */
	public File getBaseFolder() throws IOException{
		String saved = mPrefs.getString(BASE_FOLDER_TAG, null);
		File result;
		if (saved != null && saved.length() > 0) {
			result = new File(saved);
		} else {
			result = new File(Environment.getExternalStorageDirectory(), BASE_FOLDER_NAME);
		}
		if (!(result.exists() || result.mkdirs())){
			throw new IOException("Cannot access application folder.");
		}
		return result;
	}
	
	public String getBaseFolderPath() throws IOException{
		return getBaseFolder().getAbsolutePath();
	}
	
	/**
	 * Stores the path without creating it, appending BASE_FOLDER_NAME unless the path already ends
	 * with it. For example, "/sdcard/x" becomes "/sdcard/x/SmeStorage".
	 */
	public void setBaseFolder(File path){
		if (path.getAbsolutePath().endsWith(BASE_FOLDER_NAME)){
			setValue(BASE_FOLDER_TAG, path.getAbsolutePath());			
		}else{
			setValue(BASE_FOLDER_TAG, new File(path, BASE_FOLDER_NAME).getAbsolutePath());			
		}
	}
	
	public void enableNotifications(boolean vale) {
		setValue(ENABLE_NOTIF_TAG, vale);
	}
	
	public boolean hasNotifications() {
        return mPrefs.getBoolean(ENABLE_NOTIF_TAG, true);
	}

	public String getServerNotesFolderID() {
		return mPrefs.getString(NOTES_FOLDER_ID, null);
	}

	public String getServerNotesFolderName() {
		return mPrefs.getString(NOTES_FOLDER_NAME, null);
	}

	public void setServerNotesFolderID(String folder_id) {
		setValue(NOTES_FOLDER_ID, folder_id);
	}

	public void setServerNotesFolderName(String folder_name) {
		setValue(NOTES_FOLDER_NAME, folder_name);
	}

	public boolean useCache() {
		return mPrefs.getBoolean(USE_CACHE, true);
	}
	
	public void setUseCache(boolean use_cache) {
		setValue(USE_CACHE, use_cache);
	}

	public String getPicUploadFolderID() {
		return mPrefs.getString(PIC_UPLOAD_FOLDER_ID, null);
	}
	
	public String getPicUploadFolderPath() {
		return mPrefs.getString(PIC_UPLOAD_FOLDER_NAME, null);
	}
	
	public void setPicUploadFolderPath(String path) {
		setValue(PIC_UPLOAD_FOLDER_NAME, path);
	}

	public void setPicUploadFolderID(String id) {
		setValue(PIC_UPLOAD_FOLDER_ID, id);
	}
	
	public boolean isPicUploadEnabled() {
		return mPrefs.getBoolean(ENABLE_PIC_AUTO_UPLOAD, false);
	}
	
	public void setPicAUtoUpload(boolean enabled) {
		setValue(ENABLE_PIC_AUTO_UPLOAD, enabled);
	}	

	/**
	 * Returns the flag written by setOnWiFiOnly, false by default.
	 */
	public boolean isOnWiFi() {
		return mPrefs.getBoolean(WIFI_ONLY, false);
	}
	
	public void setOnWiFiOnly(boolean wifi_only) {
		setValue(WIFI_ONLY, wifi_only);
	}
	
	public String getLocalPicFolder(){
		return mPrefs.getString(PIC_LOCAL_FOLDER_PATH, null);
	}
	
	public void setLocalPicFolder(String path){
		setValue(PIC_LOCAL_FOLDER_PATH, path);
	}    
}
