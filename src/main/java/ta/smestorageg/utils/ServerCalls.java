/*
 * Builds request URLs for the storage server's RPC endpoint and, for most operations, sends them
 * and turns the response into data objects through XmlPullParsing. Nearly every method starts from
 * makeReqBuffer, which writes the server address, the auth token (or "*" when none is set) and the
 * function name. The method then appends its own query parameters and URL-encodes free text.
 * Methods whose names start with "make", and a few others, only return the URL string for the
 * caller to send. The rest send the request and return the parsed result or nothing, so failures
 * arrive as exceptions. Some flows need a fixed order of calls: upload init, transfer, then
 * commit; provider add steps 0, 1, then 3; background sync, then task lookup.
 */
package ta.smestorageg.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ta.smestorageg.xml.SMEServerError;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.AllProvidersInfo;
import ta.smestorageg.xml.dataobjects.AllSharedInfo;
import ta.smestorageg.xml.dataobjects.BackgroundTask;
import ta.smestorageg.xml.dataobjects.BucketsInfo;
import ta.smestorageg.xml.dataobjects.BusinessGroup;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.FileListData;
import ta.smestorageg.xml.dataobjects.FilesFilterData;
import ta.smestorageg.xml.dataobjects.LoginTokenData;
import ta.smestorageg.xml.dataobjects.OrgSharingOptions;
import ta.smestorageg.xml.dataobjects.ProviderInfo;
import ta.smestorageg.xml.dataobjects.ProviderMetaDataEx;
import ta.smestorageg.xml.dataobjects.RegData;
import ta.smestorageg.xml.dataobjects.RegFormData;
import ta.smestorageg.xml.dataobjects.SharedFileInfo;
import ta.smestorageg.xml.dataobjects.XmlData;

/**
 * A holder of static methods with no fields; all state they share, such as the server address and
 * the auth token, lives in the SettingsStore passed to each call.
 */
public class ServerCalls {
	
	/**
	 * Read the general registration form description from the server 
	 * @param params object with the existing SMEStorage connection settings 
	 * @return The generated object which contains registration form structure
	 */
	public static RegFormData getRegistrationForm(SettingsStore params) throws IOException, 
		SMEServerError, XmlPullParserException {
		RegFormData result = new RegFormData();
		// This call uses a path-style address under "api/" rather than rpc.php and carries no
		// token; fillRegData fills the new object in place, and that object is then returned.
		String url = params.getSrvAdr() + "api/*/getRegistrationForm/"; 
		XmlPullParsing.fillRegData(params, url, result);
		return result;
	}

	
	/**
	 * Starts every rpc.php request as "<server address>api/rpc.php?token=<token or
	 * *>&function=<name>" and adds "&fi_id=<id>" when fi_id is given. The server address is joined
	 * directly to "api/", so it must end with a separator. The result is a StringBuffer so callers
	 * can keep appending parameters. Example: with no token, "getProviders" and a null fi_id, the
	 * buffer ends in "rpc.php?token=*&function=getProviders".
	 */
	public static StringBuffer makeReqBuffer(SettingsStore settings, String function_name, String fi_id) {
		StringBuffer url = new StringBuffer();
		url.append(settings.getSrvAdr());
		url.append("api/rpc.php?token=");
		// With no token, "*" is sent in its place; the registration, login and activation calls
		// clear the token on purpose so they reach this branch.
		if(settings.getAuthToken() == null) {
			url.append("*");
		} 
		else {
			url.append(settings.getAuthToken());
		}
		url.append("&function=");
		url.append(function_name);
		// The id is appended as given, without URL encoding, so callers must pass ids that are
		// already safe in a query string.
		if(fi_id != null) {
			url.append("&fi_id=");
			url.append(fi_id);
		}
		return url;
	}

	/**
	 * Get new user registration
	 * @param settings
	 * @param regData the new user registration data
	 * @return new created user id 
	 */
	public static String doRegister(SettingsStore settings, RegData regData) throws IOException,
					SMEServerError, XmlPullParserException {
		// Clears any stored token so the request goes out with "*". A session that was active
		// before this call is lost, whether or not registration succeeds.
		settings.setAuthToken(null, null);
		StringBuffer url = makeReqBuffer(settings, "doRegistration", null);
		url.append("&us_name=");
		// Free-text fields are URL-encoded, while mPackageID and mSessionID below are appended
		// unchanged.
		url.append(URLEncoder.encode(regData.mUserName));
		url.append("&us_login=");
		url.append(URLEncoder.encode(regData.mUserLogin));
		url.append("&us_pwd=");
		url.append(URLEncoder.encode(regData.mPass));
		url.append("&us_email=");
		url.append(URLEncoder.encode(regData.mMail));
		url.append("&key=");
		url.append(URLEncoder.encode(regData.mImageCode));
		url.append("&us_slevel=");
		url.append(regData.mPackageID);
		url.append("&captcha_sessionid=");
		url.append(regData.mSessionID);
		// getResponseData sends the request and returns a parser over the reply; getUserID then
		// reads the new user's id from that parser.
		XmlPullParser parser = XmlPullParsing.getResponseData(settings, url.toString());
		return XmlPullParsing.getUserID(parser);
	}

	/**
	 * Get new user authentication token
	 * @param settings
	 * @param user_name
	 * @param password
	 * @return user login and the authentication token
	 * @throws XmlPullParserException
	 * @throws IOException
	 * @throws SMEServerError 
	 */
	public static LoginTokenData getToken(SettingsStore settings, String user_name, String password) 
			throws XmlPullParserException, IOException, SMEServerError {
		// The token is cleared before the request is built, so the old token is dropped before the
		// server is even contacted; getLoginToken both sends the request and reads the new login
		// and token.
		settings.setAuthToken(null, null);
		StringBuffer url = makeReqBuffer(settings, "gettoken", null);
		url.append("&us_login=");
		url.append(URLEncoder.encode(user_name));
		url.append("&us_pwd=");
		url.append(URLEncoder.encode(password));
		return XmlPullParsing.getLoginToken(settings, url.toString());
	}
	
	/**
	 * Builds the same gettoken URL as getToken but does not send it. It still clears the stored
	 * token as a side effect, so callers lose their session as soon as they build this string.
	 */
	public static String makeLoginRequest(SettingsStore settings, String user_name, String password) 
			 {
		settings.setAuthToken(null, null);
		StringBuffer url = makeReqBuffer(settings, "gettoken", null);
		url.append("&us_login=");
		url.append(URLEncoder.encode(user_name));
		url.append("&us_pwd=");
		url.append(URLEncoder.encode(password));
		return url.toString();
	}		

	/**
	 * Read direct URL for public file link 
	 * @param settings
	 * @param file_id - target file id
	 * @return the direct URL
	 */
	public static String getFileURL(SettingsStore settings, String file_id, 
			String password, String exp_date, boolean use_tinyURL) throws IOException,
			SMEServerError, XmlPullParserException{
		// Builds the URL by hand instead of through makeReqBuffer, so there is no "*"
		// substitution; a token must already be set for this call.
		StringBuffer url = new StringBuffer();
		url.append(settings.getSrvAdr());
		url.append("api/rpc.php?token=");
		url.append(settings.getAuthToken());
		url.append("&function=getFileTinyURL&fi_id=");
		url.append(file_id);
		if(password != null) {
			url.append("&password=");
			url.append(URLEncoder.encode(password));
		}
		if(exp_date != null) {
			url.append(exp_date);
		}
		XmlPullParser parser = XmlPullParsing.getResponseData(settings, url.toString());
		// Both branches read the same reply; the flag only chooses whether the short link or the
		// direct link is taken from it.
		return use_tinyURL ? XmlPullParsing.getFileTinyURL(parser) : XmlPullParsing.getFileURL(parser);
	}

