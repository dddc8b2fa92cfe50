/*
 * Requests the forumdisplay command over GET and parses network replies or cached JSON into a
 * ForumDetailModel.
 */
package net.valvato.one.api.dz;

import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dz.ForumDetailModel;

import org.json.JSONException;

public class ForumDetailApi extends BaseApi<ForumDetailModel> {

	public ForumDetailApi(boolean cacheable, boolean readable) {
		super(cacheable, readable);
		mCommand = FORUM_DETAIL;
	}

	@Override
	public ForumDetailModel getCachedModel(String jsonString) {
		ForumDetailModel model = new ForumDetailModel(jsonString);
		try {
			model.parseRes();
		} catch (JSONException e) {
			// The parse error is only printed; the non-null model is still returned and delivered
			// from the cache.
			e.printStackTrace();
		}
		return model;
	}

	@Override
	protected ForumDetailModel handleResponse(HttpResponse response)
			throws Exception {
		if (response.exception != null) {
			// Rethrown so asyncRequest reports the transport failure rather than parsing a reply
			// body.
			throw response.exception;
		}
		ForumDetailModel model = new ForumDetailModel(response.responseBody);
		model.parseRes();
		return model;
	}

	@Override
	public boolean isParamsValid(HashMap<String, Object> map) {
		return false;
	}

}
