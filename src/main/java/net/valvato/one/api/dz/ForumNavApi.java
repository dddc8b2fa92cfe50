/*
 * Requests the forumnav command over GET and parses network replies or cached JSON into a
 * ForumNavModel.
 */
package net.valvato.one.api.dz;

import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dz.ForumNavModel;

import org.json.JSONException;

public class ForumNavApi extends BaseApi<ForumNavModel> {

	public ForumNavApi(boolean cacheable, boolean readable) {
		super(cacheable, readable);
		mCommand = FORUM_NAV;
	}

	@Override
	public ForumNavModel getCachedModel(String jsonString) {
		ForumNavModel model = new ForumNavModel(jsonString);
		try {
			model.parseRes();
		} catch (JSONException e) {
			// Only printed; the model still comes back non-null and BaseApi passes it on flagged
			// as cached.
			e.printStackTrace();
		}
		return model;
	}

	@Override
	protected ForumNavModel handleResponse(HttpResponse response)
			throws Exception {
		if (response.exception != null) {
			// Rethrown so asyncRequest reports the transport failure instead of parsing the body.
			throw response.exception;
		}
		ForumNavModel model = new ForumNavModel(response.responseBody);
		model.parseRes();
		return model;
	}

	@Override
	public boolean isParamsValid(HashMap<String, Object> map) {
		return false;
	}

}
