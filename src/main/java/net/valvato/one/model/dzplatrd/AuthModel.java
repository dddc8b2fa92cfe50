/*
 * Response model that copies the authKey string from the ret object, defaulting to an empty
 * string.
 */
package net.valvato.one.model.dzplatrd;

import org.json.JSONException;

public class AuthModel extends BaseModel {

	public String mAuthKey = "";

	public AuthModel(String json) {
		super(json);
	}

	public void parseRes() throws JSONException {
		if (mRes != null) {
			mAuthKey = mRes.optString("authKey", "");
		}
	}
}
