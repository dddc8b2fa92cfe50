/*
 * Sends the FORUM_TOPLIST command through the shared BaseApi request code and turns the JSON reply
 * into a ForumToplistModel. handleResponse parses a live reply and rethrows any transport error.
 * getCachedModel rebuilds the same model from stored JSON text.
 */
package net.valvato.one.api.dz;

import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dz.ForumToplistModel;

import org.json.JSONException;

/**
 * @Description ():论坛积分排行
 */
public class ForumToplistApi extends BaseApi<ForumToplistModel>{
	public ForumToplistApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = FORUM_TOPLIST;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        return false;
    }

    @Override
    protected ForumToplistModel handleResponse(HttpResponse response) throws Exception {
        // The exception carried by the response is rethrown as is, so callers see the transport
        // failure rather than a half-built model.
        if (response.exception != null) {
            throw response.exception;
        } else {
        	ForumToplistModel forumtoplist = new ForumToplistModel(response.responseBody);
        	forumtoplist.parseRes();
            return forumtoplist;
        }
    }

    @Override
    public ForumToplistModel getCachedModel(String jsonString) {
    	ForumToplistModel forumtoplist = new ForumToplistModel(jsonString);
        try {
			forumtoplist.parseRes();
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return forumtoplist;
    }
}