	/**
	 * Read file content and return it as input stream
	 * @param settings
	 * @param file_id - target file id
	 * @return the InputStream read from the server, the calling method should parse it and clean after. 
	 */
	public static InputStream getFileBytes(SettingsStore settings, String file_id, String password) 
			throws IOException {
		// Returns the raw HTTP response stream from HttpRequest.getRequestEx without XML parsing;
		// the caller owns the stream and must close it. A password, when given, is sent as the
		// encryptphrase parameter.
		StringBuffer url = new StringBuffer();
		url.append(settings.getSrvAdr());
		url.append("api/rpc.php?token=");
		url.append(settings.getAuthToken());
		url.append("&function=getFile&fi_id=");
		url.append(file_id);
		if(password != null) {
			url.append("&encryptphrase=");
			url.append(URLEncoder.encode(password));
		}
		return HttpRequest.getRequestEx(url.toString());
	}

	public static void renameFile(SettingsStore settings, String _id, String new_name,
			String fi_description, String tags) throws IOException,
					SMEServerError, XmlPullParserException {
		// The new name is always sent; the description and tags are sent only when non-null, so
		// passing null leaves those fields out of the request.
		StringBuffer url = makeReqBuffer(settings, "doRenameFile", _id);
		
		url.append("&fi_name=");
		url.append(URLEncoder.encode(new_name));
		
		if (fi_description != null) {
		    url.append("&fi_description=");
		    url.append(URLEncoder.encode(fi_description));
		}
		
		if (tags != null) {
		    url.append("&fi_tags=");
		    url.append(URLEncoder.encode(tags));
		}
		
		// The parsed response is discarded; the call matters only for the exceptions it throws
		// when the request or the reply fails.
		XmlPullParsing.getResponseData(settings, url.toString());
	}
	

	public static void renameFolder(SettingsStore settings, String _id, String new_name,
			String fi_description, String tags) throws IOException,
					SMEServerError, XmlPullParserException {
		// Same parameter layout as renameFile; only the RPC function name differs.
		StringBuffer url = makeReqBuffer(settings, "doRenameFolder", _id);
		
		url.append("&fi_name=");
		url.append(URLEncoder.encode(new_name));
		
		if (fi_description != null) {
		    url.append("&fi_description=");
		    url.append(URLEncoder.encode(fi_description));
		}
		
		if (tags != null) {
		    url.append("&fi_tags=");
		    url.append(URLEncoder.encode(tags));
		}
		
		XmlPullParsing.getResponseData(settings, url.toString());
	}
	
	public static void deleteFile(SettingsStore settings, String _id) throws IOException,
					SMEServerError, XmlPullParserException {
		// The id goes out twice, once as fi_id through makeReqBuffer and once as fi_name.
		StringBuffer url = makeReqBuffer(settings, "doDeleteFile", _id);
		url.append("&fi_name=");
		url.append(_id);
		XmlPullParsing.getResponseData(settings, url.toString());
	}	
	

	public static void deleteFolder(SettingsStore settings, String _id) throws IOException,
							SMEServerError, XmlPullParserException {
		// Mirrors deleteFile with the folder function; the reply is parsed only to surface errors.
		StringBuffer url = makeReqBuffer(settings, "doDeleteFolder", _id);
		url.append("&fi_name=");
		url.append(_id);
		
		XmlPullParsing.getResponseData(settings, url.toString());
	}
	

	/**
	 * Initialize the file upload and get the upload code. 
	 * @param settings 	The settings storage with the current connection settings.
	 * @param folder_Id  The destination folder ID.
	 * @param file_name The target file name.
	 * @return The file upload session code
	 */
	public static String doInitUpload(SettingsStore settings, String folder_Id, 
			String file_name, String password, String tags) throws IOException,
				SMEServerError, XmlPullParserException {
		// First step of every upload. The returned upload code must be passed to the uploader CGI
		// and then to doCommitUpload. The file name is sent both as fi_name and fi_filename, while
		// the folder id goes out unencoded.
		StringBuffer url = makeReqBuffer(settings, "doInitUpload", null);
		url.append("&fi_name=");
		url.append(URLEncoder.encode(file_name));		
		url.append("&fi_filename=");
		url.append(URLEncoder.encode(file_name));		
		url.append("&fi_pid=");
		url.append(folder_Id);
		
		url.append("&fi_structtype=g");
		if (tags != null) {
			url.append("&fi_tags=");
			url.append(URLEncoder.encode(tags));
		}
		url.append("&fi_structtype=g");
		// Optional per-file encryption phrase; when it is null the parameter is left out.
		if(password != null) {
			url.append("&encryptphrase=");
			url.append(URLEncoder.encode(password));
		}
		
		XmlPullParser parser = XmlPullParsing.getResponseData(settings, url.toString());
		return XmlPullParsing.getUploadcode(parser);
	}
	
	/**
	 * Get newly upload file parameters
	 * @param settings SMEStorage server connection settings object
	 * @param code 	The previously obtained file upload code.
	 * @return The object with the uploaded file parameters.
	 */
	public static CloudFileInfo doCommitUpload(SettingsStore settings, String code) 
		throws IOException, SMEServerError, XmlPullParserException {
		// Final upload step: the code from doInitUpload is sent unencoded to the doCompleteUpload
		// function, and the reply is parsed into the stored file's details.
		StringBuffer url = makeReqBuffer(settings, "doCompleteUpload", null);
		url.append("&uploadcode=");
		url.append(code);
		return XmlPullParsing.getUploadedFile(settings, url.toString());
	}

	/**
	 * Read the collaboration groups list 
	 * @param settings  SMEStorage server connection settings object
	 * @return The list of the groups available for this user
	 * @throws SMEServerError
	 */
	public static BusinessGroup[] getGroupsList(SettingsStore settings) 
			throws IOException, SMEServerError, XmlPullParserException {
		// No extra parameters; the token alone decides which groups come back.
		StringBuffer url = makeReqBuffer(settings, "getGroupsList", null);
		return XmlPullParsing.getGroups(settings, url.toString());
	}
	

	/**
	 * Create the new collaboration group
	 * @param settings	SMEStorage server connection settings object
	 * @param name      New group name
	 * @param desc      New group description
	 */
	public static void createNewGroup(SettingsStore settings, String name, String desc)
			throws IOException, SMEServerError, XmlPullParserException {
		// Permissions and privacy are fixed at 0 and "n" for every new group; name and description
		// are both always sent.
		StringBuffer url = makeReqBuffer(settings, "doCreateGroup", null);
		url.append("&gr_title=");
		url.append(URLEncoder.encode(name));
		url.append("&gr_description=");
		url.append(URLEncoder.encode(desc));
		url.append("&gr_permissions=0&gr_private=n");
		XmlPullParsing.getResponseData(settings, url.toString());
	}
	

