/*
 * Sends the MY_PRIVATE_MSG command and reads the reply as a MyMsgBoxListModel. A response holding
 * an exception is rethrown. Cached JSON is parsed into the same model type.
 */
package net.valvato.one.api.dz;

import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dz.MyMsgBoxListModel;

import org.json.JSONException;

/**
 * @Description ():短消息查看
 */
public class MyMsgViewApi extends BaseApi<MyMsgBoxListModel>{
	public MyMsgViewApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = MY_PRIVATE_MSG;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        return false;
    }

    @Override
    protected MyMsgBoxListModel handleResponse(HttpResponse response) throws Exception {
        if (response.exception != null) {
            throw response.exception;
        } else {
        	MyMsgBoxListModel model = new MyMsgBoxListModel(response.responseBody);
        	model.parseRes();
            return model;
        }
    }

    @Override
    public MyMsgBoxListModel getCachedModel(String jsonString) {
    	// A JSONException from cached text is printed and dropped, so the returned model may be
    	// partly or wholly unfilled.
    	MyMsgBoxListModel model = new MyMsgBoxListModel(jsonString);
        try {
			model.parseRes();
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return model;
    }
}
