/*
 * Holds the login security fields read from a server response: form hash, cookie prefix, captcha
 * image URL, security question and security hash.
 */
package net.valvato.one.model.dz;

import org.json.JSONException;

//验证码信息model
public class LoginSecureModel extends BaseModel {
	private String formhash = "";
	private String cookiepre = "";
	private String seccodeurl = "";
	private String secqaa = "";
	private String sechash = "";

	public LoginSecureModel(String json) {
		super(json);
	}

	/**
	 * With no mRes every field stays an empty string, and missing keys also give "". The captcha
	 * URL is read from the key "seccode".
	 */
	@Override
	public void parseRes() throws JSONException {
		if (mRes != null) {
			formhash = mRes.optString("formhash", "");
			cookiepre = mRes.optString("cookiepre", "");
			seccodeurl = mRes.optString("seccode", "");
			secqaa = mRes.optString("secqaa", "");
			sechash = mRes.optString("sechash", "");
		}
	}

	public String getFormhash() {
		return formhash;
	}

	public String getCookiepre() {
		return cookiepre;
	}

	public String getSeccodeurl() {
		return seccodeurl;
	}

	public String getSecqaa() {
		return secqaa;
	}

	public String getSechash() {
		return sechash;
	}
}
