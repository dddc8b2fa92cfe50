/*
 * Posts under the NEW_THREAD command and parses the reply into a NewThreadModel. A response
 * carrying an exception is rethrown before parsing. No cached form is built.
 */
package net.valvato.one.api.dz;

import java.util.HashMap;

import net.valvato.framework.http.HttpClient;
import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dz.NewThreadModel;

/**
 * @Description ():发帖api
 */
public class NewThreadApi extends BaseApi<NewThreadModel> {
    public NewThreadApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = NEW_THREAD;
        // The thread content is sent as a POST body.
        mHttpMethod = HttpClient.Method.POST;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        return false;
    }

    @Override
    protected NewThreadModel handleResponse(HttpResponse response) throws Exception {
        if (response.exception != null) {
            throw response.exception;
        } else {
            NewThreadModel model = new NewThreadModel(response.responseBody);
            model.parseRes();
            return model;
        }
    }

    @Override
    public NewThreadModel getCachedModel(String jsonString) {
        // A null cached model means this result is only ever obtained from a live request.
        return null;
    }
}
