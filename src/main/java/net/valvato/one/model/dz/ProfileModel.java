/*
 * Turns a profile response into notice counters, space counters, a flat profile map and a
 * per-credit map, then copies the notice counters onto the logged-in user and saves that user.
 * parseRes reads "notice" first and then "space". The credit map is built only when "space" is
 * present. The form hash and the user update run whenever mRes is non-null. Before parseRes runs,
 * both maps are null and every counter is zero.
 */
package net.valvato.one.model.dz;

import java.util.HashMap;

import net.valvato.framework.tools.DEBUG;
import net.valvato.one.Config;
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.storage.CacheDBHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileModel extends BaseModel {
	private int newpush;
	private int newpm;
	private int newprompt;
	private int newmypost;
	private int favthreads;
	private int posts;
	private int threads;
	/**
	 * Every value comes from optString, so a missing key is stored as an empty string rather than
	 * left out of the map.
	 */
	private HashMap<String, String> myProfile = null;

	public HashMap<String, HashMap<String, String>> getExtCredits() {
		return extcreditList;
	}

	/**
	 * Keyed "extcredits_" plus each key of the response's "extcredits" object, and each value
	 * holds count, title and unit; it stays null until a response with "space" is parsed.
	 */
	private HashMap<String, HashMap<String, String>> extcreditList = null;

	public ProfileModel(String json) {
		super(json);
	}

	public int getFavthreads() {
		return favthreads;
	}

	public HashMap<String, String> getMyProfile() {
		return myProfile;
	}

	public int getNewMypost() {
		return newmypost;
	}

	public int getNewPm() {
		return newpm;
	}

	public int getNewPrompt() {
		return newprompt;
	}

	public int getNewPush() {
		return newpush;
	}

	public int getThreads() {
		return threads;
	}

	@Override
	public void parseRes() throws JSONException {
		if (mRes != null) {
			// When "notice" is absent, the four counters keep their earlier values (zero on a
			// fresh model), and those values are still written to the login user below.
			JSONObject jsonObj = mRes.optJSONObject("notice");
			if (jsonObj != null) {
				newpush = jsonObj.optInt("newpush");
				newpm = jsonObj.optInt("newpm");
				newprompt = jsonObj.optInt("newprompt");
				newmypost = jsonObj.optInt("newmypost");
			}

			JSONObject jsonSpaceObj = null;
			if ((jsonSpaceObj = mRes.optJSONObject("space")) != null) {
				favthreads = jsonSpaceObj.optInt("favthreads");
				posts = jsonSpaceObj.optInt("posts");
				threads = jsonSpaceObj.optInt("threads");

				myProfile = new HashMap<String, String>();
				myProfile.put("uid", jsonSpaceObj.optString("uid"));
				myProfile.put("username", jsonSpaceObj.optString("username"));
				myProfile.put("email", jsonSpaceObj.optString("email"));
				myProfile.put("thread", jsonSpaceObj.optString("thread"));
				myProfile.put("posts", jsonSpaceObj.optString("posts"));
				myProfile.put("credits", jsonSpaceObj.optString("credits"));
				JSONObject groupObj = jsonSpaceObj.optJSONObject("group");
				myProfile.put("grouptitle", groupObj.optString("grouptitle"));
				myProfile.put("regdate", jsonSpaceObj.optString("regdate"));
				myProfile.put("oltime", jsonSpaceObj.optString("oltime"));
				myProfile.put("lastactivity", jsonSpaceObj.optString("lastactivity"));
				myProfile.put("lastpost", jsonSpaceObj.optString("lastpost"));

				HashMap<String, String> extcreditMap = new HashMap<String, String>();
				extcreditMap.put("extcredits1", jsonSpaceObj.optString("extcredits1"));
				extcreditMap.put("extcredits2", jsonSpaceObj.optString("extcredits2"));
				extcreditMap.put("extcredits3", jsonSpaceObj.optString("extcredits3"));
				extcreditMap.put("extcredits4", jsonSpaceObj.optString("extcredits4"));
				extcreditMap.put("extcredits5", jsonSpaceObj.optString("extcredits5"));
				extcreditMap.put("extcredits6", jsonSpaceObj.optString("extcredits6"));
				extcreditMap.put("extcredits7", jsonSpaceObj.optString("extcredits7"));
				extcreditMap.put("extcredits8", jsonSpaceObj.optString("extcredits8"));

				extcreditList = new HashMap<String, HashMap<String, String>>();
				JSONObject extcreditsObj = mRes.optJSONObject("extcredits");
				DEBUG.d("extcreditsObj" + extcreditsObj);
				// The loop runs only when "extcredits" exists and has keys. Example: extcredits
				// {"2":{"title":"Gold","unit":"pcs"}} with space.extcredits2 = "15" produces the
				// entry "extcredits_2" holding count "15", title "Gold" and unit "pcs".
				for (int i = 0; extcreditsObj != null && extcreditsObj.names() != null && i < extcreditsObj.names().length(); i++) {
					JSONObject extCreditObj = extcreditsObj.optJSONObject(extcreditsObj.names().optString(i));
					HashMap<String, String> extcreditMapCur = new HashMap<String, String>();
					for (int j = 0; j < extCreditObj.names().length(); j++) {
						// The count comes from the space object, not from the credit definition,
						// looked up by joining "extcredits" with the definition's key.
						extcreditMapCur.put("count", jsonSpaceObj.optString("extcredits" + extcreditsObj.names().optString(i)));
						extcreditMapCur.put("title", extCreditObj.optString("title"));
						extcreditMapCur.put("unit", extCreditObj.optString("unit"));
					}
					extcreditList.put("extcredits_" + extcreditsObj.names().optString(i), extcreditMapCur);
				}

			}

			// This is written even when formhash is missing; optString then yields an empty
			// string, which replaces any earlier hash.
			Config.getInstance().mUserInfo.mFormHash = mRes.optString("formhash");
			LoginModel user = ValvatoApp.getLoginUser();
			if (user != null) {
				user.setNewPush(newpush);
				user.setNewPm(newpm);
				user.setNewPrompt(newprompt);
				user.setNewMypost(newmypost);
				// Saving keeps the cached login user's notice counts in step with this response.
				CacheDBHelper.getInstance().saveLoginUser(user);
			}

		}
	}
}
