/*
 * Response model with no ret fields; callers read only code and message.
 */
package net.valvato.one.model.dzplatrd;

import org.json.JSONException;

public class FeedbackModel extends BaseModel {

	public FeedbackModel(String json) {
		super(json);
	}

	public void parseRes() throws JSONException {
	}
}
