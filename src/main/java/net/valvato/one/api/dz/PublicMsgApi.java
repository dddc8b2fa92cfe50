/*
 * Requests the PUBLIC_PM_MSG command and parses a live reply into a PublicMsgListModel, rethrowing
 * any exception the response carries. Cached JSON is never turned into a model.
 */
package net.valvato.one.api.dz;

import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dz.PublicMsgListModel;

/**
 * @Description ():公共消息
 */
public class PublicMsgApi extends BaseApi<PublicMsgListModel>{
	public PublicMsgApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = PUBLIC_PM_MSG;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        return false;
    }

    @Override
    protected PublicMsgListModel handleResponse(HttpResponse response) throws Exception {
        if (response.exception != null) {
            throw response.exception;
        } else {
        	PublicMsgListModel model = new PublicMsgListModel(response.responseBody);
        	model.parseRes();
            return model;
        }
    }

    @Override
    public PublicMsgListModel getCachedModel(String jsonString) {
		// Always null, so this request has no model rebuilt from cache.
		return null;
    }
}
