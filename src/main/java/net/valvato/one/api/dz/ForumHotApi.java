/*
 * Requests the hotforum command over GET and parses network replies or cached JSON into a
 * ForumHotModel.
 */
package net.valvato.one.api.dz;

import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dz.ForumHotModel;

import org.json.JSONException;

public class ForumHotApi extends BaseApi<ForumHotModel> {

	public ForumHotApi(boolean cacheable, boolean readable) {
		super(cacheable, readable);
		mCommand = FORUM_HOT;
	}

	@Override
	public ForumHotModel getCachedModel(String jsonString) {
		ForumHotModel model = new ForumHotModel(jsonString);
		try {
			model.parseRes();
		} catch (JSONException e) {
			// Printing the error and still returning the model means BaseApi delivers it even if
			// parsing stopped early.
			e.printStackTrace();
		}
		return model;
	}

	@Override
	protected ForumHotModel handleResponse(HttpResponse response)
			throws Exception {
		if (response.exception != null) {
			// A response carrying an exception is rethrown so the failure reaches the listener's
			// onFailed path.
			throw response.exception;
		}
		ForumHotModel model = new ForumHotModel(response.responseBody);
		model.parseRes();
		return model;
	}

	@Override
	public boolean isParamsValid(HashMap<String, Object> map) {
		return false;
	}

}
