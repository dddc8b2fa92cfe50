/*
 * Reads the result of posting a thread. parseRes parses mJson again and takes messageval and
 * messagestr from its top-level "Message" object; each stays "" when that object or the field is
 * missing.
 */
package net.valvato.one.model.dz;

import org.json.JSONException;
import org.json.JSONObject;

//发帖结果
public class NewThreadModel extends BaseModel {
	private String messageval = "";
	private String messagestr = "";

	public NewThreadModel(String json) {
		super(json);
	}

	public JSONObject getRes() {
		return mRes;
	}

	public String getMessagestr() {
		return messagestr;
	}

	public String getMessageval() {
		return messageval;
	}

	@Override
	public void parseRes() throws JSONException {
		JSONObject json = new JSONObject(mJson);
		JSONObject message = json.optJSONObject("Message");
		if (message != null) {
			messageval = message.optString("messageval", "");
			messagestr = message.optString("messagestr", "");
		}
	}
}