	public static void renameGroup (SettingsStore settings, String name, String group_id)
			throws IOException, SMEServerError, XmlPullParserException {
		// The name comes before the id in the parameter list. Unlike most ids in this class, the
		// group id is URL-encoded, and permissions and privacy are reset to the same fixed values
		// used at creation.
		StringBuffer url = makeReqBuffer(settings, "doRenameGroup", null);
		url.append("&gr_title=");
		url.append(URLEncoder.encode(name));
		url.append("&gr_id=");
		url.append(URLEncoder.encode(group_id));
		url.append("&gr_permissions=0&gr_private=n");
		XmlPullParsing.getResponseData(settings, url.toString());
	}

	public static void deleteGroup(SettingsStore settings, String group_id)
				throws IOException, SMEServerError, XmlPullParserException {
		// The reply is parsed only to surface errors.
		StringBuffer url = makeReqBuffer(settings, "doDeleteGroup", null);
		url.append("&gr_id=");
		url.append(URLEncoder.encode(group_id));
		XmlPullParsing.getResponseData(settings, url.toString());
	}

	public static CloudFileInfo[] getFavorites(SettingsStore settings) 
		throws IOException, SMEServerError, XmlPullParserException {
		// Lists the user's favourite files through the favourites parser.
		StringBuffer url = makeReqBuffer(settings, "getMyFavouriteFiles", null);
		return XmlPullParsing.getFavorites(settings, url.toString());
	}

	public static AllSharedInfo getAllShared(SettingsStore settings, boolean byMe) 
		throws IOException, SMEServerError, XmlPullParserException {
		// The request is the same for both values of byMe; the flag goes only to the parser, which
		// picks which shared entries to return from the one reply.
		StringBuffer url = makeReqBuffer(settings, "getAllShared", null);
		return XmlPullParsing.getAllShared(settings, url.toString(), byMe);
	}

	public static void createNewFolder(SettingsStore settings, String parent_id, String name, String desc) 
		throws IOException, SMEServerError, XmlPullParserException {
		// fi_pid is left out entirely when parent_id is null, so the server decides the parent in
		// that case.
		StringBuffer url = makeReqBuffer(settings, "doCreateNewFolder", null);
		if(parent_id != null) {
			url.append("&fi_pid=");
			url.append(parent_id);
		}
		url.append("&fi_name=");
		url.append(URLEncoder.encode(name));
		if(desc != null) {
			url.append("&fi_description=");
			url.append(URLEncoder.encode(desc));
		}
		XmlPullParsing.getResponseData(settings, url.toString());
	}

	public static void sendLink(SettingsStore settings, String user_name, String file_id, 
			String mailTo, String desc) throws IOException, SMEServerError, XmlPullParserException {
		// The file id travels as fi_id; the recipient and sender name are always sent, and the
		// message text only when it is non-null.
		StringBuffer url = makeReqBuffer(settings, "doSendEmail", file_id);
		url.append("&friend_email=");
		url.append(URLEncoder.encode(mailTo));
		url.append("&from_name=");
		url.append(URLEncoder.encode(user_name));
		if(desc != null) {
			url.append("&text=");
			url.append(URLEncoder.encode(desc));
		}
		XmlPullParsing.getResponseData(settings, url.toString());
	}
	
	
	public static void doFavouriteFile(SettingsStore settings, String file_id, boolean yes) 
		throws IOException, SMEServerError, XmlPullParserException {
		// The boolean is mapped to the numeric flag 1 or 0.
		StringBuffer url = makeReqBuffer(settings, "doFavouriteFile", file_id);
		if(yes) {
			url.append("&fi_favorite=1");
		}
		else {
			url.append("&fi_favorite=0");
		}
		XmlPullParsing.getResponseData(settings, url.toString());
	}
	
	/**
	 * Invite a new user to a shared folder.
	 * @param settings - SMEStorage connection settings 
	 * @param group_id - the original group_id returned by the server
	 * @param f_mail - emali address for the person to be invited
	 * @param from_name - The invitation author name (can be empty) 
	 * @param msg - invitation message (can be empty) 
	 */ 
	public static void doInviteToGroup(SettingsStore settings, String group_id,
			String f_mail, String from_name, String msg) throws IOException, 
				SMEServerError, XmlPullParserException {
		// Null optional fields are left out, but an empty string is still sent as an empty value,
		// for example "&from_name=". The group id is appended without encoding.
		StringBuffer url = makeReqBuffer(settings, "doInviteToGroup", null);
		url.append("&gr_id=");
		url.append(group_id);
		url.append("&friend_email=");
		url.append(URLEncoder.encode(f_mail));
		if(from_name != null) {
			url.append("&from_name=");
			url.append(URLEncoder.encode(from_name));
		}
		if(msg != null) {
			url.append("&text=");
			url.append(URLEncoder.encode(msg));
		}
		XmlPullParsing.getResponseData(settings, url.toString());
	}
	


	public static void doPublicFile(SettingsStore settings, String file_id, boolean yes) 
		throws IOException, SMEServerError, XmlPullParserException {
		// The boolean is mapped to fi_public 1 or 0.
		StringBuffer url = makeReqBuffer(settings, "doPublicFile", file_id);
		if(yes) {
			url.append("&fi_public=1");
		}
		else {
			url.append("&fi_public=0");
		}
		XmlPullParsing.getResponseData(settings, url.toString());
	}
	

	public static void addFilesToClipboard(SettingsStore settings, String file_id, boolean full_info) 
		throws IOException, SMEServerError, XmlPullParserException {
		// The flag is inverted on the wire: full_info true sends returnonlyids=n, and false sends
		// y.
		StringBuffer url = makeReqBuffer(settings, "addFilesToClipboard", file_id);
		if(full_info) {
			url.append("&returnonlyids=n");
		}
		else {
			url.append("&returnonlyids=y");
		}
		XmlPullParsing.getResponseData(settings, url.toString());
	}
	

	public static void doSendFileLinkToTwitter(SettingsStore settings, String file_id, String msg) 
			throws IOException, SMEServerError, XmlPullParserException {
		// The message is optional and left out when null.
		StringBuffer url = makeReqBuffer(settings, "doSendFileLinkToTwitter", file_id);
		if(msg != null) {
			url.append("&message=");
			url.append(URLEncoder.encode(msg));
		}
		XmlPullParsing.getResponseData(settings, url.toString());
	}
	

	public static BackgroundTask[] getBackgroundTasks(SettingsStore settings) 
		throws IOException, SMEServerError, XmlPullParserException {
		// Returns every background task known for the user; getBgTaskInfo builds on this list.
		StringBuffer url = makeReqBuffer(settings, "getUserBackgroundTasks", null);
		return XmlPullParsing.getBackgroundTask(settings, url.toString());
	}
	
	public static ProviderInfo[] getProviders(SettingsStore settings) 
		throws IOException, SMEServerError, XmlPullParserException {
		// Uses the same getProviders request as getAllProviders and getCurrentRoodFolderID; only
		// the parser applied to the reply differs.
		StringBuffer url = makeReqBuffer(settings, "getProviders", null);
		return XmlPullParsing.getProviders(settings, url.toString());
	}
	

