/*
 * Runs the check command over GET and parses network replies and cached JSON alike into a
 * CheckModel.
 */
package net.valvato.one.api.dz;

import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dz.CheckModel;

import org.json.JSONException;

public class CheckApi extends BaseApi<CheckModel> {

	public CheckApi(boolean cacheable, boolean readable) {
		super(cacheable, readable);
		mCommand = CHECK;	
	}
	
	@Override
	protected CheckModel handleResponse(HttpResponse response) throws Exception {
		if (response.exception != null) {
			// Rethrowing lets asyncRequest report the transport failure instead of parsing the
			// body.
			throw response.exception;
		}
		CheckModel checkModel = new CheckModel(response.responseBody);
		checkModel.parseRes();
		return checkModel;
	}

	@Override
	public boolean isParamsValid(HashMap<String, Object> map) {
		return false;
	}

	@Override
	public CheckModel getCachedModel(String jsonString) {
		CheckModel checkModel = new CheckModel(jsonString);
		try {
			// A parse error here is only printed, and the model is still returned non-null, so
			// BaseApi delivers it.
			checkModel.parseRes();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return checkModel;
	}

}
