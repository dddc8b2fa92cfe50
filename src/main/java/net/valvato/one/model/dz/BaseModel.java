/*
 * Base for response models: the constructor parses the JSON text, marks success in mCode and keeps
 * the Variables object in mRes, copying session and site values into the shared Config singleton.
 * Subclasses read their own fields from mRes or mJson in parseRes, which the constructor does not
 * call, so callers invoke it afterwards.
 */
package net.valvato.one.model.dz;

import net.valvato.one.Config;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseModel {

	protected String mJson;

	/**
	 * Stays -1 when the text is null or not a JSON object; parse sets it to 0 once parsing
	 * succeeds, even if Variables is absent.
	 */
	protected int mCode = -1;
	protected int mChannel = 0;

	protected int mSplash = 0;

	protected JSONObject mRes = null;

	protected String mMsg = "";

	protected int mSubscription = 0;

	protected int mHot = 0;

	protected int mMy = 0;
	
	protected int mSetting = 0;
	
	private String mAuthKey;


	

	public int getSubscription() {
		return mSubscription;
	}

	public int getHot() {
		return mHot;
	}

	public int getMy() {
		return mMy;
	}

	public int getSetting() {
		return mSetting;
	}

	public int getSplash() {
		return mSplash;
	}

	public int getCode() {
		return mCode;
	}

	public int getChannel() {
		return mChannel;
	}

	public String getMsg() {
		return mMsg;
	}

	public String getAuthKey() {
		return mAuthKey;
	}


	abstract public void parseRes() throws JSONException;

	public String getJson() {
		return mJson;
	}

	public BaseModel(){
		
	}
	public BaseModel(String json) {
		mJson = json;
		parse(mJson);
	}

	protected void parse(String json) {
		if (json != null) {
			try {
				JSONObject jo = new JSONObject(json);
				mCode = 0;
				mRes = jo.optJSONObject("Variables");
				if (mRes != null) {
					String formhash = mRes.optString("formhash", "");
					if (!formhash.equals("")) {
						Config.getInstance().mUserInfo.mFormHash = formhash;
					}
					String mods = mRes.optString("ismoderator", "");
					// Only ever sets the flag to true, so a response without it leaves an earlier
					// true in place.
					if(mods.equals("1")){
						Config.getInstance().mUserInfo.mIsModerator = true;
					}
					JSONObject news = mRes.optJSONObject("notice");
					if(news!=null){
						// Missing counters read as 0 and overwrite earlier values.
						Config.getInstance().mUserInfo.mNewpush  = news.optInt("newpush");
						Config.getInstance().mUserInfo.mNewpm  = news.optInt("newpm");
						Config.getInstance().mUserInfo.mNewprompt =news.optInt("newprompt");
						Config.getInstance().mUserInfo.mNewmypost = news.optInt("newmypost");
					}
					
					String ucenterurl = mRes.optString("ucenterurl", "");
					if (!ucenterurl.equals("")) {
						Config.getInstance().mSiteInfo.mUcenterurl = ucenterurl;
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
