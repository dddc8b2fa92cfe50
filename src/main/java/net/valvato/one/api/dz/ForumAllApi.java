/*
 * Requests the forumindex command over GET and parses network replies or cached JSON into a
 * ForumAllModel.
 */
package net.valvato.one.api.dz;

import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dz.ForumAllModel;

import org.json.JSONException;

public class ForumAllApi extends BaseApi<ForumAllModel> {

	public ForumAllApi(boolean cacheable, boolean readable) {
		super(cacheable, readable);
		mCommand = FORUM_ALL;
	}

	@Override
	protected ForumAllModel handleResponse(HttpResponse response) throws Exception {
		if (response.exception != null) {
			// A transport exception stored on the response is rethrown, so asyncRequest reports it
			// as a failure.
			throw response.exception;
		}
		ForumAllModel forumAll = new ForumAllModel(response.responseBody);
		forumAll.parseRes();
		return forumAll;
	}

	@Override
	public ForumAllModel getCachedModel(String jsonString) {
		ForumAllModel forumAll = new ForumAllModel(jsonString);
		try {
			// A JSONException is printed and the model still returned non-null, so BaseApi
			// delivers it.
			forumAll.parseRes();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return forumAll;
	}

	@Override
	public boolean isParamsValid(HashMap<String, Object> map) {
		return false;
	}

}
