/*
 * Extracts the attachment id from the "ret" object of an upload response.
 */
package net.valvato.one.model.dz;

import org.json.JSONException;
import org.json.JSONObject;

//上传附件结果
public class ForumUploadModel extends BaseModel {
	private String aid;

	public ForumUploadModel(String json) {
		super(json);
	}

	@Override
	public void parseRes() throws JSONException {
		if (mRes != null) {
			JSONObject ret = mRes.optJSONObject("ret");
			if (ret != null) {
				// Falls back to "0" when "aId" is absent; with no "ret" object, aid stays null.
				aid = ret.optString("aId", "0");
			}
		}
	}

	public String getAid() {
		return aid;
	}
}
