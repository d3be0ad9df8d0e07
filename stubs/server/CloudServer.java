/*
 * Routes each request on the loopback address by its path: api/rpc.php goes to rpc, or to getFile,
 * which answers with raw bytes instead of XML; the uploader path stores a multipart body against a
 * code from doInitUpload; and the link, view and sign-in paths answer with HTML or file bytes. rpc
 * checks the function name against FUNCTIONS. call then lets gettoken, doRegistration and
 * doActivation through before it requires a token that maps to a user. A Fail thrown on the way
 * becomes a status error reply, while any other exception is printed and answered with status 500.
 * The entry points that touch the server's state are synchronized on the server; a web upload
 * downloads on its own daemon thread and takes that lock only to store the file. Uploads need
 * doInitUpload, then the uploader post, then doCompleteUpload, and adding a provider needs wizard
 * step 0 before steps 1 and 3.
 */
package server;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stands in for the remote cloud file service that the app talks to at the server address of its
 * settings (SettingsStore.getSrvAdr): api/rpc.php?token=..&function=.., api/x/getRegistrationForm/,
 * cgi-bin/uploader/uploader1.cgi?code, and the few pages a browser or the provider wizard opens.
 * It answers in the XML that the client's parsers (XmlPullParsing) read and keeps everything in
 * memory: users and tokens, the folder tree with the file bytes, upload codes, favourites, public
 * flags and links, comments, locks, clipboards, filters, groups and shares, providers, background
 * tasks, registration and activation codes. No outside service is contacted; mail is printed.
 */
public class CloudServer {

	static final String ROOT = "0";
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final String XML = "text/xml; charset=UTF-8", HTML = "text/html; charset=UTF-8";
	static final String FREE_PACKAGE = "Free cloud. Any 2 cloud providers";
	// the storage kinds a user can add: id, name, web sign-in
	static final String[][] CATALOGUE = { { "1", "SME", "n" }, { "2", "SME web sign-in", "y" } };
	static final List<String> FUNCTIONS = List.of("gettoken", "doRegistration", "doActivation",
			"getFilesList", "getFilesByQuickFilter", "doSearchFiles", "checkPathExists", "getFile",
			"doInitUpload", "doCompleteUpload", "doCreateNewFolder", "doRenameFile", "doRenameFolder",
			"doDeleteFile", "doDeleteFolder", "createNewEmptyFile", "doCopyFile", "douploadFromWeb",
			"doFavouriteFile", "getMyFavouriteFiles", "doPublicFile", "getFileURL", "getFileTinyURL",
			"addFilesToClipboard", "getClipboardFiles", "removeFilesFromClipboard", "doClearClipboard",
			"getfileFullInfo", "lockfile", "unlockfile", "getFileComments", "addFileComment",
			"doSendEmail", "doSendFileLinkToTwitter", "getGroupsList", "doCreateGroup", "doRenameGroup",
			"doDeleteGroup", "doInviteToGroup", "doShareFileWithGroup", "doShareFolderWithGroup",
			"getSharedBygroup", "getAllShared", "getFilesFilter", "doSetFilesFilter",
			"doDeleteFilesFilter", "getUserInfo", "getProviders", "doSetDefaultProvider",
			"doProviderSync", "doProviderSyncInBackground", "doRemoveProvider",
			"getAddProviderMetaFields", "getRequestTokenInit", "getOAuthToken", "doAddProvider",
			"getUserBackgroundTasks", "restartBackgroundTask", "deleteBackgroundTask");

	/** A refusal that goes back as status error with this message. */
	static class Fail extends RuntimeException {
		Fail(String msg) {
			super(msg);
		}
	}

	static class User {
		String id, login, pwd, name, email, slevel, activation, autologin, keyword, lastLogin;
		String defProvider = "";
		String org; // the organisation the user belongs to, or null
		boolean active;
		Set<String> favs = new LinkedHashSet<>();
		List<String> clipboard = new ArrayList<>();
		String[] filter; // target, type, data
	}

	static class Node {
		String id, pid, uid, name, desc = "", tags = "", created, modified, phrase, locker = "0";
		boolean folder, pub;
		byte[] data = new byte[0];
	}

	static class Upload {
		String uid, pid, name, tags, phrase;
		byte[] data;
	}

	static class Link {
		String fid, pwd;
		LocalDateTime expires;
	}

	static class Comment {
		String uid, text, at;
	}

	static class Group {
		String id, title, desc, creator, perms, priv;
		Set<String> members = new LinkedHashSet<>(), invited = new LinkedHashSet<>();
	}

	static class Share {
		String fid, gid, uid, by, comment;
		LocalDateTime expires;
	}

	static class Provider {
		String id, uid, prId, name, root = ROOT, listType = "1", defFolder = "", buckets = "";
	}

	/** One run of the add-provider wizard, or a web sign-in request (approved by its page). */
	static class Wizard {
		String uid, prId, folder, defBucket = "", buckets = "";
		List<String> offered = new ArrayList<>();
		boolean approved;
	}

	static class Task {
		String id, uid, type, title, message = "", statustext = "", procent = "0", added, completed = "", status = "p";
		Map<String, String> args = new HashMap<>();
	}

	static class Reply {
		int code;
		String type;
		byte[] body;

		Reply(int code, String type, String body) {
			this(code, type, body.getBytes(UTF_8));
		}

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	/** Builds the reply text; leaf values are escaped and empty ones written as <tag/>. */
	static class Xml {
		final StringBuilder b = new StringBuilder();

		Xml open(String t) {
			b.append('<').append(t).append('>');
			return this;
		}

		Xml close(String t) {
			b.append("</").append(t).append('>');
			return this;
		}

		Xml tag(String t, Object v) {
			String s = v == null ? "" : v.toString();
			if (s.isEmpty())
				b.append('<').append(t).append("/>");
			else
				open(t).b.append(esc(s)).append("</").append(t).append('>');
			return this;
		}
	}

	final int mPort;
	HttpServer mServer;
	ExecutorService mPool;
	final SecureRandom mRandom = new SecureRandom();
	int mLastId = 10;
	String mBase;

	final Map<String, User> mUsers = new LinkedHashMap<>();
	final Map<String, String> mTokens = new HashMap<>();
	final Map<String, String> mCaptchas = new HashMap<>();
	final Map<String, Node> mNodes = new LinkedHashMap<>();
	final Map<String, Upload> mUploads = new HashMap<>();
	final Map<String, Link> mLinks = new HashMap<>();
	final Map<String, List<Comment>> mComments = new HashMap<>();
	final Map<String, Group> mGroups = new LinkedHashMap<>();
	final List<Share> mShares = new ArrayList<>();
	final Map<String, Provider> mProviders = new LinkedHashMap<>();
	final Map<String, Wizard> mWizards = new HashMap<>();
	final Map<String, Wizard> mSignIns = new HashMap<>();
	final Map<String, Wizard> mOAuthTokens = new HashMap<>();
	final Map<String, Task> mTasks = new LinkedHashMap<>();

	public CloudServer(int port) {
		mPort = port;
	}

