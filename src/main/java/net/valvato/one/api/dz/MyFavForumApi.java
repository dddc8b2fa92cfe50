/*
 * Requests the MY_FAV_FORUM command and turns the JSON reply into a FavForumModel. handleResponse
 * rethrows any exception the response carries before it parses the body. getCachedModel parses
 * stored JSON the same way.
 */
package net.valvato.one.api.dz;

import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dz.FavForumModel;

import org.json.JSONException;

/**
 * @Description ():我的收藏版块
 */
public class MyFavForumApi extends BaseApi<FavForumModel>{
	public MyFavForumApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = MY_FAV_FORUM;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        return false;
    }

    @Override
    protected FavForumModel handleResponse(HttpResponse response) throws Exception {
        if (response.exception != null) {
            throw response.exception;
        } else {
        	FavForumModel favforum = new FavForumModel(response.responseBody);
        	favforum.parseRes();
            return favforum;
        }
    }

    @Override
    public FavForumModel getCachedModel(String jsonString) {
    	// JSON errors in the cached text are only printed, so this still returns the model,
    	// possibly unfilled.
    	FavForumModel favforum = new FavForumModel(jsonString);
        try {
			favforum.parseRes();
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return favforum;
    }
}
