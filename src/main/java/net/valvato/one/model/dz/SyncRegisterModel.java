/*
 * Reads the status of a sync registration. It turns the global sync flag off only for status -3
 * and marks the login user as across only for status 1. A logged-in user must exist, because
 * getLoginUser's result is used without a null check.
 */
package net.valvato.one.model.dz;

import net.valvato.one.Config;
import net.valvato.one.app.ValvatoApp;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncRegisterModel extends BaseModel {

	private int status = -1;

	public int getStatus() {
		return status;
	}

	public SyncRegisterModel(String json) {
		super(json);
	}

	@Override
	public void parseRes() throws JSONException {

		if (mJson != null) {
			mRes = new JSONObject(mJson);
			if (mRes != null) {
				status = mRes.optInt("status", -1);
				Config.getInstance().mSiteInfo.mIsSync = status == -3 ? false : true;
				ValvatoApp.getLoginUser().setAcross(status == 1 ? true : false);
			}
		}
	}
}