	public static AllProvidersInfo getAllProviders(SettingsStore settings) 
		throws IOException, SMEServerError, XmlPullParserException {
		// After parsing, IconsLoader.fillProvidersNames adds names to the result in place before
		// it is returned.
		StringBuffer url = makeReqBuffer(settings, "getProviders", null);
		AllProvidersInfo res = XmlPullParsing.getAllProviders(settings, url.toString());
		IconsLoader.fillProvidersNames(res);
		return res;
	}

	

	public static void doShareFileWithGroup(SettingsStore settings, String gr_id,
			int exp_days, String msg, String file_id, String us_id) throws IOException,
				SMEServerError, XmlPullParserException{
		// The expiry is sent only when exp_days is positive, so 0 or a negative value leaves it
		// out. us_id is optional, and the message is URL-encoded.
		StringBuffer url = makeReqBuffer(settings, "doShareFileWithGroup", file_id);
		url.append("&gr_id=");
		url.append(gr_id);

		if(us_id != null) {
			url.append("&us_id=");
			url.append(us_id);
		}

		if(exp_days > 0) {
 			url.append("&gr_expired=");
			url.append(exp_days);
		}
		if(msg != null) {
			url.append("&gr_comment=");
			url.append(URLEncoder.encode(msg));
		}
		XmlPullParsing.getResponseData(settings, url.toString());
	}
	
	public static void doShareFolderWithGroup(SettingsStore settings, String gr_id,
			int exp_days, String msg, String file_id, String us_id, boolean withSubFolders) throws IOException,
				SMEServerError, XmlPullParserException{
		// Same rules as doShareFileWithGroup, plus the sub-folder option.
		StringBuffer url = makeReqBuffer(settings, "doShareFolderWithGroup", file_id);
		url.append("&gr_id=");
		url.append(gr_id);

		if(us_id != null) {
			url.append("&us_id=");
			url.append(us_id);
		}

		if(exp_days > 0) {
 			url.append("&gr_expired=" + exp_days);
		}
		if(msg != null) {
			url.append("&gr_comment=");
			url.append(URLEncoder.encode(msg));
		}
		// The sub-folder parameter is sent only when withSubFolders is true; when it is false,
		// nothing is added.
		if (withSubFolders) {
			url.append("&sharewithsunfolders=" + (withSubFolders ? "y" : "n"));
		}
		XmlPullParsing.getResponseData(settings, url.toString());
	}
	
	public static String getFileIdByName(SettingsStore settings, String file_name, String dir_id)
			throws IOException, SMEServerError, XmlPullParserException {
		// Looks the name up through the checkPathExists function with path and pid, then reads the
		// matching id from the reply. Both the name and the parent id are URL-encoded here.
		StringBuffer url = makeReqBuffer(settings, "checkPathExists", null);
		url.append("&path=");
		url.append(URLEncoder.encode(file_name));
		url.append("&pid=");
		url.append(URLEncoder.encode(dir_id));
		XmlPullParser parser = XmlPullParsing.getResponseData(settings, url.toString());
		return XmlPullParsing.getFileID(parser);
	}

	public static boolean checkPathExists(SettingsStore settings, String file_name, String dir_id) 
			throws IOException, SMEServerError, XmlPullParserException {
		// Sends the same request as getFileIdByName but reads only whether the path exists.
		StringBuffer url = makeReqBuffer(settings, "checkPathExists", null);
		url.append("&path=");
		url.append(URLEncoder.encode(file_name));
		url.append("&pid=");
		url.append(URLEncoder.encode(dir_id));
		XmlPullParser parser = XmlPullParsing.getResponseData(settings, url.toString());
		return XmlPullParsing.fileExists(parser);
	}

	public static String getSyncFolderID(SettingsStore settings, String folder_name, boolean is_org)
			throws IOException, SMEServerError, XmlPullParserException {
		// Resolves the root first: "0" for organisation users, or otherwise the default provider
		// folder from a getProviders request. It then finds or creates the named folder under that
		// root.
		String folderID = getCurrentRoodFolderID(settings, is_org);
		return getSyncFolderID(settings, folder_name, folderID); 

	}

	public static void deleteFileByName(SettingsStore settings,
			String file_name, String folder_id) throws IOException,
			SMEServerError, XmlPullParserException {
		// Takes two requests. When the lookup returns null the method does nothing, so deleting a
		// name that is already gone is not an error here.
		String id = getFileIdByName(settings, file_name, folder_id);
		if (id != null)
			deleteFile(settings, id);
	}
	
	public static CloudFileInfo[] getClipboardFiles(SettingsStore settings, boolean ids_only)
			throws IOException, SMEServerError, XmlPullParserException {
		// Unlike addFilesToClipboard, the flag is not inverted: ids_only true sends
		// returnonlyids=y. The reply is read with the favourites parser.
		StringBuffer url = makeReqBuffer(settings, "getClipboardFiles", null);
		if(ids_only) {
			url.append("&returnonlyids=y");
		}
		else {
			url.append("&returnonlyids=n");
		}
		return XmlPullParsing.getFavorites(settings, url.toString());
	}
	
	public static void removeFilesFromClipboard(SettingsStore settings, String file_id) 
					throws IOException, SMEServerError, XmlPullParserException {
		// Removes the file given as fi_id; the reply is parsed only to surface errors.
		StringBuffer url = makeReqBuffer(settings, "removeFilesFromClipboard", file_id);
		XmlPullParsing.getResponseData(settings, url.toString());
	}
	
	public static void doClearClipboard(SettingsStore settings) 
					throws IOException, SMEServerError, XmlPullParserException {
		StringBuffer url = makeReqBuffer(settings, "doClearClipboard", null);
		XmlPullParsing.getResponseData(settings, url.toString());
	}

	public static void doSetDefaultProvider(SettingsStore settings, String pi_id) 
					throws IOException, SMEServerError, XmlPullParserException {
		// The provider id is sent unencoded.
		StringBuffer url = makeReqBuffer(settings, "doSetDefaultProvider", null);
		url.append("&pi_id=");
		url.append(pi_id);
		XmlPullParsing.getResponseData(settings, url.toString());
	}

	public static void restartBackgroundTask(SettingsStore settings,
			String taskID) throws IOException, SMEServerError,
			XmlPullParserException {
		// The task id is sent unencoded.
		StringBuffer url = makeReqBuffer(settings, "restartBackgroundTask", null);
		url.append("&bt_id=");
		url.append(taskID);
		XmlPullParsing.getResponseData(settings, url.toString());
	}

	
	public static CloudFileInfo[] doSearchFiles(SettingsStore settings, String search_txt, String options,
			boolean include_shared, boolean get_ids_only, String typeof_serach)
			throws IOException, SMEServerError, XmlPullParserException {
		// Only the search text is URL-encoded; options is appended as given.
		StringBuffer url = makeReqBuffer(settings, "doSearchFiles", null);
		url.append("&search=");
		url.append(URLEncoder.encode(search_txt));
		url.append("&options=");
		// A null or empty options value falls back to "n", so the options parameter is never
		// empty; for example "" becomes "&options=n".
		if (options != null && options.length() != 0)
            url.append(options);
        else
            url.append("n");
		if(include_shared) {
			url.append("&includeshared=y");
		}
		else {
			url.append("&includeshared=n");
		}
		if(get_ids_only) {
			url.append("&onlyids=y");
		}
		else {
			url.append("&onlyids=n");
		}
		return XmlPullParsing.getFoundFiles(settings, url.toString());
	}	
	
