/*
 * Holds the upgrade check read from ret: two flags, the new version name and a download URL.
 */
package net.valvato.one.model.dzplatrd;

import org.json.JSONException;

public class UpgradeModel extends BaseModel {

	private int needUpdate;
	private int forceUpdate;
	private String newVersion;
	private String url;

	public UpgradeModel(String json) {
		super(json);
	}
	
	public String getDownloadUrl() {
		return this.url;
	}
	
	public Boolean getForce() {
		// Only the value 1 counts as true; 0, 2 or a missing key all give false.
		return this.forceUpdate == 1;
	}
	
	public Boolean getNeed() {
		return this.needUpdate == 1;
	}
	
	public String getNewVersion() {
		return this.newVersion;
	}

	public void parseRes() throws JSONException {
		if (mRes != null) {
			needUpdate = mRes.optInt("needUpdate", 0);
			forceUpdate = mRes.optInt("forceUpdate", 0);
			newVersion = mRes.optString("newVersion", "");
			url = mRes.optString("url", "");
		}
	}
}
