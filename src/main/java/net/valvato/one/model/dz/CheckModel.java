/*
 * Reads site and plugin version details from the top level of the response rather than from the
 * Variables object; the base constructor still runs its own parse on the same text first.
 */
package net.valvato.one.model.dz;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

//获取版本信息model
public class CheckModel extends BaseModel implements Serializable {
	public CheckModel(String json) {
		super(json);
	}

	private static final long serialVersionUID = 2L;
	private String discuzversion;
	/**
	 * Initializers run after the base constructor, and parseRes replaces this default with the
	 * charset key, or with an empty string when that key is absent.
	 */
	private String charset = "gbk";
	private String pluginversion;
	private String qqconnect;
	private String sitename;
	private String ucenterurl;
	private String mysiteid;

	public String getMysiteid() {
		return mysiteid;
	}

	public String getCharset() {
		return charset;
	}

	public String getDiscuzversion() {
		return discuzversion;
	}

	public String getPluginversion() {
		return pluginversion;
	}

	public String getQQConnect() {
		return qqconnect;
	}

	public String getSitename() {
		return sitename;
	}

	public String getUCenterurl() {
		return ucenterurl;
	}

	@Override
	public void parseRes() throws JSONException {
		if (mJson != null) {
			// Rebuilds mRes from the whole text, replacing the Variables object the base parse
			// stored; invalid text throws JSONException here.
			mRes = new JSONObject(mJson);
			if (mRes != null) {
				discuzversion = this.mRes.optString("discuzversion");
				charset = this.mRes.optString("charset");
				pluginversion = this.mRes.optString("pluginversion");
				qqconnect = this.mRes.optString("qqconnect");
				sitename = this.mRes.optString("sitename");
				ucenterurl = this.mRes.optString("ucenterurl");
				mysiteid = this.mRes.optString("mysiteid");
			}
		}
	}
}
