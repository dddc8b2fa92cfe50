/*
 * Requests the THREAD_DETAIL command and parses the JSON reply into a ThreadDetailModel,
 * rethrowing any exception the response carries. getCachedModel rebuilds the model from stored
 * text. getRequestWebUrl exposes the stored GET address with an extra query flag.
 */
package net.valvato.one.api.dz;

import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dz.ThreadDetailModel;

import org.json.JSONException;

/**
 * @Description ("帖子详情":):
 */
public class ThreadDetailApi extends BaseApi<ThreadDetailModel>{
	public ThreadDetailApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = THREAD_DETAIL;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        return false;
    }

    @Override
    protected ThreadDetailModel handleResponse(HttpResponse response) throws Exception {
        if (response.exception != null) {
            throw response.exception;
        } else {
        	ThreadDetailModel model = new ThreadDetailModel(response.responseBody);
        	model.parseRes();
            return model;
        }
    }
    
    /**
     * Appends "&debug=1" to mGetRequestUrl. If that field is still null, Java string concatenation
     * gives "null&debug=1".
     */
    public String getRequestWebUrl() {
    	return mGetRequestUrl+"&debug=1";
    }

    @Override
    public ThreadDetailModel getCachedModel(String jsonString) {
    	// JSON errors in cached text are printed and ignored, so a model object is returned either
    	// way.
    	ThreadDetailModel model = new ThreadDetailModel(jsonString);
        try {
			model.parseRes();
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return model;
    }
}
