/*
 * Reads messageval and messagestr from the "Message" object of a fresh parse of mJson. getRes also
 * exposes mRes as it is, for callers that need its other fields.
 */
package net.valvato.one.model.dz;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicAdminModel extends BaseModel {

	public TopicAdminModel(String json) {
		super(json);
	}

	private String messageval, messagestr;

	public String getMessagestr() {
		return messagestr;
	}

	public String getMessageval() {
		return messageval;
	}

	public JSONObject getRes() {
		return mRes;
	}

	@Override
	public void parseRes() throws JSONException {

		// Malformed JSON throws JSONException before either field is set.
		JSONObject json = new JSONObject(mJson);
		JSONObject message = json.optJSONObject("Message");
		if (message != null) {
			messageval = message.optString("messageval", "");
			messagestr = message.optString("messagestr", "");
		}

		if (mRes != null) {

		}
	}

}