	public static String doActivation(SettingsStore settings, String code) 
					throws IOException, SMEServerError, XmlPullParserException {
		// Clears the token so activation is sent with "*", like registration and login.
		settings.setAuthToken(null, null);
		StringBuffer url = makeReqBuffer(settings, "doActivation", null);
		url.append("&activationcode=");
		url.append(URLEncoder.encode(code));		
		return XmlPullParsing.doActivation(settings, url.toString());
	}

	/**
	 * Search the sync folder by its name and parent folder ID. If the target
	 *  folder does not exists, then it will be created
	 * @param settings - The connection settings storage 
	 * @param folder_name - The target folder name 
	 * @param parent_id - the ID of the parent folder 
	 * @return the sync folder ID if found, or newly created 
	 * @throws IOException
	 * @throws SMEServerError
	 * @throws XmlPullParserException
	 */
	public static String getSyncFolderID(SettingsStore settings, String folder_name, String parent_id)
			throws IOException, SMEServerError, XmlPullParserException {
    	// Find-or-create: a null, empty or "0" id counts as missing. In that case the folder is
    	// created, with its name also used as its description, and then looked up again. This
    	// costs up to three requests, and the second lookup's value is returned as it is, even
    	// when it is still missing.
    	String syncDirID = getFileIdByName(settings, folder_name, parent_id);
		if(syncDirID == null || syncDirID.length() == 0 || syncDirID.equals("0")) {
	    	createNewFolder(settings, parent_id, folder_name, folder_name);
	    	syncDirID = getFileIdByName(settings, folder_name, parent_id);
	    }
	    return syncDirID;

	}
	
	public static String getCurrentRoodFolderID(SettingsStore settings, boolean is_org) 
			throws IOException, SMEServerError, XmlPullParserException {
		String folderId;
		// Organisation users always get "0" without any request; other users need a getProviders
		// round trip to read the default provider folder.
		if(is_org){
			folderId = "0";
		}
		else {
			StringBuffer url = makeReqBuffer(settings, "getProviders", null);
			folderId =  XmlPullParsing.getDefProviderDir(settings, url.toString());
		}
		return folderId;
	}
	
	public static ProviderMetaDataEx getAddProviderMetaFields(SettingsStore settings, String providerID) 
			throws XmlPullParserException, IOException, SMEServerError {
		// The provider id is sent unencoded; the reply is parsed into the fields needed to add
		// that provider.
		StringBuffer url = makeReqBuffer(settings, "getAddProviderMetaFields", null);
		url.append("&pr_id=");
		url.append(providerID);
		return XmlPullParsing.getAddProviderMetaFields(settings, url.toString());
	}


	public static String getRequestTokenInit(SettingsStore settings, String providerID) 
			throws XmlPullParserException, IOException, SMEServerError {
		// Returns the token read from the reply for the given provider id.
		StringBuffer url = makeReqBuffer(settings, "getRequestTokenInit", null);
		url.append("&pr_id=");
		url.append(providerID);
		return XmlPullParsing.getRequestTokenInit(settings, url.toString());
	}

	public static BucketsInfo doAddProvderStepOne(SettingsStore settings, String providerID, 
			String data, String oauth_data) throws IOException, SMEServerError, XmlPullParserException {
		// Step 0 of adding a provider: the data is URL-encoded and the OAuth token is optional.
		// The buckets returned are what the caller offers before step two.
		StringBuffer url = makeReqBuffer(settings, "doAddProvider", null);
		url.append("&pr_id=");
		url.append(providerID);
		url.append("&step=0");
		url.append("&data=");
		url.append(URLEncoder.encode(data));
		if(oauth_data != null) {
			url.append("&oauthtoken=");
			url.append(URLEncoder.encode(oauth_data));
		}
		return XmlPullParsing.getProviderBuckets(settings, url.toString());
	}


	public static void doAddProvderStepTwo(SettingsStore settings, String providerID, 
			String default_bucket, String buckets_list) throws IOException,
				SMEServerError, XmlPullParserException {
		// Step 1 of adding a provider. Unlike the other steps, its parameters go in a POST body
		// through getResponseDataPost, and the URL carries only the token and function name. The
		// body starts with "&", just as the appended GET parameters do.
		StringBuffer url = makeReqBuffer(settings, "doAddProvider", null);
		StringBuffer params = new StringBuffer();
		
		params.append("&pr_id=");
		params.append(providerID);
		params.append("&step=1");
		params.append("&defaultbucket=");
		params.append(URLEncoder.encode(default_bucket));
		params.append("&buckets=");
		params.append(URLEncoder.encode(buckets_list));
		
		XmlPullParsing.getResponseDataPost(settings, url.toString(), params.toString());
	}
	
	public static ProviderInfo doAddProvderStepThree(SettingsStore settings, String providerID, boolean save_it) 
			throws IOException, SMEServerError, XmlPullParserException {
		// The last step sends step=3 (the steps used are 0, 1 and 3), with savemyinfo set to "y"
		// or "n" from save_it.
		StringBuffer url = makeReqBuffer(settings, "doAddProvider", null);
		url.append("&pr_id=");
		url.append(providerID);
		url.append("&step=3");
		if(save_it) {
			url.append("&savemyinfo=y");
		}
		else {
			url.append("&savemyinfo=n");
		}
		return XmlPullParsing.getNewProviderInfo(settings, url.toString());
	}
	
	public static void doProviderSync(SettingsStore settings, String pi_id)
			throws IOException, SMEServerError, XmlPullParserException {
		// Runs the provider sync in the request itself; the reply is used only for errors.
		StringBuffer url = makeReqBuffer(settings, "doProviderSync", null);
		url.append("&pi_id=");
		url.append(pi_id);
		XmlPullParsing.getResponseData(settings, url.toString());
	}
	

	public static String  doProviderSyncInBackground(SettingsStore settings, String pi_id)
			throws IOException, SMEServerError, XmlPullParserException {
		// Starts the sync as a background task and returns that task's id.
		StringBuffer url = makeReqBuffer(settings, "doProviderSyncInBackground", null);
		url.append("&pi_id=");
		url.append(pi_id);
		return XmlPullParsing.getSyncTaskID(settings, url.toString());
	}
	
	public static BackgroundTask getBgTaskInfo(SettingsStore settings, String task_id) 
			throws IOException, SMEServerError, XmlPullParserException {
		// Fetches the whole task list and scans it in order for a matching id. It returns null
		// when nothing matches, which includes a null task_id, since equals(null) is false.
		BackgroundTask[] tasks = getBackgroundTasks(settings);
		for(int i = 0; i < tasks.length; i++) {
			if(tasks[i].getID().equals(task_id)) {
				return tasks[i];
			}
		}
		return null;
	}
	

	public static BackgroundTask  doProviderSyncInBackgroundEx(SettingsStore settings, String pi_id)
			throws IOException, SMEServerError, XmlPullParserException {
		// Takes two round trips. The result is null when the new task id is not yet in the
		// returned list.
		String task_id = doProviderSyncInBackground(settings, pi_id);
		return getBgTaskInfo(settings, task_id);		
	}
	
