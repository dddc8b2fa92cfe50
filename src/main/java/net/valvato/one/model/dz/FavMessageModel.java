/*
 * Reads the Message object of a favorite action response, keeping its code and text and flagging
 * success when the code is favorite_do_success.
 */
package net.valvato.one.model.dz;

import org.json.JSONException;
import org.json.JSONObject;

public class FavMessageModel extends BaseModel {
	private String messageval = "";// favorite_do_success
	private String messagestr = "";
	/**
	 * Field initializers run after the base constructor, so these start empty and false until
	 * parseRes fills them; any other code or a missing Message leaves the flag false.
	 */
	private Boolean isSuccess = false;

	public FavMessageModel(String json) {
		super(json);
	}

	@Override
	public void parseRes() throws JSONException {
		if (mJson != null) {
			JSONObject jo = new JSONObject(mJson);
			JSONObject message = jo.optJSONObject("Message");
			if (message == null)
				return;
			this.messageval = message.optString("messageval");
			this.messagestr = message.optString("messagestr");
			if (this.messageval.equals("favorite_do_success")) {
				isSuccess = true;
			}
		}
	}

	public String getVal() {
		return this.messageval;
	}

	public String getStr() {
		return this.messagestr;
	}

	public Boolean getStatus() {
		return this.isSuccess;
	}



}
