/*
 * Requests the MY_REMIND command and parses a live reply into a MyRemindListModel, rethrowing any
 * exception the response carries. Nothing is rebuilt from cache.
 */
package net.valvato.one.api.dz;

import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dz.MyRemindListModel;

/**
 * @Description ():我的提醒
 */
public class MyRemindApi extends BaseApi<MyRemindListModel>{
	public MyRemindApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = MY_REMIND;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        return false;
    }

    @Override
    protected MyRemindListModel handleResponse(HttpResponse response) throws Exception {
        if (response.exception != null) {
            throw response.exception;
        } else {
        	MyRemindListModel myremind = new MyRemindListModel(response.responseBody);
        	myremind.parseRes();
            return myremind;
        }
    }

    @Override
    public MyRemindListModel getCachedModel(String jsonString) {
    	// Returning null means this request has no cached model, whatever JSON text is passed in.
    	return null;
    }
}