	public static CloudFileInfo  doSimpleUpload(SettingsStore settings, String folder_Id, String full_path, String f_upload_name, 
			String passowrd, String tags) 
			throws Exception {
		// Upload in three ordered steps: get a code, send the file to the uploader CGI with the
		// code as the raw query string, then commit with the same code. If any step throws, the
		// later steps are skipped, and the error is logged and rethrown unchanged.
		try {
			String code = ServerCalls.doInitUpload(settings, folder_Id, f_upload_name, passowrd, tags);
			// A new DefaultHttpClient is created for each upload and is not reused.
			HttpRequest.doSingleFileUpload(new DefaultHttpClient(),
						   settings.getSrvAdr() + "cgi-bin/uploader/uploader1.cgi?" + code, full_path);
			return ServerCalls.doCommitUpload(settings, code);
		}
		catch (Exception e) {
			SMELogger.addLog(settings.mCtx, "upload issue 1", e);
			throw e;
		}
	}

	public static CloudFileInfo  doSimpleUpload(SettingsStore settings, String folder_Id, InputStream sIn,
			String file_name, String mime, long file_size, String password, String tags) 
					throws Exception {
		// Stream variant of the same three steps; this method does not close sIn, so the caller
		// keeps ownership of the stream.
		try {
			String code = ServerCalls.doInitUpload(settings, folder_Id, file_name, password, tags);
			HttpRequest.doSingleFileUpload(new DefaultHttpClient(),
						   settings.getSrvAdr() + "cgi-bin/uploader/uploader1.cgi?" + code, 
						   sIn, file_name, mime, file_size);
			return ServerCalls.doCommitUpload(settings, code);
		}
		catch (Exception e) {
			SMELogger.addLog(settings.mCtx, "upload issue 2", e);
			throw e;
		}
	}
	
	public static FilesFilterData getCurrentFilesFilter(SettingsStore settings) 
			throws IOException, SMEServerError, XmlPullParserException {
		// Returns the current files filter parsed from the reply.
		StringBuffer url = makeReqBuffer(settings, "getFilesFilter", null);
		return XmlPullParsing.getFilesFilter(settings, url.toString());
	}
	
	public static void setFilesFilter(SettingsStore settings, FilesFilterData filter_data) 
			throws IOException, SMEServerError, XmlPullParserException {
		// Target and type are appended as they are, and only the filter data is URL-encoded.
		StringBuffer url = makeReqBuffer(settings, "doSetFilesFilter", null);
		url.append("&fl_target=");
		url.append(filter_data.mTarget);
		url.append("&fl_type=");
		url.append(filter_data.mType);
		url.append("&fl_data=");
		url.append(URLEncoder.encode(filter_data.mData));
		XmlPullParsing.getResponseData(settings, url.toString());
	}
	
	public static void removeFilter(SettingsStore settings) 
		throws IOException, SMEServerError, XmlPullParserException {
		// Deletes the files filter; the reply is used only for errors.
		StringBuffer url = makeReqBuffer(settings, "doDeleteFilesFilter", null);
		XmlPullParsing.getResponseData(settings, url.toString());
	}


	public static String getOAuthToken(SettingsStore settings, String token_data) 
			throws XmlPullParserException, IOException, SMEServerError {
		// The request token is appended without encoding.
		StringBuffer url = makeReqBuffer(settings, "getOAuthToken", null);
		url.append("&requesttoken=");
		url.append(token_data);
		return XmlPullParsing.getOAuthToken(settings, url.toString());
	}
	

	public static String getFileBoxMail(SettingsStore settings) 
			throws XmlPullParserException, IOException, SMEServerError {
		// Returns the emailkeyword value from the user info, or null when the parser returns no
		// data.
		StringBuffer url = makeReqBuffer(settings, "getUserInfo", null);
		XmlData data = XmlPullParsing.getUserInfoOptions(settings, url.toString());
		return data != null ? data.getValueSafe("emailkeyword") : null;
	}
	
	public static FileListData getFileBoxFolder(SettingsStore settings) throws Exception {
		// Looks for "FileBox" under root "0"; only null counts as missing here. When it is found,
		// the folder is listed with limitlonglists and ignorefilter off and force_renew on.
		String syncDirID = getFileIdByName(settings, "FileBox", "0");
	    if(syncDirID == null) {
			return null;
		}
		return getCloudDir(settings, syncDirID, false, false, true);
	}
	
	public static String doRemoveProvider(SettingsStore settings, String pi_id) throws IOException, 
			SMEServerError, XmlPullParserException {
		// The reply is read with the same task-id parser used by doProviderSyncInBackground.
		StringBuffer url = makeReqBuffer(settings, "doRemoveProvider", null);
		url.append("&pi_id=");
		url.append(pi_id);
		return XmlPullParsing.getSyncTaskID(settings, url.toString());
	}
	
	public static boolean hasTwitterLinks(SettingsStore settings) 
			throws IOException, SMEServerError, XmlPullParserException{
		StringBuffer url = makeReqBuffer(settings, "getUserInfo", null);
		XmlData data = XmlPullParsing.getUserInfoTwiter(settings, url.toString());
		// True only when the data exists and allowlinks is exactly "y"; missing data gives false.
		return data != null ? "y".equals(data.getValueSafe("allowlinks")) : false;
	}

	/**
	 * Move the target files to the destination folder
	 * @param settings - the SettingsStore with server connection settings  
	 * @param file_ids - target file IDs 
	 * @param folder_id - the destination folder Id
	 */
	public static void doMoveFiles(SettingsStore settings, String[] file_ids, String folder_id) 
			throws XmlPullParserException, IOException, SMEServerError {
		// Sends the doCopyFile function with force=n and background=y. fi_id is passed as null to
		// makeReqBuffer and added here as a comma-joined list, with each id encoded separately so
		// the commas stay separators. Example: {"5","9"} gives "&fi_id=5,9". An empty array throws
		// ArrayIndexOutOfBoundsException at index 0.
		StringBuffer url = makeReqBuffer(settings, "doCopyFile", null);
		url.append("&fi_id=");
		url.append(URLEncoder.encode(file_ids[0]));
		for(int i = 1; i < file_ids.length; i++) {
			url.append(",");
			url.append(URLEncoder.encode(file_ids[i]));
		}
		url.append("&fi_pid=");
		url.append(URLEncoder.encode(folder_id));
		url.append("&force=n&background=y");
		XmlPullParsing.getResponseData(settings, url.toString());
	}
	
	/**
	 * Returns the full-info request URL without sending it.
	 */
	public static String makeFileInfoReq(SettingsStore settings, String file_id) {
		return makeReqBuffer(settings, "getfileFullInfo", file_id).toString();
	}
	
	/**
	 * Returns the lockfile request URL for the given file without sending it.
	 */
	public static String makeLockFile(SettingsStore settings, String file_id) {
		return makeReqBuffer(settings, "lockfile", file_id).toString();
	}
	
	/**
	 * Returns the unlockfile request URL without sending it.
	 */
	public static String makeUnlockFile(SettingsStore settings, String file_id) {
		return makeReqBuffer(settings, "unlockfile", file_id).toString();
	}
	
