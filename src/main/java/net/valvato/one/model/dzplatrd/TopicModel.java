/*
 * Response model whose parseRes reads nothing; only base code, message and JSON apply.
 */
package net.valvato.one.model.dzplatrd;

import org.json.JSONException;

public class TopicModel extends BaseModel {

	public TopicModel(String json) {
		super(json);
	}

	public void parseRes() throws JSONException {
		if (super.mJson != null) {
			
		}
	}
}
