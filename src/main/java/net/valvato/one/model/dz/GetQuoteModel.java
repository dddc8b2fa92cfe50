/*
 * Takes the quoted reply text from "noticetrimstr", or "" when that key is absent; it stays null
 * when there is no parsed result.
 */
package net.valvato.one.model.dz;

import org.json.JSONException;

//引用回复的内容
public class GetQuoteModel extends BaseModel {
	private String quoteStr;

	public GetQuoteModel(String json) {
		super(json);
	}

	@Override
	public void parseRes() throws JSONException {
		if (mRes != null) {
			quoteStr = mRes.optString("noticetrimstr", "");
		}
	}

	public String getQuoteStr() {
		return quoteStr;
	}
}
