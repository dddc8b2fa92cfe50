/*
 * Sends the MY_PRIVATE_MSG command and parses the JSON reply into a MyMsgListModel. handleResponse
 * rethrows a response's exception before any parsing. getCachedModel rebuilds the model from
 * stored text.
 */
package net.valvato.one.api.dz;

import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dz.MyMsgListModel;

import org.json.JSONException;

/**
 * @Description ():我的短消息
 */
public class MyPrivateMsgApi extends BaseApi<MyMsgListModel>{
	public MyPrivateMsgApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = MY_PRIVATE_MSG;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        return false;
    }

    @Override
    protected MyMsgListModel handleResponse(HttpResponse response) throws Exception {
        if (response.exception != null) {
            throw response.exception;
        } else {
        	MyMsgListModel model = new MyMsgListModel(response.responseBody);
        	model.parseRes();
            return model;
        }
    }

    @Override
    public MyMsgListModel getCachedModel(String jsonString) {
    	// Cached text that fails to parse only prints its stack trace, and the model is returned
    	// regardless.
    	MyMsgListModel model = new MyMsgListModel(jsonString);
        try {
			model.parseRes();
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return model;
    }
}
