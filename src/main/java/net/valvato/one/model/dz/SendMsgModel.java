/*
 * Pulls the server's result code and text from the "Message" object, parsing mJson directly. A
 * missing "Message" leaves both fields null; missing keys inside it give empty strings.
 */
package net.valvato.one.model.dz;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMsgModel extends BaseModel {
	private String messageval;
	private String messagestr;

	public SendMsgModel(String json) {
		super(json);
	}

	public String getMessagestr() {
		return messagestr;
	}

	public String getMessageval() {
		return messageval;
	}

	@Override
	public void parseRes() throws JSONException {

		// Malformed JSON throws JSONException here.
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