	public static String makeUploadFormURL(SettingsStore settings, String file_id, String download_url) {
		// Builds a douploadFromWeb request with the source URL encoded; the string is returned and
		// nothing is sent.
		StringBuffer url = makeReqBuffer(settings, "douploadFromWeb", file_id);
		url.append("&url=");
		url.append(URLEncoder.encode(download_url));
		return url.toString();		
	}
	

	public static SharedFileInfo[] getSharedByGroup(SettingsStore settings, String group_id) 
			throws Exception {
		// The group id is sent unencoded, and the reply is parsed into shared file entries.
		StringBuffer url = makeReqBuffer(settings, "getSharedBygroup", null);
		url.append("&gr_id=");
		url.append(group_id);
		return XmlPullParsing.getSharedFiles(settings, url.toString());
	}
	

	public static String getFileURLEx(SettingsStore settings, String file_id, 
			String password, String days, String hours, String mins,
			boolean use_tinyURL) throws IOException, SMEServerError, XmlPullParserException {
		// Builds a getFileURL request with shorturl=y and returns it without sending, so no server
		// errors can come from here. Like getFileURL, it appends the token directly with no "*"
		// substitution.
		StringBuilder url = new StringBuilder();
		url.append(settings.getSrvAdr());
		url.append("api/rpc.php?token=");
		url.append(settings.getAuthToken());
		url.append("&function=getFileURL&shorturl=y&fi_id=");
		url.append(file_id);
		// An empty password is treated the same as null and left out.
		if(password != null && password.length() > 0) {
			url.append("&password=");
			url.append(URLEncoder.encode(password));
		}

		// Empty expiry values are left out of the request
		if(days != null && days.length() > 0) {
			url.append("&days=");
			url.append(days);
		}
		if(hours != null && hours.length() > 0) {
			url.append("&hours=");
			url.append(hours);
		}
		if(mins != null && mins.length() > 0) {
			url.append("&minutes=");
			url.append(mins);
		}
		return url.toString();
	}
	
	public static String makeGetFileComments(SettingsStore settings, String file_id) {
		// Returns the comments request URL unsent.
		return makeReqBuffer(settings, "getFileComments", file_id).toString();
	}
	
	public static String makeAddFileComment(SettingsStore settings, String file_id, String comment) {
		// Email notification is always turned off for comments added this way; the comment text is
		// URL-encoded.
		StringBuffer url = makeReqBuffer(settings, "addFileComment", file_id);
		url.append("&emailnotification=n");
		url.append("&comment=");
		url.append(URLEncoder.encode(comment));		
		return url.toString();
	}
	

	public static String makeNewEmptyFileReq(SettingsStore settings, String folder_id, String file_name, 
			String contenttype,	String file_ext, String content) {
		// All text fields are URL-encoded and required, while the folder id is appended as is. The
		// URL is returned and nothing is sent.
		StringBuffer url = makeReqBuffer(settings, "createNewEmptyFile", null);
		url.append("&fi_name=");
		url.append(URLEncoder.encode(file_name));
		url.append("&fi_extension=");
		url.append(URLEncoder.encode(file_ext));
		url.append("&fi_pid=");
		url.append(folder_id);
		url.append("&contenttype=");
		url.append(URLEncoder.encode(contenttype));
		url.append("&content=");
		url.append(URLEncoder.encode(content));
		return url.toString();
	}

	public static String getDefSyncFolderID(SettingsStore settings) throws IOException, SMEServerError, XmlPullParserException {
		// Despite its declared exceptions, this only builds a checkPathExists URL for the fixed
		// folder "My Memos" under root "0" and returns it without sending.
		StringBuffer url = makeReqBuffer(settings, "checkPathExists", null);
		url.append("&path=");
		url.append(URLEncoder.encode("My Memos"));
		url.append("&pid=");
		url.append(URLEncoder.encode("0"));
		return url.toString();
	}
	
	public static String getDeleteFileRequest(SettingsStore settings, String _id) throws IOException,
			SMEServerError, XmlPullParserException {
		// Produces the same URL that deleteFile sends, and the same one as makeDeleteFileReq,
		// without sending it.
		StringBuffer url = makeReqBuffer(settings, "doDeleteFile", _id);
		url.append("&fi_name=");
		url.append(_id);
		return url.toString();
	}
	
	public static CloudFileInfo  doUploadFileContents(SettingsStore settings, String folder_id, String file_name, 
			String contents, String passowrd, String tags) 
			throws Exception {
		try {
			// Same init, transfer and commit order as doSimpleUpload, with the file body taken
			// from a string. Failures are logged under the same label as the path-based upload and
			// then rethrown.
			String code = ServerCalls.doInitUpload(settings, folder_id, file_name, passowrd, tags);
			HttpRequest.doContentsUpload(new DefaultHttpClient(),
						   settings.getSrvAdr() + "cgi-bin/uploader/uploader1.cgi?" + code, contents);
			return ServerCalls.doCommitUpload(settings, code);
		}
		catch (Exception e) {
			SMELogger.addLog(settings.mCtx, "upload issue 1", e);
			throw e;
		}
	}
	

	public static SharedFileInfo[] getSharedByGroupEx(SettingsStore settings, String group_id, String folder_d, String sub_folder)
			throws Exception {
		// fi_id is added here, holding the folder, because makeReqBuffer was given null; fi_id2 is
		// added only when sub_folder is non-null.
		StringBuffer url = makeReqBuffer(settings, "getSharedBygroup", null);
		url.append("&gr_id=");
		url.append(group_id);
		url.append("&fi_id=");
		url.append(folder_d);
		if(sub_folder != null) {
			url.append("&fi_id2=");
			url.append(sub_folder);
		}
		return XmlPullParsing.getSharedFiles(settings, url.toString());
	}
	
	public static CloudFileInfo  getCloudFile(SettingsStore settings, String file_id) 
		throws Exception {
		// Uses the same getFile function as getFileBytes, but the reply goes through the XML
		// parser into a CloudFileInfo rather than being returned as a stream.
		StringBuffer url = makeReqBuffer(settings, "getFile", file_id);
		return XmlPullParsing.getCloudFile(settings, url.toString());
	}
	
	public static String getUserInfo(SettingsStore settings) {
		// Returns the getUserInfo request URL unsent.
		return makeReqBuffer(settings, "getUserInfo", null).toString();
	}
	
	public static boolean isOrgUser(SettingsStore settings) throws XmlPullParserException, IOException, SMEServerError {
		// Each of the getUserInfo-based methods below sends its own request and reads a different
		// part of the reply, so asking for several of them costs one round trip each.
		String req = makeReqBuffer(settings, "getUserInfo", null).toString();
		return XmlPullParsing.isOrgUser(settings, req);
	}
	
	public static OrgSharingOptions getUserSharingOptions(SettingsStore settings) throws XmlPullParserException, IOException, SMEServerError {
		// Reads the organisation sharing options from the getUserInfo reply.
		String req = makeReqBuffer(settings, "getUserInfo", null).toString();
		return XmlPullParsing.getOrgSharingOptions(settings, req);
	}
	

