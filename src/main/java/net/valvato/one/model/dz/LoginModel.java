/*
 * Holds the logged-in user's state parsed from a login response. This covers uid, name, group,
 * moderator flag, cookie prefix, auth and salt keys, form hash and unread notice counts, plus a
 * top-level "Message" pair. When a uid and auth are present it also builds the login cookies as
 * "prefix+name=value" strings, keyed by "auth" and "saltkey". It is Serializable, so the whole
 * object, cookies included, can be stored and restored. Setters let callers update flags, counts
 * and cookies after login.
 */
package net.valvato.one.model.dz;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

//登录用户model，通过 CacheDBHelper 序列化保存
public class LoginModel extends BaseModel implements Serializable {

	/**
	 * A fixed serial id keeps stored copies readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int uid = 0;
	private String username = "";
	private String uin;
	private int groupid;
	private String cookiepre = "";
	private String auth = "";
	private String saltkey = "";
	private String formhash = "";
	private Boolean ismoderator = false;
	private boolean across = false;
	private int newpush;
	private int newpm;
	private int newprompt;
	private int newmypost;
	private String messageval = "";
	private String messagestr = "";
	// 登录 Cookie，值为 "name=value"
	private HashMap<String, String> loginCookie = new HashMap<String, String>();

	public LoginModel() {
		super();
	}

	public LoginModel(String json) {
		super(json);
	}

	// QQ登录返回的 Variables
	public LoginModel(JSONObject variables) {
		super();
		// The given object becomes the parsed result directly, so parseRes reads the user fields
		// from it without parsing a raw string.
		mRes = variables;
		try {
			parseRes();
		} catch (JSONException e) {
			// A parse failure is only printed; the fields keep their defaults.
			e.printStackTrace();
		}
	}

	@Override
	public void parseRes() throws JSONException {
		if (mJson != null) {
			// The "Message" object is read from the whole raw JSON, not from mRes, so it is found
			// at the top level of the response.
			JSONObject message = new JSONObject(mJson).optJSONObject("Message");
			if (message != null) {
				messageval = message.optString("messageval", "");
				messagestr = message.optString("messagestr", "");
			}
		}
		if (mRes != null) {
			uid = mRes.optInt("member_uid", 0);
			username = mRes.optString("member_username", "");
			// A missing groupid becomes 7, unlike the other numeric fields here, which become 0.
			groupid = mRes.optInt("groupid", 7);
			cookiepre = mRes.optString("cookiepre", "");
			auth = mRes.optString("auth", "");
			saltkey = mRes.optString("saltkey", "");
			formhash = mRes.optString("formhash", "");
			// Only "1" counts as moderator; a numeric 1 also qualifies because optString renders
			// it as "1".
			ismoderator = mRes.optString("ismoderator", "").equals("1");
			JSONObject notice = mRes.optJSONObject("notice");
			if (notice != null) {
				newpush = notice.optInt("newpush");
				newpm = notice.optInt("newpm");
				newprompt = notice.optInt("newprompt");
				newmypost = notice.optInt("newmypost");
			}
			// Cookies are built only for a real login, e.g. cookiepre "p_" and auth "x" store
			// "p_auth=x" under "auth". With uid 0 or an empty auth, any existing cookies are left
			// as they were.
			if (uid > 0 && !auth.equals("")) {
				loginCookie.put("auth", cookiepre + "auth=" + auth);
				loginCookie.put("saltkey", cookiepre + "saltkey=" + saltkey);
			}
		}
	}

	public JSONObject getRes() {
		return mRes;
	}

	public String getMessageval() {
		return messageval;
	}

	public String getMessagestr() {
		return messagestr;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUin() {
		return uin;
	}

	public int getGroupid() {
		return groupid;
	}

	public void setGroupid(int groupid) {
		this.groupid = groupid;
	}

	public String getCookiepre() {
		return cookiepre;
	}

	public void setCookiepre(String cookiepre) {
		this.cookiepre = cookiepre;
	}

	public String getAuth() {
		return auth;
	}

	public String getSaltkey() {
		return saltkey;
	}

	public String getFormHash() {
		return formhash;
	}

	public void setFormHash(String formhash) {
		this.formhash = formhash;
	}

	public Boolean getIsModerator() {
		return ismoderator;
	}

	public void setIsModerator(Boolean ismoderator) {
		this.ismoderator = ismoderator;
	}

	public boolean getAcross() {
		return across;
	}

	public void setAcross(boolean across) {
		this.across = across;
	}

	/**
	 * Returns the live map, so changes made by callers affect this model and what gets serialized.
	 */
	public HashMap<String, String> getLoginCookie() {
		return loginCookie;
	}

	public void setLoginCookie(String key, String cookie) {
		loginCookie.put(key, cookie);
	}

	/**
	 * Clears only the cookies; uid, auth and the other fields keep their values.
	 */
	public void clearLoginCookie() {
		loginCookie.clear();
	}

	public int getNewPush() {
		return newpush;
	}

	public void setNewPush(int newpush) {
		this.newpush = newpush;
	}

	public int getNewPm() {
		return newpm;
	}

	public void setNewPm(int newpm) {
		this.newpm = newpm;
	}

	public int getNewPrompt() {
		return newprompt;
	}

	public void setNewPrompt(int newprompt) {
		this.newprompt = newprompt;
	}

	public int getNewMypost() {
		return newmypost;
	}

	public void setNewMypost(int newmypost) {
		this.newmypost = newmypost;
	}
}
