/*
 * Requests the THREAD_HOT command and parses its JSON into a ThreadHotModel, the model type
 * MyThreadApi also uses. A live response carrying an exception is rethrown. getCachedModel parses
 * stored JSON into the same type.
 */
package net.valvato.one.api.dz;

import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dz.ThreadHotModel;

import org.json.JSONException;

/**
 * @Description ("论坛热门帖子列表":):
 */
public class ThreadHotApi extends BaseApi<ThreadHotModel>{
	public ThreadHotApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = THREAD_HOT;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        return false;
    }
    
    @Override
    protected ThreadHotModel handleResponse(HttpResponse response) throws Exception {
        if (response.exception != null) {
            throw response.exception;
        } else {
        	ThreadHotModel model = new ThreadHotModel(response.responseBody);
        	model.parseRes();
            return model;
        }
    }

    @Override
    public ThreadHotModel getCachedModel(String jsonString) {
    	// A JSONException from cached text is printed and swallowed, so the returned model may
    	// hold nothing parsed.
    	ThreadHotModel model = new ThreadHotModel(jsonString);
        try {
			model.parseRes();
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return model;
    }
}
