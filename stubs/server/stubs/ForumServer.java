/*
 * Stand-in for the forum server (the Discuz! mobile API under api/mobile/index.php, and avatar.php under the
 * ucenterurl that "check" gives) and for the platform service (http://m.valvato.qq.com/mobileOem/..., reached
 * through this same server as an HTTP proxy). It is not the real thing: a small server that keeps everything in
 * memory, seeded from stubs/server/seed.json, and answers in the shapes that the app's models parse.
 * Tests start it in-process (ForumServer.start(8765) ... stop()); main(port) starts it alone.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumServer {

	public static final String DEFAULT_SEED = "stubs/server/seed.json";

	// the constant that api/dzplatrd/BaseApi.signParams appends before the first md5
	private static final String READONLY_KEY = "YOUR_PLATRD_READONLY_KEY";

	/* Test hooks: plain state that a test may read or change. */
	public int latestVersion; // the platform's latest app version code
	public String latestVersionName;
	public boolean forceUpdate;
	public String downloadUrl;
	public boolean loginSecqaa; // logging in asks the captcha question
	public boolean secureDown; // the captcha question can't be had (module=secure fails)
	public int authCode; // the code that the platform's /auth answers: not 0 hands out no key
	public final List<String> feedback = new ArrayList<String>(); // texts that /feedback kept
	public final List<Integer> noticeThreads = new ArrayList<Integer>(); // tids that the next /notice pushes
	public boolean syncEnabled = true; // the site has the sync with the PC (oem=1 modules) enabled
	public boolean forumDown; // the forum's mobile API answers 503, as a server that is away for a moment

	private final JSONObject mSite;
	private final String mCookiepre;
	private final Map<Integer, User> mUsers = new LinkedHashMap<Integer, User>();
	private final Map<Integer, Forum> mForums = new LinkedHashMap<Integer, Forum>();
	private final Map<Integer, Topic> mThreads = new LinkedHashMap<Integer, Topic>();
	private final List<Post> mPosts = new ArrayList<Post>();
	private final Map<Integer, Attach> mAttachs = new HashMap<Integer, Attach>();
	private final List<Fav> mFavs = new ArrayList<Fav>();
	private final List<Note> mNotes = new ArrayList<Note>();
	private final List<Pm> mPms = new ArrayList<Pm>();
	private final List<JSONObject> mAnnounces = new ArrayList<JSONObject>();
	private final List<Push> mPushes = new ArrayList<Push>();
	private final Map<String, Session> mSessions = new HashMap<String, Session>();
	private final Map<String, String> mSechashes = new HashMap<String, String>(); // sechash -> answer
	private final Set<String> mAuthKeys = new HashSet<String>(); // keys that /auth handed out
	private final Map<String, Integer> mLoginFails = new HashMap<String, Integer>();
	private final SecureRandom mRandom = new SecureRandom();
	private int mNextId = 100;
	private long mClock;
	private HttpServer mServer;

	/* The rows, as the forum keeps them. */
	private static class User { int uid, groupid, questionid, oltime, newmypost; String username, password, answer, email, grouptitle, regdate;
		JSONObject extcredits; long lastactivity; }
	private static class Forum { int fid, fup; String type, name, description; boolean secqaa; JSONObject threadtypes, threadsorts; }
	private static class Topic { int tid, fid, authorid, typeid, displayorder, views; String subject; long dateline; }
	private static class Post { int pid, tid, authorid; String message; long dateline; List<Integer> aids = new ArrayList<Integer>(); }
	private static class Attach { int aid, uid; String filename; byte[] data; boolean used; }
	private static class Fav { int favid, uid, id; String idtype; long dateline; }
	private static class Note { int id, uid, authorid, tid, pid; String type, note; long dateline; boolean isnew; }
	private static class Pm { int pmid, from, to; String message; long dateline; boolean isnew; }
	private static class Push { int uid, tid; long dateline; boolean isnew; }
	private static class Session { int uid; String auth, saltkey, formhash; }

	/** One request: its query, form or multipart fields, and the user that its cookie names. */
	private static class Req {
		HttpExchange ex;
		String host;
		Map<String, String> get = new LinkedHashMap<String, String>();
		Map<String, String> post = new LinkedHashMap<String, String>();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		Map<String, String> filenames = new HashMap<String, String>();
		Session session;
		User user;

		String g(String key) {
			return get.containsKey(key) ? get.get(key) : "";
		}

		String p(String key) {
			return post.containsKey(key) ? post.get(key) : "";
		}

		// a field from the query or else from the body
		String gp(String key) {
			return get.containsKey(key) ? g(key) : p(key);
		}

		int gi(String key, int def) {
			try {
				return Integer.parseInt(gp(key).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}

	static {
		System.setProperty("java.awt.headless", "true"); // the avatars are drawn without a display
	}

	private ForumServer(JSONObject seed) throws JSONException {
		mClock = now();
		mSite = seed.getJSONObject("site");
		mCookiepre = mSite.optString("cookiepre", "vlvt_");
		loginSecqaa = mSite.optBoolean("loginsecqaa");
		JSONObject app = seed.getJSONObject("app");
		latestVersion = app.getInt("version");
		latestVersionName = app.optString("versionName");
		forceUpdate = app.optBoolean("force");
		downloadUrl = app.optString("url");
		for (JSONObject o : objects(seed, "users")) {
			User u = new User();
			u.uid = o.getInt("uid");
			u.username = o.getString("username");
			u.password = o.getString("password");
			u.email = o.optString("email");
			u.groupid = o.optInt("groupid", 10);
			u.grouptitle = o.optString("grouptitle");
			u.questionid = o.optInt("questionid");
			u.answer = o.optString("answer");
			u.regdate = o.optString("regdate");
			u.oltime = o.optInt("oltime");
			u.extcredits = o.optJSONObject("extcredits") != null ? o.getJSONObject("extcredits") : new JSONObject();
			u.lastactivity = mClock;
			mUsers.put(u.uid, u);
		}
		for (JSONObject o : objects(seed, "forums")) {
			Forum f = new Forum();
			f.fid = o.getInt("fid");
			f.fup = o.optInt("fup");
			f.type = o.optString("type", "forum");
			f.name = o.getString("name");
			f.description = o.optString("description");
			f.secqaa = o.optBoolean("secqaa");
			f.threadtypes = o.optJSONObject("threadtypes");
			f.threadsorts = o.optJSONObject("threadsorts");
			mForums.put(f.fid, f);
		}
		int pid = 1;
		for (JSONObject o : objects(seed, "threads")) {
			Topic t = new Topic();
			t.tid = o.getInt("tid");
			t.fid = o.getInt("fid");
			t.subject = o.getString("subject");
			t.typeid = o.optInt("typeid");
			t.displayorder = o.optInt("displayorder");
			t.dateline = ago(o);
			JSONArray posts = o.getJSONArray("posts");
			for (int i = 0; i < posts.length(); i++) {
				Post p = new Post();
				p.pid = pid++;
				p.tid = t.tid;
				p.authorid = posts.getJSONArray(i).getInt(0);
				p.message = posts.getJSONArray(i).getString(1);
				p.dateline = t.dateline + i * 60;
				mPosts.add(p);
			}
			t.authorid = posts.getJSONArray(0).getInt(0);
			t.views = posts.length() * 7;
			mThreads.put(t.tid, t);
		}
		for (JSONObject o : objects(seed, "favorites")) {
			addFav(o.getInt("uid"), o.getString("idtype"), o.getInt("id"), ago(o));
		}
		for (JSONObject o : objects(seed, "notes")) {
			int tid = o.optInt("tid"), authorid = o.optInt("authorid");
			Post p = mPosts.stream().filter(q -> q.tid == tid && q.authorid == authorid).reduce((x, y) -> y).orElse(null);
			addNote(o.getInt("uid"), o.optString("type", "post"), authorid, tid, p == null ? 0 : p.pid, o.optString("note"), ago(o), o.optBoolean("new"));
		}
		for (JSONObject o : objects(seed, "pms")) {
			addPm(o.getInt("from"), o.getInt("to"), o.getString("message"), ago(o), o.optBoolean("new"));
		}
		for (JSONObject o : objects(seed, "announcements")) {
			o.put("dateline", ago(o));
			mAnnounces.add(o);
		}
		for (JSONObject o : objects(seed, "pushes")) {
			addPush(o.getInt("uid"), o.getInt("tid"), ago(o), o.optBoolean("new"));
		}
	}

	/** Starts the stand-in on 127.0.0.1:port with the default seed (relative to the project root). */
	public static ForumServer start(int port) throws Exception {
		return start(port, DEFAULT_SEED);
	}

	public static ForumServer start(int port, String seedPath) throws Exception {
		String seed = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
		final ForumServer server = new ForumServer(new JSONObject(seed));
		server.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.mServer.createContext("/", exchange -> server.handle(exchange));
		server.mServer.start();
		return server;
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		start(port, args.length > 1 ? args[1] : DEFAULT_SEED);
		System.out.println("Forum stand-in listening on http://127.0.0.1:" + port + "/ (also the platform's proxy)");
		Thread.currentThread().join();
	}

	/** Test hook: user fromUid sends toUid a private message now. */
	public synchronized void sendPm(int fromUid, int toUid, String message) {
		addPm(fromUid, toUid, message, now(), true);
	}

	/** Test hook: thread tid is sent from the PC to uid's phone (the sync list). */
	public synchronized void push(int uid, int tid) {
		addPush(uid, tid, stamp(), true);
	}

	private Pm addPm(int from, int to, String message, long dateline, boolean isnew) {
		Pm m = new Pm();
		m.pmid = mNextId++;
		m.from = from;
		m.to = to;
		m.message = message;
		m.dateline = dateline;
		m.isnew = isnew;
		mPms.add(m);
		return m;
	}

	private void addPush(int uid, int tid, long dateline, boolean isnew) {
		Push p = new Push();
		p.uid = uid;
		p.tid = tid;
		p.dateline = dateline;
		p.isnew = isnew;
		mPushes.add(p);
	}

	// a note for uid; a new reply note also counts in the user's new replies
	private void addNote(int uid, String type, int authorid, int tid, int pid, String note, long dateline, boolean isnew) {
		Note n = new Note();
		n.id = mNextId++;
		n.uid = uid;
		n.type = type;
		n.authorid = authorid;
		n.tid = tid;
		n.pid = pid;
		n.note = note.isEmpty() ? noteText(tid, pid) : note;
		n.dateline = dateline;
		n.isnew = isnew;
		mNotes.add(n);
		if (isnew && type.equals("post")) {
			mUsers.get(uid).newmypost++;
		}
	}

	// ------------------------------------------------------------------ HTTP

	private synchronized void handle(HttpExchange ex) {
		try {
			Req r = new Req();
			r.ex = ex;
			r.host = ex.getRequestHeaders().getFirst("Host");
			parseForm(ex.getRequestURI().getRawQuery(), r.get);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().get("Content-Type"));
			if (type.contains("multipart/form-data")) {
				parseMultipart(body, type.replaceAll("(?s).*multipart/form-data; boundary=([^,\\]]+).*", "$1").trim(), r);
			} else {
				parseForm(new String(body, StandardCharsets.UTF_8), r.post);
			}
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/mobileOem/")) {
				platform(r, path.substring("/mobileOem".length()));
			} else if (path.endsWith("/avatar.php")) {
				send(ex, 200, "image/png", avatar(r.gi("uid", 0), r.g("size")));
			} else if (path.startsWith("/data/attachment/forum/")) {
				Attach a = mAttachs.get(Integer.parseInt(path.replaceAll("\\D", "")));
				if (a == null) {
					send(ex, 404, "text/plain", "Not Found".getBytes());
				} else {
					send(ex, 200, a.filename.endsWith(".png") ? "image/png" : "image/jpeg", a.data);
				}
			} else if (path.endsWith("/api/mobile/index.php") && forumDown) {
				send(ex, 503, "text/plain", "Service Unavailable".getBytes());
			} else if (path.endsWith("/api/mobile/index.php")) {
				identify(r);
				forum(r);
			} else {
				send(ex, 404, "text/plain", "Not Found".getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (Exception ignored) {
			}
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length);
		ex.getResponseBody().write(data);
		ex.close();
	}

	private static void sendJson(Req r, JSONObject json) throws Exception {
		send(r.ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void parseForm(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(key), decode(value));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Req r) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
			if (next < 0) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
			Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (name.find()) {
				if (filename.find()) {
					r.files.put(name.group(1), content);
					r.filenames.put(name.group(1), filename.group(1));
				} else {
					r.post.put(name.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** Finds the session from the cookie that api/dz/BaseApi sends: cookiepre + "auth". */
	private void identify(Req r) {
		List<String> cookies = r.ex.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String c : header.split(";")) {
					int eq = c.indexOf('=');
					if (eq > 0 && c.substring(0, eq).trim().equals(mCookiepre + "auth")) {
						r.session = mSessions.get(decode(c.substring(eq + 1).trim()));
					}
				}
			}
		}
		if (r.session != null) {
			r.user = mUsers.get(r.session.uid);
			r.user.lastactivity = now();
		}
	}

	// ------------------------------------------------------------------ forum: api/mobile/index.php

	private void forum(Req r) throws Exception {
		String module = r.g("module");
		if (r.g("oem").equals("1")) {
			oem(r, module);
			return;
		}
		switch (module) {
			case "check": check(r); break;
			case "login": login(r); break;
			case "secure": secure(r); break;
			case "profile": profile(r); break;
			case "forumindex": forumIndex(r); break;
			case "hotforum": hotForum(r); break;
			case "hotthread": threadList(r, new ArrayList<Topic>(mThreads.values()), hotOrder()); break;
			case "mythread": myThread(r); break;
			case "forumdisplay": forumDisplay(r); break;
			case "toplist": topList(r); break;
			case "forumnav": forumNav(r); break;
			case "viewthread": viewThread(r); break;
			case "newthread": newThread(r); break;
			case "sendreply": sendReply(r); break;
			case "forumupload": forumUpload(r); break;
			case "favthread": favorite(r, "tid"); break;
			case "favforum": favorite(r, "fid"); break;
			case "myfavthread": myFavorites(r, "tid"); break;
			case "myfavforum": myFavorites(r, "fid"); break;
			case "topicadmin": topicAdmin(r); break;
			case "mypm": myPm(r); break;
			case "sendpm": sendPm(r); break;
			case "mynotelist": myNotes(r); break;
			case "publicpm": publicPm(r); break;
			default: answer(r, vars(r), "module_not_exists", "抱歉，模块不存在");
		}
	}

	/** The Variables that every Discuz! mobile answer carries. */
	private JSONObject vars(Req r) throws JSONException {
		User u = r.user;
		return obj("cookiepre", mCookiepre,
				"auth", r.session != null ? r.session.auth : "",
				"saltkey", r.session != null ? r.session.saltkey : "",
				"member_uid", u != null ? String.valueOf(u.uid) : "0",
				"member_username", u != null ? u.username : "",
				"groupid", u != null ? String.valueOf(u.groupid) : "7",
				"formhash", formhash(r),
				"ismoderator", isModerator(u) ? "1" : "0",
				"readaccess", u != null ? "10" : "1",
				"notice", notice(u));
	}

	private void answer(Req r, JSONObject vars, String messageval, String messagestr) throws Exception {
		JSONObject json = obj("Version", "4", "Charset", "UTF-8", "Variables", vars);
		if (messageval != null) {
			json.put("Message", obj("messageval", messageval, "messagestr", messagestr));
		}
		sendJson(r, json);
	}

	private void answer(Req r, JSONObject vars) throws Exception {
		answer(r, vars, null, null);
	}

	private JSONObject notice(User u) throws JSONException {
		return obj("newpush", newPush(u), "newpm", newPm(u), "newprompt", newNotes(u, false), "newmypost", u == null ? 0 : u.newmypost);
	}

	private int newPm(User u) {
		return (int) mPms.stream().filter(m -> u != null && m.to == u.uid && m.isnew).count();
	}

	// new notes of the user: all, or only those that are not replies
	private int newNotes(User u, boolean othersOnly) {
		return (int) mNotes.stream().filter(n -> u != null && n.uid == u.uid && n.isnew && !(othersOnly && n.type.equals("post"))).count();
	}

	private int newPush(User u) {
		return (int) mPushes.stream().filter(p -> u != null && p.uid == u.uid && p.isnew).count();
	}

	private String formhash(Req r) {
		return r.session != null ? r.session.formhash : md5(mCookiepre + "guest").substring(8, 16);
	}

	private static boolean isModerator(User u) {
		return u != null && u.groupid >= 1 && u.groupid <= 3;
	}

	/** The checks before any posting: logged in, formhash, and the captcha where the forum asks it. */
	private boolean postingRefused(Req r, boolean secqaa) throws Exception {
		if (r.user == null) {
			answer(r, vars(r), "to_login", "您需要先登录才能继续本操作");
		} else if (!r.p("formhash").equals(formhash(r))) {
			answer(r, vars(r), "submit_invalid", "抱歉，您的请求来路不正确或表单验证串不符，无法提交");
		} else if (secqaa && !secqaaPassed(r)) {
			answer(r, vars(r), "submit_secqaa_invalid", "抱歉，验证问答回答错误，请返回修改");
		} else {
			return false;
		}
		return true;
	}

	private boolean secqaaPassed(Req r) {
		String hash = !r.gp("secqaahash").isEmpty() ? r.gp("secqaahash") : r.gp("sechash");
		String answer = mSechashes.get(hash);
		return answer != null && answer.equalsIgnoreCase(r.gp("secanswer").trim());
	}

	private void check(Req r) throws Exception {
		sendJson(r, obj("discuzversion", mSite.optString("discuzversion"), "charset", "UTF-8", "version", "4",
				"pluginversion", "1.4.8", "oemversion", "1", "regname", "register", "qqconnect", mSite.optString("qqconnect", "0"),
				"sitename", mSite.optString("sitename"), "mysiteid", "", "ucenterurl", "http://" + r.host + "/uc_server",
				"defaultfid", "", "totalposts", String.valueOf(mPosts.size()), "totalmembers", String.valueOf(mUsers.size())));
	}

	private void login(Req r) throws Exception {
		if (loginSecqaa && !secqaaPassed(r)) {
			answer(r, vars(r), "submit_secqaa_invalid", "抱歉，验证问答回答错误，请返回修改");
			return;
		}
		String name = r.p("username");
		User u = null;
		for (User each : mUsers.values()) {
			if (each.username.equals(name) || each.email.equals(name) || String.valueOf(each.uid).equals(name)) {
				u = each;
			}
		}
		// Compares the seeded password as plain text, while UCenter checks a salted md5 hash of
		// it.
		if (u == null || !u.password.equals(r.p("password"))) {
			// Failures are counted only to word the message ("5 - fails", never below 1), and a
			// login is never blocked. Discuz! instead refuses logins for a while after five
			// failures.
			int fails = mLoginFails.merge(name, 1, Integer::sum);
			answer(r, vars(r), "login_invalid", "登录失败，您还可以尝试 " + Math.max(1, 5 - fails) + " 次");
			return;
		}
		if (r.gi("questionid", 0) != u.questionid || (u.questionid > 0 && !u.answer.equals(r.p("answer").trim()))) {
			answer(r, vars(r), "login_question_invalid", "请选择安全提问以及填写正确的答案");
			return;
		}
		mLoginFails.remove(name);
		Session s = new Session();
		s.uid = u.uid;
		// The auth cookie here is a random key into mSessions. In Discuz!, the auth cookie carries
		// the member's password hash and uid in encrypted form.
		s.auth = randomHex(32);
		s.saltkey = randomHex(8);
		s.formhash = randomHex(8);
		mSessions.put(s.auth, s);
		r.session = s;
		r.user = u;
		r.ex.getResponseHeaders().add("Set-Cookie", mCookiepre + "saltkey=" + s.saltkey + "; path=/; httponly");
		r.ex.getResponseHeaders().add("Set-Cookie", mCookiepre + "auth=" + s.auth + "; path=/; httponly");
		answer(r, vars(r), "login_succeed", "欢迎您回来，" + u.grouptitle + " " + u.username + "，现在将转入登录前页面");
	}

	/** The question-and-answer captcha: a question and the sechash that the answer is checked against. */
	private void secure(Req r) throws Exception {
		if (secureDown) {
			send(r.ex, 500, "text/plain", "Internal Server Error".getBytes());
			return;
		}
		JSONArray qa = mSite.getJSONArray("secqaa");
		JSONObject q = qa.getJSONObject(mSechashes.size() % qa.length());
		String hash = "S" + randomHex(7);
		mSechashes.put(hash, q.getString("answer"));
		JSONObject v = vars(r);
		v.put("sechash", hash);
		v.put("seccode", "");
		v.put("secqaa", q.getString("question"));
		answer(r, v);
	}

	private void profile(Req r) throws Exception {
		int uid = r.gi("uid", 0);
		User u = uid > 0 ? mUsers.get(uid) : r.user;
		JSONObject v = vars(r);
		if (u == null) {
			answer(r, v, "space_does_not_exist", "抱歉，您指定的用户空间不存在");
			return;
		}
		long threads = mThreads.values().stream().filter(t -> t.authorid == u.uid).count();
		long posts = mPosts.stream().filter(p -> p.authorid == u.uid).count();
		long lastpost = mPosts.stream().filter(p -> p.authorid == u.uid).mapToLong(p -> p.dateline).max().orElse(0);
		long favthreads = mFavs.stream().filter(f -> f.uid == u.uid && f.idtype.equals("tid")).count();
		// Credits here are a fixed sum of posts, twice the threads, and extcredits2, while Discuz!
		// computes them from the site's configurable credit formula.
		JSONObject space = obj("uid", String.valueOf(u.uid), "username", u.username, "email", u.email,
				"favthreads", String.valueOf(favthreads), "threads", String.valueOf(threads), "posts", String.valueOf(posts),
				"credits", String.valueOf(posts + 2 * threads + u.extcredits.optInt("2")), "group", obj("grouptitle", u.grouptitle),
				"regdate", u.regdate, "oltime", String.valueOf(u.oltime), "lastactivity", date(u.lastactivity),
				"lastpost", lastpost > 0 ? date(lastpost) : "");
		for (int i = 1; i <= 8; i++) {
			space.put("extcredits" + i, String.valueOf(u.extcredits.optInt(String.valueOf(i))));
		}
		v.put("space", space);
		v.put("extcredits", mSite.getJSONObject("extcredits"));
		answer(r, v);
	}

	private void forumIndex(Req r) throws Exception {
		JSONArray forumlist = new JSONArray();
		JSONArray catlist = new JSONArray();
		for (Forum f : mForums.values()) {
			if (f.type.equals("forum")) {
				forumlist.put(forumJson(f));
			} else if (f.type.equals("group")) {
				JSONArray forums = new JSONArray();
				for (Forum sub : mForums.values()) {
					if (sub.fup == f.fid && sub.type.equals("forum")) {
						forums.put(String.valueOf(sub.fid));
					}
				}
				catlist.put(obj("fid", String.valueOf(f.fid), "name", f.name, "forums", forums));
			}
		}
		JSONObject v = vars(r);
		v.put("forumlist", forumlist);
		v.put("catlist", catlist);
		answer(r, v);
	}

	private void hotForum(Req r) throws Exception {
		JSONArray data = new JSONArray();
		for (Forum f : mForums.values().stream().filter(f -> !f.type.equals("group"))
				.sorted(Comparator.comparingInt((Forum f) -> forumPosts(f.fid, 0)).reversed()).collect(Collectors.toList())) {
			data.put(forumJson(f));
		}
		JSONObject v = vars(r);
		v.put("data", data);
		answer(r, v);
	}

	private void myThread(Req r) throws Exception {
		if (r.user == null) {
			answer(r, vars(r), "to_login", "您需要先登录才能继续本操作");
			return;
		}
		r.user.newmypost = 0;
		int uid = r.user.uid;
		List<Topic> mine = mThreads.values().stream().filter(t -> t.authorid == uid).collect(Collectors.toList());
		threadList(r, mine, Comparator.comparingLong((Topic t) -> t.dateline).reversed());
	}

	/** hotthread and mythread: "data" of a page (left out past the last page: no more), as ThreadHotModel reads. */
	private void threadList(Req r, List<Topic> threads, Comparator<Topic> order) throws Exception {
		threads.sort(order);
		int perpage = r.gi("perpage", 50);
		int page = Math.max(1, r.gi("page", 1));
		List<Topic> slice = page(threads, page, perpage);
		JSONObject v = vars(r);
		if (!slice.isEmpty() || page == 1) {
			JSONArray data = new JSONArray();
			for (Topic t : slice) {
				data.put(threadJson(t));
			}
			v.put("data", data);
		}
		v.put("perpage", String.valueOf(perpage));
		v.put("page", String.valueOf(page));
		answer(r, v);
	}

	private void forumDisplay(Req r) throws Exception {
		Forum f = mForums.get(r.gi("fid", 0));
		if (f == null || f.type.equals("group")) {
			answer(r, vars(r), "forum_nonexistence", "抱歉，指定的版块不存在");
			return;
		}
		List<Topic> threads = forumThreads(f.fid);
		threads.sort(Comparator.comparingInt((Topic t) -> t.displayorder).reversed().thenComparing(lastpostOrder()));
		int tpp = r.gi("tpp", 20);
		int page = Math.max(1, r.gi("page", 1));
		JSONArray list = new JSONArray();
		for (Topic t : page(threads, page, tpp)) {
			list.put(threadJson(t));
		}
		JSONArray subs = new JSONArray();
		for (Forum sub : mForums.values()) {
			if (sub.fup == f.fid && sub.type.equals("sub")) {
				subs.put(forumJson(sub));
			}
		}
		JSONObject v = vars(r);
		JSONObject forum = forumJson(f);
		forum.put("fup", String.valueOf(f.fup));
		forum.put("password", "0");
		v.put("forum", forum);
		v.put("forum_threadlist", list);
		v.put("sublist", subs);
		v.put("tpp", String.valueOf(tpp));
		v.put("page", String.valueOf(page));
		String allow = r.user != null ? "1" : "0";
		v.put("allowperm", obj("allowpost", allow, "allowreply", allow, "uploadhash", r.user != null ? uploadHash(r.user.uid) : ""));
		if (f.threadtypes != null) {
			v.put("threadtypes", threadTypes(f));
		}
		answer(r, v);
	}

	/** The sticky threads of a forum. */
	private void topList(Req r) throws Exception {
		Forum f = mForums.get(r.gi("fid", 0));
		if (f == null) {
			answer(r, vars(r), "forum_nonexistence", "抱歉，指定的版块不存在");
			return;
		}
		JSONArray list = new JSONArray();
		for (Topic t : forumThreads(f.fid).stream().filter(t -> t.displayorder > 0).sorted(lastpostOrder()).collect(Collectors.toList())) {
			list.put(threadJson(t));
		}
		JSONObject v = vars(r);
		v.put("list", list);
		answer(r, v);
	}

	private void forumNav(Req r) throws Exception {
		JSONArray forums = new JSONArray();
		for (Forum f : mForums.values()) {
			if (!f.type.equals("group")) {
				JSONObject o = obj("fid", String.valueOf(f.fid), "fup", String.valueOf(f.fup), "type", f.type, "name", f.name,
						"status", "1", "viewperm", "", "postperm", "");
				if (f.threadtypes != null) {
					o.put("threadtypes", threadTypes(f));
				}
				if (f.threadsorts != null) {
					o.put("threadsorts", f.threadsorts);
				}
				forums.put(o);
			}
		}
		JSONObject v = vars(r);
		v.put("forums", forums);
		answer(r, v);
	}

	private JSONObject threadTypes(Forum f) throws JSONException {
		return obj("required", f.threadtypes.optBoolean("required") ? "1" : "0", "listable", "1", "prefix", "1",
				"types", f.threadtypes.getJSONObject("types"), "icons", new JSONObject());
	}

	private void viewThread(Req r) throws Exception {
		Topic t = mThreads.get(r.gi("tid", 0));
		if (t == null) {
			answer(r, vars(r), "thread_nonexistence", "抱歉，指定的主题不存在或已被删除或正在被审核");
			return;
		}
		t.views++;
		List<Post> posts = threadPosts(t.tid);
		int ppp = r.gi("ppp", mSite.optInt("ppp", 10));
		int pages = Math.max(1, (posts.size() + ppp - 1) / ppp);
		int page = Math.min(pages, Math.max(1, r.gi("page", 1)));
		String html = threadPage(r, t, posts, page, ppp, pages);
		if (r.g("debug").equals("1")) {
			send(r.ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			return;
		}
		JSONObject v = vars(r);
		v.put("thread", threadJson(t));
		v.put("datatype", 0);
		v.put("forumname", mForums.get(t.fid).name);
		v.put("ppp", ppp);
		v.put("posts", posts.size());
		v.put("page", page);
		v.put("webview_page", html);
		answer(r, v);
	}

	/** A page of the thread's posts as HTML; its links call the JS interface that ThreadDetailActivity registers. */
	private String threadPage(Req r, Topic t, List<Post> posts, int page, int ppp, int pages) {
		StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"/>")
				.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/><title>").append(esc(t.subject))
				.append("</title><style>body{font-size:15px;margin:8px}.post{border-bottom:1px solid #eee;padding:8px 0}")
				.append(".author{color:#666;font-size:13px}.floor,.date{float:right;margin-left:8px}")
				.append("blockquote{color:#999;border-left:3px solid #ddd;margin:4px 0;padding-left:6px}")
				.append("img.attach{max-width:100%;display:block;margin:4px 0}.reply{font-size:13px}</style></head><body>");
		if (page == 1) {
			h.append("<h3 id=\"subjectbox\">").append(esc(t.subject)).append("</h3>");
		}
		for (int i = (page - 1) * ppp; i < Math.min(posts.size(), page * ppp); i++) {
			Post p = posts.get(i);
			User a = mUsers.get(p.authorid);
			String name = a == null ? "" : a.username;
			h.append("<div class=\"post\" id=\"pid").append(p.pid).append("\"><div class=\"author\">")
					.append("<a href=\"javascript:WebViewJsInterface.showUserInfoPage('").append(p.authorid).append("','").append(esc(jsEsc(name)))
					.append("')\">").append(esc(name)).append("</a><span class=\"floor\">").append(i == 0 ? "楼主" : (i + 1) + "楼")
					.append("</span><span class=\"date\">").append(date(p.dateline)).append("</span></div><div class=\"message\">")
					.append(bbcode(p.message)).append("</div>");
			for (int aid : p.aids) {
				String src = "http://" + r.host + "/data/attachment/forum/" + mAttachs.get(aid).filename;
				h.append("<img class=\"attach\" src=\"").append(src).append("\" onclick=\"WebViewJsInterface.ImageWindow(this.src,'1')\"/>");
			}
			h.append("<a class=\"reply\" href=\"javascript:WebViewJsInterface.ShowReplyByPid('").append(p.pid).append("')\">回复</a></div>");
		}
		if (page < pages) {
			h.append("<a id=\"nextpage\" href=\"javascript:WebViewJsInterface.NextPage()\">加载更多</a>");
		}
		return h.append("</body></html>").toString();
	}

	private void newThread(Req r) throws Exception {
		Forum f = mForums.get(r.gi("fid", 0));
		if (f == null || f.type.equals("group")) {
			answer(r, vars(r), "forum_nonexistence", "抱歉，指定的版块不存在");
			return;
		}
		if (postingRefused(r, f.secqaa)) {
			return;
		}
		String subject = r.p("subject").trim(), message = r.p("message").trim();
		int typeid = r.gi("typeid", 0);
		if (subject.isEmpty() || message.isEmpty()) {
			answer(r, vars(r), "post_sm_isnull", "抱歉，您尚未输入标题或内容");
			return;
		}
		if (f.threadtypes != null && f.threadtypes.optBoolean("required")
				&& !f.threadtypes.getJSONObject("types").has(String.valueOf(typeid))) {
			answer(r, vars(r), "post_type_isnull", "抱歉，您尚未选择主题的类别");
			return;
		}
		Topic t = new Topic();
		t.tid = mNextId++;
		t.fid = f.fid;
		t.authorid = r.user.uid;
		t.subject = subject;
		t.typeid = typeid;
		t.dateline = stamp();
		mThreads.put(t.tid, t);
		Post p = addPost(t, r.user.uid, message);
		for (String key : r.post.keySet()) {
			Matcher m = Pattern.compile("attachnew\\[(\\d+)\\]").matcher(key);
			Attach a = m.find() ? mAttachs.get(Integer.parseInt(m.group(1))) : null;
			if (a != null && a.uid == r.user.uid && !a.used) {
				a.used = true;
				p.aids.add(a.aid);
			}
		}
		JSONObject v = vars(r);
		v.put("fid", String.valueOf(f.fid));
		v.put("tid", String.valueOf(t.tid));
		v.put("pid", String.valueOf(p.pid));
		answer(r, v, "post_newthread_succeed", "非常感谢，您的帖子已经发布，现在将转入主题页，请稍候……");
	}

	/** sendreply: with repquote (and no replysubmit) the quote of that post; with replysubmit=yes the reply itself. */
	private void sendReply(Req r) throws Exception {
		Topic t = mThreads.get(r.gi("tid", 0));
		if (t == null) {
			answer(r, vars(r), "thread_nonexistence", "抱歉，指定的主题不存在或已被删除或正在被审核");
			return;
		}
		JSONObject v = vars(r);
		v.put("tid", String.valueOf(t.tid));
		if (!r.g("replysubmit").equals("yes")) {
			int pid = r.gi("repquote", 0);
			Post q = threadPosts(t.tid).stream().filter(p -> p.pid == pid).findFirst().orElse(null);
			if (q != null) {
				String text = bbcodeStrip(q.message);
				v.put("noticetrimstr", "[quote][size=2][color=#999999]" + mUsers.get(q.authorid).username + " 发表于 "
						+ date(q.dateline) + "[/color][/size]\n" + (text.length() > 100 ? text.substring(0, 100) + " ..." : text) + "[/quote]");
			}
			answer(r, v);
			return;
		}
		if (postingRefused(r, mForums.get(t.fid).secqaa)) {
			return;
		}
		String message = r.p("message").trim();
		if (message.isEmpty()) {
			answer(r, v, "post_sm_isnull", "抱歉，您尚未输入标题或内容");
			return;
		}
		String quote = r.p("noticetrimstr");
		Post p = addPost(t, r.user.uid, quote.isEmpty() ? message : quote + "\n\n" + message);
		if (t.authorid != r.user.uid) {
			addNote(t.authorid, "post", r.user.uid, t.tid, p.pid, "", p.dateline, true);
		}
		v.put("pid", String.valueOf(p.pid));
		answer(r, v, "post_reply_succeed", "非常感谢，您的回复已经发布，现在将转入主题页，请稍候……");
	}

	/** A picture upload (multipart "Filedata"); its attachment id goes with a later newthread. */
	private void forumUpload(Req r) throws Exception {
		byte[] data = r.files.get("Filedata");
		JSONObject v = vars(r);
		if (r.user == null) {
			answer(r, v, "to_login", "您需要先登录才能继续本操作");
		} else if (!r.gp("hash").equals(uploadHash(r.user.uid))) {
			answer(r, v, "upload_error", "上传失败，请稍后再试");
		} else if (data == null || data.length == 0) {
			answer(r, v, "upload_error", "上传失败，请稍后再试");
		} else {
			Attach a = new Attach();
			a.aid = mNextId++;
			a.uid = r.user.uid;
			String name = r.filenames.get("Filedata");
			// The stored name is only the attachment id plus .png or .jpg. Discuz! files
			// attachments under dated folders with generated names.
			a.filename = a.aid + (name != null && name.toLowerCase().endsWith(".png") ? ".png" : ".jpg");
			a.data = data;
			mAttachs.put(a.aid, a);
			v.put("code", "0");
			v.put("ret", obj("aId", String.valueOf(a.aid), "image", "1", "fileName", name == null ? "" : name,
					"relativeUrl", "data/attachment/forum/" + a.filename));
			answer(r, v);
		}
	}

	private void favorite(Req r, String idtype) throws Exception {
		if (postingRefused(r, false)) {
			return;
		}
		int id = r.gi("id", 0);
		if (idtype.equals("tid") ? !mThreads.containsKey(id) : !mForums.containsKey(id)) {
			answer(r, vars(r), "favorite_does_not_exist", "抱歉，您指定的信息无法收藏");
			return;
		}
		for (Fav f : mFavs) {
			if (f.uid == r.user.uid && f.idtype.equals(idtype) && f.id == id) {
				answer(r, vars(r), "favorite_repeat", "抱歉，您已收藏，请勿重复收藏");
				return;
			}
		}
		Fav f = addFav(r.user.uid, idtype, id, stamp());
		JSONObject v = vars(r);
		v.put("favid", String.valueOf(f.favid));
		answer(r, v, "favorite_do_success", "信息收藏成功");
	}

	private Fav addFav(int uid, String idtype, int id, long dateline) {
		Fav f = new Fav();
		f.favid = mNextId++;
		f.uid = uid;
		f.idtype = idtype;
		f.id = id;
		f.dateline = dateline;
		mFavs.add(f);
		return f;
	}

	private void myFavorites(Req r, String idtype) throws Exception {
		if (r.user == null) {
			answer(r, vars(r), "to_login", "您需要先登录才能继续本操作");
			return;
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = mFavs.size() - 1; i >= 0; i--) {
			Fav f = mFavs.get(i);
			if (f.uid == r.user.uid && f.idtype.equals(idtype)) {
				JSONObject o = obj("favid", String.valueOf(f.favid), "uid", String.valueOf(f.uid), "id", String.valueOf(f.id),
						"idtype", idtype, "spaceuid", "0", "description", "", "dateline", String.valueOf(f.dateline));
				if (idtype.equals("tid")) {
					Topic t = mThreads.get(f.id);
					o.put("title", t.subject);
					o.put("author", mUsers.get(t.authorid).username);
					o.put("replies", String.valueOf(threadPosts(t.tid).size() - 1));
					o.put("url", "forum.php?mod=viewthread&tid=" + t.tid);
				} else {
					o.put("title", mForums.get(f.id).name);
					o.put("url", "forum.php?mod=forumdisplay&fid=" + f.id);
				}
				list.add(o);
			}
		}
		pagedList(r, list, 20);
	}

	/** Moderation: only "delete" of the threads moderate[i] in the forum fid, by a moderator. */
	private void topicAdmin(Req r) throws Exception {
		if (postingRefused(r, false)) {
			return;
		}
		if (!isModerator(r.user) || !r.p("operations[]").equals("delete")) {
			answer(r, vars(r), "admin_nopermission", "抱歉，您没有权限使用该功能");
			return;
		}
		List<Integer> tids = new ArrayList<Integer>();
		for (Map.Entry<String, String> e : r.post.entrySet()) {
			if (e.getKey().startsWith("moderate[")) {
				Topic t = mThreads.get(Integer.parseInt(e.getValue().trim()));
				if (t != null && t.fid == r.gi("fid", 0)) {
					tids.add(t.tid);
				}
			}
		}
		if (tids.isEmpty()) {
			answer(r, vars(r), "admin_moderate_invalid", "抱歉，您没有选择要操作的主题");
			return;
		}
		for (int tid : tids) {
			mThreads.remove(tid);
			mPosts.removeIf(p -> p.tid == tid);
			mFavs.removeIf(f -> f.idtype.equals("tid") && f.id == tid);
			mPushes.removeIf(p -> p.tid == tid);
		}
		answer(r, vars(r), "admin_succeed", "管理操作成功");
	}

	/** mypm: the conversations, or with subop=view the messages with touid (oldest first, which marks them read). */
	private void myPm(Req r) throws Exception {
		if (r.user == null) {
			answer(r, vars(r), "to_login", "您需要先登录才能继续本操作");
			return;
		}
		int me = r.user.uid;
		if (r.g("subop").equals("view")) {
			int other = r.gi("touid", 0);
			List<JSONObject> all = new ArrayList<JSONObject>();
			for (Pm m : mPms) {
				if ((m.from == me && m.to == other) || (m.from == other && m.to == me)) {
					all.add(pmJson(m, me));
				}
			}
			pagedList(r, all, 20);
			for (Pm m : mPms) {
				if (m.from == other && m.to == me) {
					m.isnew = false;
				}
			}
			return;
		}
		Map<Integer, Pm> last = new LinkedHashMap<Integer, Pm>();
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		Set<Integer> unread = new HashSet<Integer>();
		for (Pm m : mPms) {
			if (m.from == me || m.to == me) {
				int other = m.from == me ? m.to : m.from;
				last.put(other, m);
				counts.merge(other, 1, Integer::sum);
				if (m.to == me && m.isnew) {
					unread.add(other);
				}
			}
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		List<Pm> latest = new ArrayList<Pm>(last.values());
		latest.sort(Comparator.comparingLong((Pm m) -> m.dateline).reversed());
		for (Pm m : latest) {
			int other = m.from == me ? m.to : m.from;
			JSONObject o = pmJson(m, me);
			o.put("plid", String.valueOf(Math.min(me, other) * 100000 + Math.max(me, other)));
			o.put("isnew", unread.contains(other) ? "1" : "0");
			o.put("pmnum", String.valueOf(counts.get(other)));
			o.put("lastupdate", String.valueOf(m.dateline));
			o.put("lastauthorid", String.valueOf(m.from));
			o.put("lastauthor", mUsers.get(m.from).username);
			o.put("lastsummary", m.message);
			o.put("members", "2");
			list.add(o);
		}
		pagedList(r, list, 10);
	}

	private JSONObject pmJson(Pm m, int me) throws JSONException {
		int other = m.from == me ? m.to : m.from;
		return obj("pmid", String.valueOf(m.pmid), "msgfromid", String.valueOf(m.from), "msgfrom", mUsers.get(m.from).username,
				"msgtoid", String.valueOf(m.to), "touid", String.valueOf(other), "tousername", mUsers.get(other).username,
				"authorid", String.valueOf(m.from), "author", mUsers.get(m.from).username, "subject", "", "message", m.message,
				"dateline", String.valueOf(m.dateline), "lastupdate", String.valueOf(m.dateline));
	}

	private void sendPm(Req r) throws Exception {
		if (postingRefused(r, false)) {
			return;
		}
		User to = mUsers.get(r.gi("touid", 0));
		String message = r.p("message").trim();
		if (to == null) {
			answer(r, vars(r), "message_bad_touid", "抱歉，当前指定的用户不存在");
		} else if (to.uid == r.user.uid) {
			answer(r, vars(r), "message_can_not_send_to_self", "抱歉，您不能给自己发短消息");
		} else if (message.isEmpty()) {
			answer(r, vars(r), "unable_to_send_air_news", "不能发送空消息");
		} else {
			Pm m = addPm(r.user.uid, to.uid, message, now(), true); // stamped with the server's clock, as a forum does
			JSONObject v = vars(r);
			v.put("pmid", String.valueOf(m.pmid));
			answer(r, v, "do_success", "操作成功");
		}
	}

	/** mynotelist: the user's notes, newest first; reading them clears their new marks. */
	private void myNotes(Req r) throws Exception {
		if (r.user == null) {
			answer(r, vars(r), "to_login", "您需要先登录才能继续本操作");
			return;
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = mNotes.size() - 1; i >= 0; i--) {
			Note n = mNotes.get(i);
			if (n.uid == r.user.uid) {
				User a = mUsers.get(n.authorid);
				JSONObject o = obj("id", String.valueOf(n.id), "uid", String.valueOf(n.uid), "type", n.type, "new", n.isnew ? "1" : "0",
						"authorid", String.valueOf(n.authorid), "author", a == null ? "" : a.username, "note", n.note,
						"dateline", String.valueOf(n.dateline), "from_id", String.valueOf(n.tid), "from_idtype", n.tid > 0 ? "post" : "",
						"from_num", "1");
				if (n.tid > 0) {
					o.put("notevar", obj("tid", String.valueOf(n.tid), "pid", String.valueOf(n.pid),
							"subject", mThreads.containsKey(n.tid) ? mThreads.get(n.tid).subject : "",
							"actoruid", String.valueOf(n.authorid), "actorusername", a == null ? "" : a.username));
				}
				list.add(o);
			}
		}
		list.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("dateline")).reversed());
		pagedList(r, list, 10);
		for (Note n : mNotes) {
			if (n.uid == r.user.uid) {
				n.isnew = false;
			}
		}
		r.user.newmypost = 0;
	}

	private void publicPm(Req r) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject a : mAnnounces) {
			User u = mUsers.get(a.getInt("authorid"));
			list.add(obj("id", a.getString("id"), "authorid", a.getString("authorid"), "author", u.username, "subject",
					a.getString("subject"), "message", a.getString("message"), "dateline", a.getString("dateline"), "numbers", "1"));
		}
		list.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("dateline")).reversed());
		pagedList(r, list, 10);
	}

	/** Variables with "list" (one page), "count", "perpage" and "page", as the list models read. */
	private void pagedList(Req r, List<JSONObject> all, int perpage) throws Exception {
		int page = Math.max(1, r.gi("page", 1));
		JSONObject v = vars(r);
		v.put("list", new JSONArray(page(all, page, perpage)));
		v.put("count", String.valueOf(all.size()));
		v.put("perpage", String.valueOf(perpage));
		v.put("page", String.valueOf(page));
		answer(r, v);
	}

	/** oem=1 modules (the sync with the PC), flat answers as SyncRegisterModel/SyncListModel read. */
	private void oem(Req r, String module) throws Exception {
		int status = !syncEnabled ? -3 : r.user == null ? 0 : 1;
		if (module.equals("register")) {
			sendJson(r, obj("status", status));
		} else if (module.equals("pushlist")) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = mPushes.size() - 1; r.user != null && i >= 0; i--) {
				Push p = mPushes.get(i);
				Topic t = mThreads.get(p.tid);
				if (p.uid == r.user.uid && t != null) {
					list.add(obj("tid", String.valueOf(t.tid), "dateline", String.valueOf(p.dateline), "type", "thread",
							"subject", t.subject, "authorid", String.valueOf(t.authorid), "author", mUsers.get(t.authorid).username));
					p.isnew = false;
				}
			}
			int perpage = r.gi("perpage", 10);
			sendJson(r, obj("status", status, "threads", new JSONArray(page(list, Math.max(1, r.gi("page", 1)), perpage))));
		} else if (module.equals("sendtopc")) {
			sendJson(r, obj("status", r.user != null && mThreads.containsKey(r.gi("tid", 0)) ? 1 : 0));
		} else {
			sendJson(r, obj("status", -3));
		}
	}

	// ------------------------------------------------------------------ platform: /mobileOem/...

	private void platform(Req r, String command) throws Exception {
		if (command.equals("/auth")) {
			if (authCode != 0) {
				sendJson(r, obj("code", authCode, "msg", "授权失败", "ret", new JSONObject()));
				return;
			}
			String key = randomHex(32);
			mAuthKeys.add(key);
			sendJson(r, obj("code", 0, "msg", "", "ret", obj("authKey", key)));
			return;
		}
		if (!signed(r.get)) {
			sendJson(r, obj("code", 1001, "msg", "签名错误", "ret", new JSONObject()));
			return;
		}
		User u = mUsers.get(r.gi("uId", 0));
		JSONObject ret = new JSONObject();
		switch (command) {
			case "/upgrade":
				boolean need = latestVersion > r.gi("ver", 0);
				ret = obj("needUpdate", need ? 1 : 0, "forceUpdate", need && forceUpdate ? 1 : 0,
						"newVersion", latestVersionName, "url", downloadUrl);
				break;
			case "/feedback":
				String content = r.gp("content").trim();
				if (content.isEmpty()) {
					sendJson(r, obj("code", 2, "msg", "反馈内容不能为空", "ret", ret));
					return;
				}
				feedback.add(content);
				break;
			case "/notice":
				int post = u == null ? 0 : u.newmypost, cross = newPush(u), message = newPm(u), other = newNotes(u, true);
				JSONArray threads = new JSONArray();
				for (int tid : noticeThreads) {
					if (mThreads.containsKey(tid)) {
						threads.put(obj("tId", tid, "title", mThreads.get(tid).subject));
					}
				}
				noticeThreads.clear();
				ret = obj("notices", obj("all", post + cross + message + other, "post", post, "cross", cross,
						"message", message, "other", other), "threads", threads);
				break;
			case "/topic":
				break;
			default:
				sendJson(r, obj("code", 404, "msg", "no such command", "ret", ret));
				return;
		}
		sendJson(r, obj("code", 0, "msg", "", "ret", ret));
	}

	/** The signature of api/dzplatrd/BaseApi.signParams, with any key that /auth handed out. */
	private boolean signed(Map<String, String> params) {
		TreeMap<String, String> sorted = new TreeMap<String, String>(params);
		String sig = sorted.remove("sig");
		String first = md5(String.join("&", sorted.values()) + READONLY_KEY);
		for (String key : mAuthKeys) {
			if (md5(first + key).equals(sig)) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------ helpers

	private List<Topic> forumThreads(int fid) {
		return mThreads.values().stream().filter(t -> t.fid == fid).collect(Collectors.toList());
	}

	private List<Post> threadPosts(int tid) {
		return mPosts.stream().filter(p -> p.tid == tid).collect(Collectors.toList());
	}

	private Post addPost(Topic t, int uid, String message) {
		Post p = new Post();
		p.pid = mNextId++;
		p.tid = t.tid;
		p.authorid = uid;
		p.message = message;
		p.dateline = stamp();
		mPosts.add(p);
		return p;
	}

	private long lastpost(Topic t) {
		List<Post> posts = threadPosts(t.tid);
		return posts.isEmpty() ? t.dateline : posts.get(posts.size() - 1).dateline;
	}

	private Comparator<Topic> lastpostOrder() {
		return Comparator.comparingLong((Topic t) -> lastpost(t)).reversed();
	}

	// hot threads: the most replies first, then the latest
	private Comparator<Topic> hotOrder() {
		return Comparator.comparingInt((Topic t) -> threadPosts(t.tid).size()).reversed().thenComparing(lastpostOrder());
	}

	private int forumPosts(int fid, long since) {
		int n = 0;
		for (Post p : mPosts) {
			Topic t = mThreads.get(p.tid);
			n += t != null && t.fid == fid && p.dateline >= since ? 1 : 0;
		}
		return n;
	}

	private JSONObject forumJson(Forum f) throws JSONException {
		long today = now() - now() % 86400;
		return obj("fid", String.valueOf(f.fid), "name", f.name, "description", f.description,
				"threads", String.valueOf(forumThreads(f.fid).size()), "posts", String.valueOf(forumPosts(f.fid, 0)),
				"todayposts", String.valueOf(forumPosts(f.fid, today)), "icon", "");
	}

	private JSONObject threadJson(Topic t) throws JSONException {
		List<Post> posts = threadPosts(t.tid);
		Post last = posts.get(posts.size() - 1);
		boolean image = false;
		for (Post p : posts) {
			image |= !p.aids.isEmpty();
		}
		return obj("tid", String.valueOf(t.tid), "fid", String.valueOf(t.fid), "typeid", String.valueOf(t.typeid),
				"author", mUsers.get(t.authorid).username, "authorid", String.valueOf(t.authorid), "subject", t.subject,
				"dateline", date(t.dateline), "dbdateline", String.valueOf(t.dateline), "lastpost", date(last.dateline),
				"dblastpost", String.valueOf(last.dateline), "lastposter", mUsers.get(last.authorid).username,
				"views", String.valueOf(t.views), "replies", String.valueOf(posts.size() - 1),
				"displayorder", String.valueOf(t.displayorder), "attachment", image ? "2" : "0");
	}

	private String noteText(int tid, int pid) {
		Topic t = mThreads.get(tid);
		return "<a href=\"forum.php?mod=redirect&goto=findpost&ptid=" + tid + "&pid=" + pid + "\">"
				+ esc(t == null ? "" : t.subject) + "</a>";
	}

	private String uploadHash(int uid) {
		return md5(mCookiepre + "upload" + uid);
	}

	/** A small round-headed avatar, its colour from the uid. */
	private static byte[] avatar(int uid, String size) throws Exception {
		// Draws a picture coloured by the uid for any uid, even one with no user, while UCenter's
		// avatar.php sends the uploaded avatar or a default image.
		int s = size.equals("small") ? 48 : size.equals("big") ? 200 : 120;
		BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((uid * 0.17f) % 1f, 0.45f, 0.9f));
		g.fillRect(0, 0, s, s);
		g.setColor(Color.WHITE);
		g.fillOval(s / 3, s / 6, s / 3, s / 3);
		g.fillOval(s / 5, s / 2 + s / 12, s * 3 / 5, s / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static String bbcode(String message) {
		String h = esc(message)
				.replaceAll("(?s)\\[quote\\](.*?)\\[/quote\\]\\s*", "<blockquote>$1</blockquote>")
				.replaceAll("\\[/?(size|color|b|i|u)(=[^\\]]*)?\\]", "")
				.replaceAll("\\[url=[^\\]]*\\](.*?)\\[/url\\]", "$1");
		return h.replace("\n", "<br/>");
	}

	private static String bbcodeStrip(String message) {
		return message.replaceAll("(?s)\\[quote\\].*?\\[/quote\\]", "").replaceAll("\\[/?[a-z]+(=[^\\]]*)?\\]", "").trim();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String jsEsc(String s) {
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}

	private static <T> List<T> page(List<T> all, int page, int perpage) {
		int from = (page - 1) * Math.max(1, perpage);
		return from >= all.size() ? Collections.<T>emptyList() : all.subList(from, Math.min(all.size(), from + perpage));
	}

	private static JSONObject obj(Object... keysAndValues) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return o;
	}

	private static List<JSONObject> objects(JSONObject seed, String name) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray array = seed.optJSONArray(name);
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	// real time (not the app's clock under Robolectric, which intercepts System.currentTimeMillis)
	private static long now() {
		return Instant.now().getEpochSecond();
	}

	// a time for something new: never the same second twice, so that "newer" comparisons hold
	private long stamp() {
		mClock = Math.max(mClock + 1, now());
		return mClock;
	}

	private long ago(JSONObject o) {
		return mClock - o.optLong("ago") * 60;
	}

	private static String date(long seconds) {
		return new SimpleDateFormat("yyyy-M-d HH:mm").format(new Date(seconds * 1000));
	}

	private String randomHex(int length) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < length) {
			sb.append(Integer.toHexString(mRandom.nextInt(16)));
		}
		return sb.toString();
	}

	/** Lowercase hex md5 of the UTF-8 bytes, as the app's Tools.md5. */
	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
