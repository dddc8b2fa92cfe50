/*
 * Requests the MY_FAV_THREAD command and parses its JSON into a FavThreadModel, either from a live
 * reply or from stored JSON text. A live reply that carries an exception is rethrown instead of
 * being parsed.
 */
package net.valvato.one.api.dz;

import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dz.FavThreadModel;

import org.json.JSONException;

/**
 * @Description (收藏主题api):
 * */
public class MyFavThreadApi extends BaseApi<FavThreadModel>{
	public MyFavThreadApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = MY_FAV_THREAD;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        return false;
    }

    @Override
    protected FavThreadModel handleResponse(HttpResponse response) throws Exception {
        if (response.exception != null) {
            throw response.exception;
        } else {
        	FavThreadModel model = new FavThreadModel(response.responseBody);
        	model.parseRes();
            return model;
        }
    }

    @Override
    public FavThreadModel getCachedModel(String jsonString) {
    	// Parse errors are printed and ignored here, unlike the live path, so a stale or broken
    	// cache entry still yields a model object.
    	FavThreadModel model = new FavThreadModel(jsonString);
        try {
			model.parseRes();
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return model;
    }
}
