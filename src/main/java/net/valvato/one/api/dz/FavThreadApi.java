/*
 * Posts the favthread command and turns network replies, or cached JSON, into a FavMessageModel.
 */
package net.valvato.one.api.dz;

import java.util.HashMap;

import net.valvato.framework.http.HttpClient;
import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dz.FavMessageModel;

import org.json.JSONException;

public class FavThreadApi extends BaseApi<FavMessageModel> {

	public FavThreadApi(boolean cacheable, boolean readable) {
		super(cacheable, readable);
		mCommand = FAV_THREAD;
		// POST here, while the command and common parameters still go as the GET parameter set
		// beside the caller's postParams.
		mHttpMethod = HttpClient.Method.POST;
	}

	@Override
	public FavMessageModel getCachedModel(String jsonString) {
		FavMessageModel model = new FavMessageModel(jsonString);
		try {
			// Parse errors are printed and swallowed; the returned non-null model still reaches
			// the listener from the cache path.
			model.parseRes();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return model;
	}

	@Override
	protected FavMessageModel handleResponse(HttpResponse response)
			throws Exception {
		if (response.exception != null) {
			throw response.exception;
		}
		FavMessageModel model = new FavMessageModel(response.responseBody);
		model.parseRes();
		return model;
	}

	@Override
	public boolean isParamsValid(HashMap<String, Object> map) {
		return false;
	}

}