	public void start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort), 0);
		mServer.createContext("/", this::handle);
		mPool = Executors.newCachedThreadPool();
		mServer.setExecutor(mPool);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
		mPool.shutdownNow();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** Adds an active user, as if registered and activated; returns its us_id. */
	public synchronized String addUser(String login, String password) {
		User u = newUser(login, password, login, login + "@files.example", "1");
		u.active = true;
		return u.id;
	}

	/** Makes the user a member of the organisation: their files become organisation items. */
	public synchronized void setOrganisation(String login, String orgId) {
		byLogin(login).org = orgId;
	}

	/** The text of the captcha image that a registration form was given. */
	public synchronized String captchaAnswer(String sessionId) {
		return mCaptchas.get(sessionId);
	}

	/** The activation code that was mailed to a registered user, until it is used. */
	public synchronized String activationCode(String login) {
		User u = byLogin(login);
		return u == null ? null : u.activation;
	}

	public static void main(String[] args) throws IOException {
		CloudServer srv = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		srv.start();
		for (int i = 1; i < args.length; i++) {
			int c = args[i].indexOf(':');
			srv.addUser(args[i].substring(0, c), args[i].substring(c + 1));
		}
		System.out.println("Cloud server stand-in at http://files.example:" + srv.getPort() + "/ (loopback)");
	}

	// ---------------------------------------------------------------- HTTP

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> p = parse(query, new HashMap<>());
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "files.example:" + getPort()) + "/";
			Reply r;
			if (path.equals("/api/rpc.php")) {
				if ("POST".equals(ex.getRequestMethod()))
					parse(new String(body, UTF_8), p);
				r = "getFile".equals(p.get("function")) ? getFile(p) : rpc(p, base);
			}
			else if (path.startsWith("/api/") && path.endsWith("/getRegistrationForm/"))
				r = registrationForm();
			else if (path.equals("/cgi-bin/uploader/uploader1.cgi"))
				r = upload(query, ex.getRequestHeaders().getFirst("Content-Type"), body);
			else if (path.equals("/index.php") && "oauthlogin".equals(p.get("p")))
				r = signInPage(p);
			else if (path.equals("/index.php") && "view".equals(p.get("p")))
				r = view(p);
			else if (path.startsWith("/link/") || path.startsWith("/l/"))
				r = link(path.split("/")[2], p);
			else if (path.equals("/"))
				r = new Reply(200, HTML, "<html><body><p>Cloud file server stand-in. Point the app's"
						+ " server address at " + esc(base) + " and log in.</p></body></html>");
			else
				r = new Reply(404, HTML, "Not found");
			ex.getResponseHeaders().set("Content-Type", r.type);
			ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
			if (r.body.length > 0)
				ex.getResponseBody().write(r.body);
		}
		catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		}
		finally {
			ex.close();
		}
	}

	/** Splits a query or form body; values are decoded as the client's URLEncoder wrote them. */
	static Map<String, String> parse(String q, Map<String, String> into) {
		if (q == null)
			return into;
		for (String kv : q.split("&")) {
			if (kv.isEmpty())
				continue;
			int i = kv.indexOf('=');
			into.putIfAbsent(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
		}
		return into;
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		}
		catch (IllegalArgumentException e) {
			return s;
		}
	}

	static String esc(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '&')
				b.append("&amp;");
			else if (c == '<')
				b.append("&lt;");
			else if (c == '>')
				b.append("&gt;");
			else if (c == '"')
				b.append("&quot;");
			else if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r')
				b.append(c);
		}
		return b.toString();
	}

	static Reply xml(String status, String message, Xml payload) {
		return new Reply(200, XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>" + status
				+ "</status>" + new Xml().tag("statusmessage", message).b + (payload == null ? "" : payload.b)
				+ "</response>");
	}

	synchronized Reply rpc(Map<String, String> p, String base) {
		String fn = arg(p, "function");
		try {
			if (!FUNCTIONS.contains(fn))
				throw new Fail("Unknown function: " + fn);
			mBase = base;
			return xml("ok", "", call(fn, p));
		}
		catch (Fail f) {
			return xml("error", f.getMessage(), null);
		}
	}

	static String arg(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	// ---------------------------------------------------------------- the functions

	Xml call(String fn, Map<String, String> p) {
		if (fn.equals("gettoken"))
			return getToken(p);
		if (fn.equals("doRegistration"))
			return doRegistration(p);
		if (fn.equals("doActivation"))
			return doActivation(p);
		String uid = mTokens.get(arg(p, "token"));
		if (uid == null)
			throw new Fail("Token expired");
		User u = mUsers.get(uid);
		Xml x = new Xml();
		switch (fn) {
		case "getFilesList":
			return filesList(u, p);
		case "getFilesByQuickFilter":
			return quickFilter(u, p);
		case "doSearchFiles":
			return search(u, p);
		case "checkPathExists":
			return checkPath(u, p);
		case "doInitUpload": {
			Upload up = new Upload();
			up.uid = u.id;
			up.pid = ownFolder(u, p.get("fi_pid"));
			up.name = name(p.containsKey("fi_name") ? p.get("fi_name") : arg(p, "fi_filename"));
			up.tags = p.get("fi_tags");
			up.phrase = p.get("encryptphrase");
			String code = code(20);
			mUploads.put(code, up);
			return x.tag("uploadcode", code);
		}
		case "doCompleteUpload": {
			Upload up = mUploads.get(arg(p, "uploadcode"));
			if (up == null || !up.uid.equals(u.id))
				throw new Fail("Unknown upload code");
			if (up.data == null)
				throw new Fail("Nothing was uploaded");
			mUploads.remove(arg(p, "uploadcode"));
			return record(x, "file", put(u, ownFolder(u, up.pid), up.name, up.data, up.tags, up.phrase), u);
		}
		case "doCreateNewFolder": {
			String pid = ownFolder(u, p.get("fi_pid")), name = name(arg(p, "fi_name"));
			Node n = child(u.id, pid, name);
			if (n != null && !n.folder)
				throw new Fail("A file with this name already exists");
			if (n == null) {
				n = newNode(u.id, pid, name, true);
				n.desc = arg(p, "fi_description");
			}
			return record(x, "file", n, u);
		}
		case "doRenameFile":
		case "doRenameFolder": {
			Node n = unlocked(u, owned(u, arg(p, "fi_id")));
			String name = name(arg(p, "fi_name"));
			Node other = child(u.id, n.pid, name);
			if (other != null && other != n)
				throw new Fail("An item with this name already exists");
			n.name = name;
			if (p.containsKey("fi_description"))
				n.desc = p.get("fi_description");
			if (p.containsKey("fi_tags"))
				n.tags = p.get("fi_tags");
			return x;
		}
		case "doDeleteFile":
		case "doDeleteFolder":
			delete(unlocked(u, owned(u, arg(p, "fi_id"))));
			return x;
		case "createNewEmptyFile": {
			String pid = ownFolder(u, p.get("fi_pid")), ext = arg(p, "fi_extension");
			String name = name(arg(p, "fi_name") + (ext.isEmpty() ? "" : "." + ext)), content = arg(p, "content");
			if (child(u.id, pid, name) != null)
				throw new Fail("An item with this name already exists");
			if ("link".equals(p.get("contenttype"))) {
				String url = content.replace("\"", "%22");
				content = "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + url + "\"></head><body><a href=\""
						+ url + "\">" + esc(content) + "</a></body></html>";
			}
			return record(x, "file", put(u, pid, name, content.getBytes(UTF_8), null, null), u);
		}
		case "doCopyFile": {
			Map<String, String> args = Map.of("fi_id", arg(p, "fi_id"), "fi_pid", arg(p, "fi_pid"), "force", arg(p, "force"));
			if (!"y".equals(p.get("background"))) {
				copy(u, args);
				return x;
			}
			Task t = newTask(u, "copy", "Copy to " + folderName(ownFolder(u, p.get("fi_pid"))));
			t.args.putAll(args);
			run(t);
			return x.tag("taskid", t.id);
		}
		case "douploadFromWeb": {
			String pid = ownFolder(u, p.get("fi_id")), url = arg(p, "url");
			if (!url.startsWith("http://") && !url.startsWith("https://"))
				throw new Fail("Only http and https addresses can be fetched");
			Task t = newTask(u, "web", "Upload from " + url);
			t.args.put("fi_pid", pid);
			t.args.put("url", url);
			run(t);
			return x.tag("taskid", t.id);
		}
		case "doFavouriteFile": {
			Node n = readable(u, arg(p, "fi_id"));
			if ("1".equals(p.get("fi_favorite")))
				u.favs.add(n.id);
			else
				u.favs.remove(n.id);
			return x;
		}
		case "getMyFavouriteFiles":
			return records(x, "files", u.favs, u);
		case "doPublicFile": {
			Node n = owned(u, arg(p, "fi_id"));
			n.pub = "1".equals(p.get("fi_public"));
			if (!n.pub)
				mLinks.values().removeIf(l -> l.fid.equals(n.id));
			return x;
		}
		case "getFileURL":
		case "getFileTinyURL": {
			Node n = readable(u, arg(p, "fi_id"));
			long mins = num(p, "days") * 1440 + num(p, "hours") * 60 + num(p, "minutes");
			String code = newLink(u, n, p.get("password"), mins);
			return x.tag("url", linkUrl(code, n)).tag("shorturl", mBase + "l/" + code);
		}
		case "addFilesToClipboard": {
			Node n = readable(u, arg(p, "fi_id"));
			if (!u.clipboard.contains(n.id))
				u.clipboard.add(n.id);
			return clipboard(u, x, "y".equals(p.get("returnonlyids")));
		}
		case "getClipboardFiles":
			return clipboard(u, x, "y".equals(p.get("returnonlyids")));
		case "removeFilesFromClipboard":
			u.clipboard.remove(arg(p, "fi_id"));
			return x;
		case "doClearClipboard":
			u.clipboard.clear();
			return x;
		case "getfileFullInfo":
			return fullInfo(u, readable(u, arg(p, "fi_id")));
		case "lockfile": {
			Node n = unlocked(u, readable(u, arg(p, "fi_id")));
			n.locker = u.id;
			return x;
		}
		case "unlockfile": {
			Node n = readable(u, arg(p, "fi_id"));
			if (!n.locker.equals(u.id) && !n.uid.equals(u.id))
				unlocked(u, n);
			n.locker = "0";
			return x;
		}
		case "getFileComments": {
			Node n = readable(u, arg(p, "fi_id"));
			x.open("comments");
			for (Comment c : mComments.getOrDefault(n.id, List.of()))
				comment(x, c);
			return x.close("comments");
		}
		case "addFileComment": {
			Node n = readable(u, arg(p, "fi_id"));
			Comment c = new Comment();
			c.uid = u.id;
			c.text = arg(p, "comment").trim();
			c.at = now();
			if (c.text.isEmpty())
				throw new Fail("The comment is empty");
			mComments.computeIfAbsent(n.id, k -> new ArrayList<>()).add(c);
			if ("y".equals(p.get("emailnotification")) && !n.uid.equals(u.id))
				mail(mUsers.get(n.uid).email, u.login + " commented on " + n.name + ": " + c.text);
			return comment(x, c);
		}
		case "doSendEmail": {
			Node n = readable(u, arg(p, "fi_id"));
			String to = arg(p, "friend_email").trim();
			if (to.isEmpty())
				throw new Fail("No e-mail address given");
			String code = newLink(u, n, null, 0);
			mail(to, arg(p, "from_name") + " shares " + n.name + " with you: " + linkUrl(code, n)
					+ "\n" + arg(p, "text"));
			return x;
		}
		case "doSendFileLinkToTwitter":
			throw new Fail("No Twitter account is linked to this user");
		case "getGroupsList": {
			x.open("grouplist");
			for (Group g : mGroups.values())
				if (g.members.contains(u.id)) {
					x.open("group").tag("gr_id", g.id).tag("gr_title", g.title).tag("gr_description", g.desc)
						.tag("gr_creator", g.creator).tag("gr_permissions", g.perms).tag("gr_private", g.priv)
						.open("gr_users");
					for (String m : g.members)
						x.open("user").tag("us_id", m).tag("us_name", display(mUsers.get(m))).close("user");
					x.close("gr_users").close("group");
				}
			return x.close("grouplist");
		}
		case "doCreateGroup": {
			Group g = new Group();
			g.id = nextId();
			g.creator = u.id;
			g.members.add(u.id);
			mGroups.put(g.id, setGroup(g, p));
			return x.tag("gr_id", g.id);
		}
		case "doRenameGroup":
			setGroup(ownGroup(u, arg(p, "gr_id")), p);
			return x;
		case "doDeleteGroup": {
			Group g = ownGroup(u, arg(p, "gr_id"));
			mGroups.remove(g.id);
			mShares.removeIf(s -> s.gid.equals(g.id));
			return x;
		}
		case "doInviteToGroup": {
			Group g = group(u, arg(p, "gr_id"));
			String mail = arg(p, "friend_email").trim().toLowerCase();
			if (mail.isEmpty())
				throw new Fail("No e-mail address given");
			User f = byEmail(mail);
			if (f != null && f.active)
				g.members.add(f.id);
			else
				g.invited.add(mail);
			mail(mail, arg(p, "from_name") + " (" + u.login + ") invites you to the group " + g.title + "\n"
					+ arg(p, "text"));
			return x;
		}
		case "doShareFileWithGroup":
		case "doShareFolderWithGroup": {
			Node n = owned(u, arg(p, "fi_id"));
			Group g = group(u, arg(p, "gr_id"));
			Share s = new Share();
			s.fid = n.id;
			s.gid = g.id;
			s.uid = p.containsKey("us_id") ? p.get("us_id") : "0";
			s.by = u.id;
			s.comment = arg(p, "gr_comment");
			if (num(p, "gr_expired") > 0)
				s.expires = LocalDateTime.now().plusDays(num(p, "gr_expired"));
			if (!s.uid.equals("0") && !g.members.contains(s.uid))
				throw new Fail("The user is not in this group");
			mShares.removeIf(o -> o.fid.equals(s.fid) && o.gid.equals(s.gid) && o.uid.equals(s.uid));
			mShares.add(s);
			return x;
		}
		case "getSharedBygroup":
			return sharedByGroup(u, p);
		case "getAllShared":
			return allShared(u);
		case "getFilesFilter": {
			String[] f = u.filter == null ? new String[] { "f", "s", "" } : u.filter;
			return x.tag("isfilter", u.filter == null ? "0" : "1").open("filter").tag("fl_target", f[0])
				.tag("fl_type", f[1]).tag("fl_data", f[2]).close("filter");
		}
		case "doSetFilesFilter":
			u.filter = filter(arg(p, "fl_target"), arg(p, "fl_type"), arg(p, "fl_data").trim());
			return x;
		case "doDeleteFilesFilter":
			u.filter = null;
			return x;
		case "getUserInfo":
			return x.open("user").tag("us_id", u.id).tag("us_login", u.login).tag("us_name", u.name)
				.tag("us_email", u.email).tag("us_slevel", u.slevel).tag("account_type", "personal")
				.tag("us_isorg", u.org != null ? "1" : "0").tag("solr", "y").open("us_options").tag("emailkeyword", u.keyword)
				.close("us_options").open("orgoptions").tag("pwdrequireforshare", "n")
				.tag("forceshareexpiretime", "0:0:0").close("orgoptions").open("integrations").open("twitter")
				.tag("allowlinks", "n").close("twitter").close("integrations").close("user");
		case "getProviders": {
			x.tag("defaultprovider", u.defProvider).open("used");
			for (Provider v : providers(u))
				provider(x, v);
			x.close("used").open("allowed");
			for (String[] c : CATALOGUE)
				x.open("provider").tag("pr_id", c[0]).tag("pr_name", c[1]).close("provider");
			return x.close("allowed");
		}
		case "doSetDefaultProvider":
			u.defProvider = provider(u, arg(p, "pi_id")).id;
			return x;
		case "doProviderSync":
		case "doProviderSyncInBackground": {
			Provider v = provider(u, arg(p, "pi_id"));
			Task t = newTask(u, "sync", "Sync " + v.name);
			t.args.put("pi_id", v.id);
			run(t);
			return x.tag("taskid", t.id);
		}
		case "doRemoveProvider": {
			Provider v = provider(u, arg(p, "pi_id"));
			mProviders.remove(v.id);
			if (u.defProvider.equals(v.id))
				u.defProvider = providers(u).isEmpty() ? "" : providers(u).get(0).id;
			Task t = newTask(u, "remove", "Remove " + v.name);
			finish(t, "c", "The provider was removed; its files stay in their folders");
			return x.tag("taskid", t.id);
		}
		case "getAddProviderMetaFields": {
			String[] c = catalogue(arg(p, "pr_id"));
			metaFields(x.open("fields")).close("fields").tag("aouthsupport", c[2]);
			return c[2].equals("y") ? metaFields(x.open("aouthfields")).close("aouthfields") : x;
		}
		case "getRequestTokenInit": {
			String[] c = catalogue(arg(p, "pr_id"));
			if (!c[2].equals("y"))
				throw new Fail("This provider does not use a web sign-in");
			Wizard w = new Wizard();
			w.uid = u.id;
			w.prId = c[0];
			String rt = code(16);
			mSignIns.put(rt, w);
			return x.tag("requesttoken", rt);
		}
		case "getOAuthToken": {
			Wizard w = mSignIns.get(arg(p, "requesttoken"));
			if (w == null || !w.uid.equals(u.id))
				throw new Fail("Unknown request token");
			String ot = w.approved ? code(16) : "";
			if (w.approved) {
				mSignIns.remove(arg(p, "requesttoken"));
				mOAuthTokens.put(ot, w);
			}
			return x.tag("oauthtoken", ot);
		}
		case "doAddProvider":
			return addProvider(u, p);
		case "getUserBackgroundTasks":
			x.open("tasks");
			for (Task t : mTasks.values())
				if (t.uid.equals(u.id))
					x.open("task").tag("bt_id", t.id).tag("us_id", t.uid).tag("bt_type", t.type)
						.tag("bt_title", t.title).tag("bt_message", t.message).tag("bt_statustext", t.statustext)
						.tag("bt_procent", t.procent).tag("bt_added", t.added).tag("bt_completed", t.completed)
						.tag("bt_status", t.status).tag("status", t.status.equals("c") ? "Completed"
								: t.status.equals("e") ? "Failed" : "In progress")
						.tag("settings", "").close("task");
			return x.close("tasks");
		case "restartBackgroundTask":
			run(task(u, arg(p, "bt_id")));
			return x;
		case "deleteBackgroundTask":
			mTasks.remove(task(u, arg(p, "bt_id")).id);
			return x;
		}
		throw new Fail("Unknown function: " + fn);
	}

	// ---------------------------------------------------------------- accounts

	Xml getToken(Map<String, String> p) {
		User u = byLogin(arg(p, "us_login"));
		if (u == null || !u.pwd.equals(arg(p, "us_pwd")))
			throw new Fail("Invalid login or password");
		if (!u.active)
			throw new Fail("The account is not activated yet");
		String token = code(32), last = u.lastLogin == null ? now() : u.lastLogin;
		mTokens.put(token, u.id);
		u.lastLogin = now();
		// notice 2 sends the app to the add-provider wizard
		return new Xml().tag("token", token).tag("autologincode", u.autologin).tag("lastlogin", last)
			.tag("notice", providers(u).isEmpty() ? "2" : "0");
	}

	synchronized Reply registrationForm() {
		String sid = code(16), answer = String.valueOf(10000 + mRandom.nextInt(90000));
		mCaptchas.put(sid, answer);
		Xml x = new Xml().open("packages").open("package").tag("pa_id", "1").tag("pa_name", FREE_PACKAGE)
			.tag("pa_description", "Storage on this server, <b>free</b>").tag("pa_price", "0")
			.close("package").close("packages");
		return xml("ok", "", x.tag("captcha", captcha(answer)).tag("captcha_sessionid", sid));
	}

	Xml doRegistration(Map<String, String> p) {
		String login = arg(p, "us_login").trim(), pwd = arg(p, "us_pwd"), mail = arg(p, "us_email").trim();
		String answer = mCaptchas.get(arg(p, "captcha_sessionid"));
		if (answer == null || !answer.equalsIgnoreCase(arg(p, "key").trim()))
			throw new Fail("The code from the image is wrong");
		if (login.isEmpty() || pwd.isEmpty() || mail.isEmpty())
			throw new Fail("Login, password and e-mail are required");
		if (byLogin(login) != null)
			throw new Fail("This login is already taken");
		if (!"1".equals(p.get("us_slevel")))
			throw new Fail("Unknown package");
		mCaptchas.remove(arg(p, "captcha_sessionid"));
		User u = newUser(login, pwd, arg(p, "us_name"), mail, "1");
		u.activation = code(8).toUpperCase();
		mail(mail, "Welcome " + login + ". Your activation code: " + u.activation);
		return new Xml().tag("userid", u.id);
	}

	Xml doActivation(Map<String, String> p) {
		String code = arg(p, "activationcode").trim();
		for (User u : mUsers.values())
			if (!u.active && code.equalsIgnoreCase(u.activation)) {
				u.active = true;
				u.activation = null;
				for (Group g : mGroups.values())
					if (g.invited.remove(u.email.toLowerCase()))
						g.members.add(u.id);
				return new Xml().tag("completed", "y");
			}
		throw new Fail("Invalid activation code");
	}

	User newUser(String login, String pwd, String name, String mail, String slevel) {
		User u = new User();
		u.id = nextId();
		u.login = login;
		u.pwd = pwd;
		u.name = name;
		u.email = mail;
		u.slevel = slevel;
		u.autologin = code(24);
		u.keyword = code(8).toLowerCase();
		mUsers.put(u.id, u);
		// every account starts with the server's own storage as its default provider
		Provider v = new Provider();
		v.id = nextId();
		v.uid = u.id;
		v.prId = CATALOGUE[0][0];
		v.name = CATALOGUE[0][1];
		mProviders.put(v.id, v);
		u.defProvider = v.id;
		return u;
	}

	User byLogin(String login) {
		for (User u : mUsers.values())
			if (u.login.equals(login))
				return u;
		return null;
	}

	User byEmail(String mail) {
		for (User u : mUsers.values())
			if (u.email.equalsIgnoreCase(mail))
				return u;
		return null;
	}

	static String display(User u) {
		return u.name == null || u.name.isEmpty() ? u.login : u.name;
	}

	void mail(String to, String text) {
		System.out.println("[mail to " + to + "] " + text);
	}

	// ---------------------------------------------------------------- the tree

	Node newNode(String uid, String pid, String name, boolean folder) {
		Node n = new Node();
		n.id = nextId();
		n.uid = uid;
		n.pid = pid;
		n.name = name;
		n.folder = folder;
		stamp(n);
		n.created = n.modified;
		mNodes.put(n.id, n);
		return n;
	}

	/** Writes a file, replacing the bytes of one with the same name in that folder. */
	Node put(User u, String pid, String name, byte[] data, String tags, String phrase) {
		Node n = child(u.id, pid, name);
		if (n != null && n.folder)
			throw new Fail("A folder with this name already exists");
		if (n == null)
			n = newNode(u.id, pid, name, false);
		else
			stamp(unlocked(u, n));
		n.data = data;
		n.phrase = phrase == null || phrase.isEmpty() ? null : phrase;
		if (tags != null)
			n.tags = tags;
		return n;
	}

	/** A new modified time, later than the last one even within the same second. */
	static void stamp(Node n) {
		LocalDateTime t = LocalDateTime.now().withNano(0);
		if (n.modified != null && !t.isAfter(LocalDateTime.parse(n.modified, TIME)))
			t = LocalDateTime.parse(n.modified, TIME).plusSeconds(1);
		n.modified = t.format(TIME);
	}

	List<Node> children(String uid, String pid) {
		List<Node> res = new ArrayList<>();
		for (Node n : mNodes.values())
			if (n.pid.equals(pid) && n.uid.equals(uid))
				res.add(n);
		res.sort((a, b) -> a.folder != b.folder ? (a.folder ? -1 : 1) : a.name.compareToIgnoreCase(b.name));
		return res;
	}

	Node child(String uid, String pid, String name) {
		for (Node n : children(uid, pid))
			if (n.name.equals(name))
				return n;
		return null;
	}

	static String name(String s) {
		s = s.trim();
		if (s.isEmpty() || s.contains("/"))
			throw new Fail("Invalid name");
		return s;
	}

	Node owned(User u, String id) {
		Node n = mNodes.get(id);
		if (n == null || !n.uid.equals(u.id))
			throw new Fail("File not found");
		return n;
	}

	Node readable(User u, String id) {
		Node n = mNodes.get(id);
		if (n == null || !(n.uid.equals(u.id) || sharedWith(u, n)))
			throw new Fail("File not found");
		return n;
	}

	/** The user's root "0" or one of their folders. */
	String ownFolder(User u, String id) {
		if (id == null || id.isEmpty() || id.equals(ROOT))
			return ROOT;
		Node n = readable(u, id);
		if (!n.uid.equals(u.id))
			throw new Fail("The folder is read-only");
		if (!n.folder)
			throw new Fail("Not a folder");
		return n.id;
	}

	String folderName(String id) {
		return id.equals(ROOT) ? "/" : mNodes.get(id).name;
	}

	Node unlocked(User u, Node n) {
		if (!n.locker.equals("0") && !n.locker.equals(u.id))
			throw new Fail("The file is locked by " + display(mUsers.get(n.locker)));
		return n;
	}

	boolean inside(Node n, String ancestor) {
		for (Node a = n; a != null; a = mNodes.get(a.pid))
			if (a.id.equals(ancestor))
				return true;
		return false;
	}

	void delete(Node n) {
		for (Node c : children(n.uid, n.id))
			delete(c);
		mNodes.remove(n.id);
		mComments.remove(n.id);
		mLinks.values().removeIf(l -> l.fid.equals(n.id));
		mShares.removeIf(s -> s.fid.equals(n.id));
		for (User u : mUsers.values()) {
			u.favs.remove(n.id);
			u.clipboard.remove(n.id);
		}
	}

	String providerOf(Node n) {
		for (Node a = n; a != null; a = mNodes.get(a.pid))
			for (Provider v : mProviders.values())
				if (v.root.equals(a.id))
					return v.id;
		for (Provider v : mProviders.values())
			if (v.uid.equals(n.uid) && v.root.equals(ROOT))
				return v.id;
		return "0";
	}

	String path(Node n) {
		String res = "";
		for (Node a = n; a != null; a = mNodes.get(a.pid))
			res = "/" + a.name + res;
		return res;
	}

	Xml fields(Xml x, Node n, User v) {
		List<Comment> comments = mComments.get(n.id);
		String org = mUsers.get(n.uid).org;
		return x.tag("fi_id", n.id).tag("fi_pid", n.pid).tag("fi_uid", n.uid).tag("fi_name", n.name)
			.tag("fi_type", n.folder ? "1" : "2").tag("fi_size", n.folder ? 0 : n.data.length)
			.tag("fi_created", n.created).tag("fi_modified", n.modified).tag("fi_description", n.desc)
			.tag("fi_tags", n.tags).tag("fi_public", org != null ? "2" : n.pub ? "1" : "0")
			.tag("fi_favorite", v.favs.contains(n.id) ? "1" : "0").tag("fi_encrypted", n.phrase != null ? "1" : "0")
			.tag("fi_provider", providerOf(n)).tag("fi_access", n.uid.equals(v.id) ? "0" : "1")
			.tag("fi_orgid", org != null ? org : "0").tag("fi_orgfolderid", "0").tag("fi_structtype", "g").tag("locker", n.locker)
			.tag("hascomments", comments != null && !comments.isEmpty() ? "y" : "n");
	}

	Xml record(Xml x, String wrap, Node n, User v) {
		return fields(x.open(wrap), n, v).close(wrap);
	}

	/** The listed ids that still exist and are readable, as records in a container. */
	Xml records(Xml x, String container, Iterable<String> ids, User u) {
		x.open(container);
		for (String id : ids) {
			Node n = mNodes.get(id);
			if (n != null && (n.uid.equals(u.id) || sharedWith(u, n)))
				record(x, "file", n, u);
		}
		return x.close(container);
	}

	Xml clipboard(User u, Xml x, boolean idsOnly) {
		if (!idsOnly)
			return records(x, "files", u.clipboard, u);
		x.open("files");
		for (int i = 0; i < u.clipboard.size(); i++)
			x.tag("n" + i, u.clipboard.get(i));
		return x.close("files");
	}

	Xml filesList(User u, Map<String, String> p) {
		String fid = arg(p, "fi_id");
		List<Node> list;
		if (fid.isEmpty() || fid.equals(ROOT))
			list = children(u.id, ROOT);
		else {
			Node f = readable(u, fid);
			if (!f.folder)
				throw new Fail("Not a folder");
			list = children(f.uid, f.id);
		}
		Xml x = new Xml().open("filelist");
		for (Node n : "y".equals(p.get("ignorefilter")) ? list : filtered(u, list))
			record(x, "file", n, u);
		return x.close("filelist");
	}

	static String[] filter(String target, String type, String data) {
		if (!target.equals("f") && !target.equals("b"))
			throw new Fail("Unknown filter target");
		if (type.equals("n")) {
			String[] r = data.split(",");
			int min, max;
			try {
				min = Integer.parseInt(r[0].trim());
				max = Integer.parseInt(r[1].trim());
			}
			catch (RuntimeException e) {
				throw new Fail("The range must read min,max");
			}
			if (min < 1 || max < min)
				throw new Fail("The range must read min,max");
		}
		else if (type.equals("a")) {
			if (!data.equals("_") && !data.matches("[A-Za-z]"))
				throw new Fail("Pick a letter or _");
		}
		else if (!type.equals("s") || data.isEmpty())
			throw new Fail("Unknown filter");
		return new String[] { target, type, data };
	}

	/** The stored filter applies to files (f) or folders (b); the others always pass. */
	static List<Node> filtered(User u, List<Node> list) {
		if (u.filter == null)
			return list;
		boolean folders = u.filter[0].equals("b");
		String type = u.filter[1], data = u.filter[2];
		List<Node> res = new ArrayList<>();
		int pos = 0;
		for (Node n : list) {
			if (n.folder != folders) {
				res.add(n);
				continue;
			}
			pos++;
			boolean keep;
			if (type.equals("a")) {
				char c = Character.toUpperCase(n.name.charAt(0));
				keep = data.equals("_") ? c < 'A' || c > 'Z' : data.equalsIgnoreCase(String.valueOf(c));
			}
			else if (type.equals("n")) {
				String[] r = data.split(",");
				keep = pos >= Integer.parseInt(r[0].trim()) && pos <= Integer.parseInt(r[1].trim());
			}
			else
				keep = (n.name + " " + n.tags).toLowerCase().contains(data.toLowerCase());
			if (keep)
				res.add(n);
		}
		return res;
	}

	static String text(Node n) {
		return n.folder ? "" : new String(n.data, UTF_8);
	}

	static String ext(String name) {
		return name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
	}

	/** The text around the first match, as HTML with the match in <em>. */
	static String mark(String text, String q) {
		int i = text.toLowerCase().indexOf(q);
		if (q.isEmpty() || i < 0)
			return "";
		int from = Math.max(0, i - 40), to = Math.min(text.length(), i + q.length() + 40);
		return esc(text.substring(from, i)) + "<em>" + esc(text.substring(i, i + q.length())) + "</em>"
				+ esc(text.substring(i + q.length(), to));
	}

	Xml quickFilter(User u, Map<String, String> p) {
		String q = arg(p, "fi_name").trim().toLowerCase(), type = arg(p, "type");
		String[] words = q.split("\\s+");
		Xml x = new Xml().open("filelist");
		for (Node n : new ArrayList<>(mNodes.values())) {
			if (!n.uid.equals(u.id) || q.isEmpty())
				continue;
			String name = n.name.toLowerCase(), base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
			boolean hit;
			switch (type) {
			case "s":
				hit = name.startsWith(q);
				break;
			case "d":
				hit = name.endsWith(q) || base.endsWith(q);
				break;
			case "a":
			case "o":
				int found = 0;
				for (String w : words)
					found += name.contains(w) ? 1 : 0;
				hit = type.equals("a") ? found == words.length : found > 0;
				break;
			case "x":
				hit = !n.folder && ext(name).equals(q.startsWith(".") ? q.substring(1) : q);
				break;
			case "n":
				hit = name.contains(q) || text(n).toLowerCase().contains(q);
				break;
			case "c":
				hit = text(n).toLowerCase().contains(q);
				break;
			default:
				hit = name.contains(q);
			}
			if (hit) {
				String w = type.equals("a") || type.equals("o") ? words[0] : q;
				String m = type.equals("c") || mark(n.name, w).isEmpty() ? mark(text(n), w) : mark(n.name, w);
				fields(x.open("file"), n, u).tag("matched", m).close("file");
			}
		}
		return x.close("filelist");
	}

	Xml search(User u, Map<String, String> p) {
		String q = arg(p, "search").trim().toLowerCase(), opts = p.containsKey("options") ? p.get("options") : "n";
		boolean shared = "y".equals(p.get("includeshared")), ids = "y".equals(p.get("onlyids"));
		Xml x = new Xml().open("files");
		int i = 0;
		for (Node n : new ArrayList<>(mNodes.values())) {
			if (q.isEmpty() || !(n.uid.equals(u.id) || shared && sharedWith(u, n)))
				continue;
			boolean hit = opts.contains("n") && n.name.toLowerCase().contains(q)
					|| opts.contains("d") && n.desc.toLowerCase().contains(q)
					|| opts.contains("p") && ext(n.name).contains(q)
					|| opts.contains("a") && (n.name + " " + n.desc + " " + n.tags + " " + text(n)).toLowerCase().contains(q);
			if (hit && ids)
				x.tag("n" + i++, n.id);
			else if (hit)
				record(x, "file", n, u);
		}
		return x.close("files");
	}

	Xml checkPath(User u, Map<String, String> p) {
		Xml x = new Xml();
		try {
			String cur = arg(p, "pid"), uid = u.id;
			if (!cur.isEmpty() && !cur.equals(ROOT)) {
				Node f = readable(u, cur);
				uid = f.uid;
			}
			else
				cur = ROOT;
			for (String part : arg(p, "path").split("/")) {
				if (part.isEmpty())
					continue;
				Node c = child(uid, cur, part);
				if (c == null)
					return x.tag("exists", "n").tag("objectid", "0");
				cur = c.id;
			}
			return x.tag("exists", "y").tag("objectid", cur);
		}
		catch (Fail f) {
			return x.tag("exists", "n").tag("objectid", "0");
		}
	}

	/** doCopyFile: fi_id a comma list; force=n gives a copy with a taken name a free one. */
	String copy(User u, Map<String, String> args) {
		String dest = ownFolder(u, args.get("fi_pid"));
		List<Node> sources = new ArrayList<>();
		for (String id : args.get("fi_id").split(",")) {
			Node n = readable(u, id.trim());
			if (n.folder && (dest.equals(n.id) || inside(mNodes.get(dest), n.id)))
				throw new Fail("A folder cannot be copied into itself");
			sources.add(n);
		}
		for (Node n : sources)
			copy(u, n, dest, "y".equals(args.get("force")));
		return sources.size() + " item(s) copied to " + folderName(dest);
	}

	void copy(User u, Node src, String dest, boolean force) {
		Node to = child(u.id, dest, src.name);
		String name = src.name;
		if (to != null && !(force && !to.folder && !src.folder))
			for (int i = 1; child(u.id, dest, name) != null; i++)
				name = src.name.contains(".") && !src.folder
						? src.name.substring(0, src.name.lastIndexOf('.')) + " (" + i + ")" + src.name.substring(src.name.lastIndexOf('.'))
						: src.name + " (" + i + ")";
		if (src.folder) {
			Node f = newNode(u.id, dest, name, true);
			f.desc = src.desc;
			f.tags = src.tags;
			for (Node c : children(src.uid, src.id))
				copy(u, c, f.id, force);
		}
		else
			put(u, dest, name, src.data.clone(), src.tags, src.phrase).desc = src.desc;
	}

	Xml fullInfo(User u, Node n) {
		User owner = mUsers.get(n.uid);
		Provider v = mProviders.get(providerOf(n));
		Xml x = record(new Xml(), "file", n, u).tag("filepath", path(n)).open("creator")
			.tag("name", display(owner)).tag("email", owner.email).close("creator");
		if (v != null)
			x.open("provider").tag("pi_id", v.id).tag("pr_id", v.prId).tag("pr_name", v.name).close("provider");
		return x.tag("shared", "").tag("geoinfo", "").tag("geostorageinfo", "")
			.tag("lockedusername", n.locker.equals("0") ? "" : display(mUsers.get(n.locker)));
	}

	Xml comment(Xml x, Comment c) {
		return x.open("comment").tag("comment", c.text).tag("commentedat", c.at)
			.tag("us_name", mUsers.get(c.uid).login).close("comment");
	}

	// ---------------------------------------------------------------- links and pages

	String newLink(User u, Node n, String pwd, long minutes) {
		Link l = new Link();
		l.fid = n.id;
		l.pwd = pwd == null || pwd.isEmpty() ? null : pwd;
		l.expires = minutes > 0 ? LocalDateTime.now().plusMinutes(minutes) : null;
		String code = code(12);
		mLinks.put(code, l);
		if (n.uid.equals(u.id))
			n.pub = true;
		return code;
	}

	String linkUrl(String code, Node n) {
		return mBase + "link/" + code + "/" + URLEncoder.encode(n.name, UTF_8).replace("+", "%20");
	}

	synchronized Reply link(String code, Map<String, String> p) {
		Link l = mLinks.get(code);
		Node n = l == null ? null : mNodes.get(l.fid);
		if (n == null)
			return new Reply(404, HTML, "<html><body>This link does not exist.</body></html>");
		if (l.expires != null && LocalDateTime.now().isAfter(l.expires))
			return new Reply(410, HTML, "<html><body>This link has expired.</body></html>");
		if (l.pwd != null && !l.pwd.equals(p.get("password")))
			return new Reply(p.containsKey("password") ? 403 : 200, HTML, "<html><body><form method=\"get\">"
					+ esc(n.name) + " needs a password: <input type=\"password\" name=\"password\">"
					+ "<input type=\"submit\" value=\"Open\"></form></body></html>");
		return bytesOf(n);
	}

	Reply bytesOf(Node n) {
		if (!n.folder) {
			String type = URLConnection.guessContentTypeFromName(n.name);
			return new Reply(200, type == null ? "application/octet-stream" : type, n.data);
		}
		StringBuilder b = new StringBuilder("<html><body><h3>" + esc(n.name) + "</h3><ul>");
		for (Node c : children(n.uid, n.id))
			b.append("<li>").append(esc(c.name)).append("</li>");
		return new Reply(200, HTML, b + "</ul></body></html>");
	}

	/** The "cloud view" page that the app opens in a browser with the autologin code. */
	synchronized Reply view(Map<String, String> p) {
		for (User u : mUsers.values())
			if (u.autologin.equals(p.get("autologin"))) {
				Node n = mNodes.get(arg(p, "id"));
				if (n != null && (n.uid.equals(u.id) || sharedWith(u, n)) && n.phrase == null)
					return bytesOf(n);
			}
		return new Reply(404, HTML, "<html><body>Not found.</body></html>");
	}

	/** Stands in for the provider's sign-in page of the wizard: opening it grants the access. */
	synchronized Reply signInPage(Map<String, String> p) {
		Wizard w = mSignIns.get(arg(p, "processtoken"));
		if (w == null)
			return new Reply(404, HTML, "<html><body>Unknown sign-in request.</body></html>");
		w.approved = true;
		return new Reply(200, HTML, "<html><body>Access to " + esc(catalogue(w.prId)[1])
				+ " is granted. You can go back to the app.</body></html>");
	}

	// ---------------------------------------------------------------- bytes in and out

	/** The upload body: one multipart part, datafile, for the code that doInitUpload gave. */
	synchronized Reply upload(String code, String type, byte[] body) {
		Upload up = mUploads.get(code);
		if (up == null)
			return new Reply(404, "text/plain", "Unknown upload code");
		up.data = new byte[0];
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b >= 0) {
			String boundary = type.substring(b + 9).split(";")[0].replace("\"", "").trim();
			byte[] delim = ("\r\n--" + boundary).getBytes(UTF_8);
			int at = indexOf(body, ("--" + boundary).getBytes(UTF_8), 0);
			while (at >= 0) {
				int head = indexOf(body, "\r\n\r\n".getBytes(UTF_8), at);
				int end = head < 0 ? -1 : indexOf(body, delim, head + 4);
				if (end < 0)
					break;
				String headers = new String(body, at, head - at, UTF_8);
				byte[] part = Arrays.copyOfRange(body, head + 4, end);
				if (headers.contains("name=\"datafile\"")) {
					up.data = part;
					break;
				}
				if (up.data.length == 0)
					up.data = part;
				at = end + 2;
			}
		}
		return new Reply(200, "text/plain", "OK");
	}

	static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/**
	 * getFile: the bytes of a file (non-200 on any error, since the client saves whatever comes),
	 * a smaller image for thumbnail=px.
	 */
	synchronized Reply getFile(Map<String, String> p) {
		User u = mUsers.get(mTokens.get(arg(p, "token")));
		if (u == null)
			return new Reply(403, "text/plain", "Token expired");
		Node n = mNodes.get(arg(p, "fi_id"));
		if (n == null || n.folder || !(n.uid.equals(u.id) || sharedWith(u, n)))
			return new Reply(404, "text/plain", "File not found");
		if (n.phrase != null && !n.phrase.equals(p.get("encryptphrase")))
			return new Reply(403, "text/plain", "Wrong password");
		if (p.containsKey("thumbnail"))
			return new Reply(200, "image/png", thumbnail(n.data, (int) num(p, "thumbnail")));
		return new Reply(200, "application/octet-stream", n.data);
	}

	static byte[] thumbnail(byte[] data, int px) {
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
			if (img == null || px <= 0 || img.getWidth() <= px)
				return data;
			int h = Math.max(1, img.getHeight() * px / img.getWidth());
			BufferedImage t = new BufferedImage(px, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = t.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(img, 0, 0, px, h, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(t, "png", out);
			return out.toByteArray();
		}
		catch (IOException e) {
			return data;
		}
	}

	/** The digits drawn with a 3x5 block font into a PNG, base64. */
	String captcha(String text) {
		String[] font = { "111101101101111", "010110010010111", "111001111100111", "111001111001111",
				"101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111",
				"111101111001111" };
		int s = 8;
		BufferedImage img = new BufferedImage(text.length() * 4 * s + s, 7 * s, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				img.setRGB(x, y, mRandom.nextInt(12) == 0 ? 0xA0A0A0 : 0xFFFFFF);
		for (int i = 0; i < text.length(); i++)
			for (int r = 0; r < 5; r++)
				for (int c = 0; c < 3; c++)
					if (font[text.charAt(i) - '0'].charAt(r * 3 + c) == '1')
						for (int y = 0; y < s; y++)
							for (int x = 0; x < s; x++)
								img.setRGB(s + (i * 4 + c) * s + x, s + r * s + y, 0x203060);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		}
		catch (IOException e) {
			throw new Fail("No captcha image");
		}
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	// ---------------------------------------------------------------- groups and shares

	Group setGroup(Group g, Map<String, String> p) {
		if (arg(p, "gr_title").trim().isEmpty())
			throw new Fail("The group needs a title");
		g.title = arg(p, "gr_title").trim();
		if (p.containsKey("gr_description"))
			g.desc = p.get("gr_description");
		g.perms = p.containsKey("gr_permissions") ? p.get("gr_permissions") : "0";
		g.priv = p.containsKey("gr_private") ? p.get("gr_private") : "n";
		return g;
	}

	Group group(User u, String id) {
		Group g = mGroups.get(id);
		if (g == null || !g.members.contains(u.id))
			throw new Fail("Group not found");
		return g;
	}

	Group ownGroup(User u, String id) {
		Group g = group(u, id);
		if (!g.creator.equals(u.id))
			throw new Fail("Only the group's creator can change it");
		return g;
	}

	/** Shares that are not expired, whose group still holds the user they are meant for. */
	List<Share> sharesFor(User u) {
		List<Share> res = new ArrayList<>();
		for (Share s : mShares) {
			Group g = mGroups.get(s.gid);
			if ((s.expires == null || LocalDateTime.now().isBefore(s.expires)) && g != null
					&& g.members.contains(u.id) && (s.uid.equals("0") || s.uid.equals(u.id)))
				res.add(s);
		}
		return res;
	}

	boolean sharedWith(User u, Node n) {
		for (Share s : sharesFor(u))
			if (inside(n, s.fid))
				return true;
		return false;
	}

	Xml sharedByGroup(User u, Map<String, String> p) {
		Group g = group(u, arg(p, "gr_id"));
		String root = arg(p, "fi_id"), sub = arg(p, "fi_id2");
		Set<String> ids = new LinkedHashSet<>();
		for (Share s : sharesFor(u))
			if (s.gid.equals(g.id) && (root.isEmpty() || root.equals(ROOT) || s.fid.equals(root)))
				ids.add(s.fid);
		Xml x = new Xml();
		if (root.isEmpty() || root.equals(ROOT))
			return records(x, "files", ids, u);
		Node f = mNodes.get(sub.isEmpty() ? root : sub);
		if (ids.isEmpty() || f == null || !f.folder || !inside(f, root))
			throw new Fail("Folder not found");
		List<String> list = new ArrayList<>();
		for (Node c : children(f.uid, f.id))
			list.add(c.id);
		return records(x, "files", list, u);
	}

	Xml allShared(User u) {
		Map<String, Node> forMe = new LinkedHashMap<>(), byMe = new LinkedHashMap<>();
		for (Share s : sharesFor(u))
			if (!s.by.equals(u.id) && mNodes.containsKey(s.fid))
				forMe.put(s.fid, mNodes.get(s.fid));
		for (Share s : mShares)
			if (s.by.equals(u.id) && mNodes.containsKey(s.fid))
				byMe.put(s.fid, mNodes.get(s.fid));
		Xml x = new Xml().open("foruser");
		for (Node n : forMe.values())
			if (!n.folder)
				record(x, "file", n, u);
		x.close("foruser").open("foruserfolders");
		for (Node n : forMe.values())
			if (n.folder) {
				fields(x.open("folder"), n, u).open("branch");
				for (Node c : children(n.uid, n.id))
					record(x, "file", c, u);
				x.close("branch").close("folder");
			}
		x.close("foruserfolders").open("byuser");
		for (Node n : byMe.values())
			record(x, "file", n, u);
		return x.close("byuser");
	}

	// ---------------------------------------------------------------- providers and tasks

	List<Provider> providers(User u) {
		List<Provider> res = new ArrayList<>();
		for (Provider v : mProviders.values())
			if (v.uid.equals(u.id))
				res.add(v);
		return res;
	}

	Provider provider(User u, String id) {
		Provider v = mProviders.get(id);
		if (v == null || !v.uid.equals(u.id))
			throw new Fail("Provider not found");
		return v;
	}

	static String[] catalogue(String prId) {
		for (String[] c : CATALOGUE)
			if (c[0].equals(prId))
				return c;
		throw new Fail("Unknown provider");
	}

	static Xml provider(Xml x, Provider v) {
		return x.open("provider").tag("pi_id", v.id).tag("pr_id", v.prId).tag("pr_name", v.name)
			.tag("pi_rootfolder", v.root).tag("pr_fileslisttype", v.listType).tag("defaultfolder", v.defFolder)
			.tag("pi_buckets", v.buckets).close("provider");
	}

	static Xml metaFields(Xml x) {
		return x.open("field").tag("n0", "folder").tag("n1", "Folder").tag("n2", "My Storage")
			.tag("n3", "The top folder that holds this storage; its subfolders are the buckets")
			.tag("n4", "t").tag("n5", "").close("field");
	}

	/** Step 0 takes the folder (and the web sign-in), 1 the buckets, 3 makes the provider. */
	Xml addProvider(User u, Map<String, String> p) {
		String[] c = catalogue(arg(p, "pr_id"));
		String key = u.id + "/" + c[0], step = arg(p, "step");
		Xml x = new Xml();
		if (step.equals("0")) {
			Wizard ok = mOAuthTokens.get(arg(p, "oauthtoken"));
			if (c[2].equals("y") && (ok == null || !ok.uid.equals(u.id) || !ok.prId.equals(c[0])))
				throw new Fail("Sign in first");
			Wizard w = new Wizard();
			w.uid = u.id;
			w.prId = c[0];
			w.folder = "My Storage";
			for (String line : arg(p, "data").split("\n"))
				if (line.startsWith("folder=") && !line.substring(7).trim().isEmpty())
					w.folder = name(line.substring(7));
			Node f = child(u.id, ROOT, w.folder);
			if (f != null && !f.folder)
				throw new Fail("A file with this name already exists");
			if (f != null)
				for (Node b : children(u.id, f.id))
					if (b.folder)
						w.offered.add(b.name);
			mWizards.put(key, w);
			if (w.offered.isEmpty())
				return x;
			x.tag("defaultbucketsuggest", w.offered.get(0)).open("buckets");
			for (int i = 0; i < w.offered.size(); i++)
				x.tag("b" + i, w.offered.get(i));
			return x.close("buckets");
		}
		Wizard w = mWizards.get(key);
		if (w == null)
			throw new Fail("Start adding the provider from its first step");
		if (step.equals("1")) {
			List<String> chosen = new ArrayList<>();
			for (String b : arg(p, "buckets").split(","))
				if (!b.isEmpty())
					chosen.add(b);
			chosen.add(arg(p, "defaultbucket"));
			for (String b : chosen)
				if (!b.isEmpty() && !w.offered.contains(b))
					throw new Fail("Unknown bucket " + b);
			w.defBucket = arg(p, "defaultbucket");
			w.buckets = arg(p, "buckets");
			return x;
		}
		if (!step.equals("3"))
			throw new Fail("Unknown step");
		mWizards.remove(key);
		Node f = child(u.id, ROOT, w.folder);
		if (f == null)
			f = newNode(u.id, ROOT, w.folder, true);
		Provider v = new Provider();
		v.id = nextId();
		v.uid = u.id;
		v.prId = c[0];
		v.name = c[1];
		v.root = f.id;
		v.buckets = w.buckets;
		v.defFolder = w.defBucket;
		v.listType = w.defBucket.isEmpty() ? "1" : "2";
		mProviders.put(v.id, v);
		if (u.defProvider.isEmpty())
			u.defProvider = v.id;
		return provider(x, v);
	}

	Task newTask(User u, String type, String title) {
		Task t = new Task();
		t.id = nextId();
		t.uid = u.id;
		t.type = type;
		t.title = title;
		t.added = now();
		mTasks.put(t.id, t);
		return t;
	}

	Task task(User u, String id) {
		Task t = mTasks.get(id);
		if (t == null || !t.uid.equals(u.id))
			throw new Fail("Task not found");
		return t;
	}

	void finish(Task t, String status, String message) {
		t.status = status;
		t.message = message;
		t.statustext = status.equals("c") ? "Done" : "Failed";
		t.procent = "100";
		t.completed = now();
	}

	/** Runs a background task: copies and syncs at once, a web upload on its own thread. */
	void run(Task t) {
		User u = mUsers.get(t.uid);
		t.status = "p";
		t.procent = "0";
		t.completed = "";
		if (t.type.equals("web")) {
			t.statustext = "Downloading";
			Thread th = new Thread(() -> fetch(u, t));
			th.setDaemon(true);
			th.start();
			return;
		}
		try {
			if (t.type.equals("copy"))
				t.message = copy(u, t.args);
			else if (t.type.equals("sync")) {
				Provider v = provider(u, t.args.get("pi_id"));
				int files = 0, folders = 0;
				long bytes = 0;
				for (Node n : mNodes.values())
					if (n.uid.equals(u.id) && providerOf(n).equals(v.id)) {
						folders += n.folder ? 1 : 0;
						files += n.folder ? 0 : 1;
						bytes += n.data.length;
					}
				t.message = v.name + ": " + files + " files, " + folders + " folders, " + bytes + " bytes";
			}
			finish(t, "c", t.message);
		}
		catch (Fail f) {
			finish(t, "e", f.getMessage());
		}
	}

	void fetch(User u, Task t) {
		String url = t.args.get("url"), name = "download";
		byte[] data = null;
		String error = null;
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(20000);
			con.setReadTimeout(60000);
			if (con.getResponseCode() != 200)
				error = "The address answered " + con.getResponseCode();
			else
				try (InputStream in = con.getInputStream()) {
					data = in.readAllBytes();
				}
			String path = new URL(url).getPath();
			if (!dec(path.substring(path.lastIndexOf('/') + 1)).trim().isEmpty())
				name = dec(path.substring(path.lastIndexOf('/') + 1)).trim();
		}
		catch (IOException e) {
			error = "The address could not be read: " + e.getMessage();
		}
		synchronized (this) {
			try {
				if (error != null)
					throw new Fail(error);
				Node n = put(u, ownFolder(u, t.args.get("fi_pid")), name(name), data, null, null);
				finish(t, "c", n.name + " (" + data.length + " bytes) saved");
			}
			catch (Fail f) {
				finish(t, "e", f.getMessage());
			}
		}
	}

	// ---------------------------------------------------------------- small helpers

	/** Decimal ids from 11. */
	String nextId() {
		return String.valueOf(++mLastId);
	}

	String code(int len) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < len; i++)
			b.append(chars.charAt(mRandom.nextInt(chars.length())));
		return b.toString();
	}

	static long num(Map<String, String> p, String key) {
		try {
			return Long.parseLong(arg(p, key).trim());
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}

	static String now() {
		return LocalDateTime.now().withNano(0).format(TIME);
	}
}