	public static boolean hasUserInfoSOLR(SettingsStore settings) throws XmlPullParserException, IOException, SMEServerError {
		// Reads only the SOLR flag from the getUserInfo reply.
		String req = makeReqBuffer(settings, "getUserInfo", null).toString();
		return XmlPullParsing.hasUserInfoSOLR(settings, req);
	}
	
	public static FileListData doSearchFilesEx(SettingsStore settings, String search_txt, 
    		String options, String parent_id)
			throws IOException, SMEServerError, XmlPullParserException {
		// The search text is encoded, while options is sent unencoded as "type".
		StringBuffer url = makeReqBuffer(settings, "getFilesByQuickFilter", null);
		url.append("&fi_name=");
		url.append(URLEncoder.encode(search_txt));
		url.append("&type=");
		url.append(options);
		// A null parent becomes "0", but this value goes only to the parser and is never placed in
		// the request.
		String parentFolderId = parent_id == null ? "0" : parent_id;
		return XmlPullParsing.getCloudDir(settings, url.toString(), parentFolderId, false);
	}
	
	public static FileListData getCloudDir(SettingsStore settings, String parent_id, 
			boolean limitlonglists, boolean ignorefilter, boolean force_renew) 
					throws Exception {
		// The parent id travels as fi_id, and both booleans are always sent explicitly.
		StringBuffer url = makeReqBuffer(settings, "getFilesList", parent_id);
		if(limitlonglists) {
			url.append("&limitlonglists=1");
		}
		else {
			url.append("&limitlonglists=0");
		}
		if(ignorefilter) {
			url.append("&ignorefilter=y");
		}
		else {
			url.append("&ignorefilter=n");
		}
		url.append("&commentstatus=y");
		url.append("&options=all_fields");
		// Appends "|locked" URL-encoded to "all_fields", so the options value on the wire is
		// "all_fields%7Clocked".
		url.append(URLEncoder.encode("|locked"));
		return XmlPullParsing.getCloudDirEx(settings, url.toString(), parent_id, true, force_renew);
	}

	public static String makeFileThumbReq(SettingsStore settings, String file_id, int file_size) {
		// The int is sent as the thumbnail parameter of a getFile request, and the URL is returned
		// unsent.
		StringBuffer url = makeReqBuffer(settings, "getFile", file_id);
		url.append("&thumbnail=");
		url.append(file_size);
		return url.toString();
	}
	
	public static String makeFavouriteFileReq(SettingsStore settings, 
			String file_id, boolean yes) {
		// Unsent form of doFavouriteFile, with the same 1/0 mapping.
		StringBuffer url = makeReqBuffer(settings, "doFavouriteFile", file_id);
		if(yes) {
			url.append("&fi_favorite=1");
		}
		else {
			url.append("&fi_favorite=0");
		}
		return url.toString();
	}
	
	public static String makePublicFileReq(SettingsStore settings, String file_id, boolean yes) {
		// Unsent form of doPublicFile, with the same 1/0 mapping.
		StringBuffer url = makeReqBuffer(settings, "doPublicFile", file_id);
		if(yes) {
			url.append("&fi_public=1");
		}
		else {
			url.append("&fi_public=0");
		}
		return url.toString();
	}
	
	public static String makeDeleteFileReq(SettingsStore settings, String _id) {
		// Same URL that deleteFile sends, with the id also given as fi_name.
		StringBuffer url = makeReqBuffer(settings, "doDeleteFile", _id);
		url.append("&fi_name=");
		url.append(_id);
		return url.toString();
	}
	
	public static String makeDeleteFolderReq(SettingsStore settings, String _id) {
		// Same URL that deleteFolder sends.
		StringBuffer url = makeReqBuffer(settings, "doDeleteFolder", _id);
		url.append("&fi_name=");
		url.append(_id);
		return url.toString();
	}
	
	public static String makeRenameFileReq(SettingsStore settings, String _id, String new_name,
			String fi_description, String tags) {
		// Unsent form of renameFile; null description or tags are left out.
		StringBuffer url = makeReqBuffer(settings, "doRenameFile", _id);
		
		url.append("&fi_name=");
		url.append(URLEncoder.encode(new_name));
		
		if (fi_description != null) {
		    url.append("&fi_description=");
		    url.append(URLEncoder.encode(fi_description));
		}

		if (tags != null) {
		    url.append("&fi_tags=");
		    url.append(URLEncoder.encode(tags));
		}
		return url.toString();
	}

	public static String makeRenameFolderReq(SettingsStore settings, String _id, String new_name,
			String fi_description, String tags) {
		// Unsent form of renameFolder, with the same optional-field rules.
		StringBuffer url = makeReqBuffer(settings, "doRenameFolder", _id);

		url.append("&fi_name=");
		url.append(URLEncoder.encode(new_name));

		if (fi_description != null) {
		    url.append("&fi_description=");
		    url.append(URLEncoder.encode(fi_description));
		}

		if (tags != null) {
		    url.append("&fi_tags=");
		    url.append(URLEncoder.encode(tags));
		}
		return url.toString();
	}
	
	public static String makeNewFolderReq(SettingsStore settings, String parent_id, 
			String name, String desc) {
		// Unsent form of createNewFolder; fi_pid is left out when parent_id is null.
		StringBuffer url = makeReqBuffer(settings, "doCreateNewFolder", null);
		if(parent_id != null) {
			url.append("&fi_pid=");
			url.append(parent_id);
		}
		url.append("&fi_name=");
		url.append(URLEncoder.encode(name));
		if(desc != null) {
			url.append("&fi_description=");
			url.append(URLEncoder.encode(desc));
		}
		return url.toString();
	}
	
	public static String makeClipboardFiles(SettingsStore settings) {
		// Always asks for full entries with returnonlyids=n.
		StringBuffer url = makeReqBuffer(settings, "getClipboardFiles", null);
		url.append("&returnonlyids=n");
		return url.toString();
	}
	
	public static String makeCopyFilesReq(SettingsStore settings, 
			ArrayList<String> file_ids, String folder_id)
	throws XmlPullParserException, IOException, SMEServerError {
		// Builds the same comma-joined id list as doMoveFiles but with background=n, and returns
		// it unsent. An empty list throws IndexOutOfBoundsException from get(0).
		StringBuffer url = makeReqBuffer(settings, "doCopyFile", null);
		url.append("&fi_id=");
		url.append(URLEncoder.encode(file_ids.get(0)));
		for(int i = 1; i < file_ids.size(); i++) {
			url.append(",");
			url.append(URLEncoder.encode(file_ids.get(i)));
		}
		url.append("&fi_pid=");
		url.append(URLEncoder.encode(folder_id));
		url.append("&force=n&background=n");
		return url.toString();
	}
	
	public static String makeRestartBGTask(SettingsStore settings, String taskID) {
		// Unsent form of restartBackgroundTask, with the task id sent unencoded.
		StringBuffer url = makeReqBuffer(settings, "restartBackgroundTask", null);
		url.append("&bt_id=");
		url.append(taskID);
		return url.toString();
	}

	public static String makeDeleteBGTask(SettingsStore settings, String taskID) {
		// Builds a deleteBackgroundTask URL with the task id unencoded, and returns it without
		// sending.
		StringBuffer url = makeReqBuffer(settings, "deleteBackgroundTask", null);
		url.append("&bt_id=");
		url.append(taskID);
		return url.toString();
	}
	
	
}
