/*
 * Binds the shared dz request machinery to the TOPIC_ADMIN command sent by POST, and turns server
 * JSON, whether fresh or read back from cache, into a TopicAdminModel.
 */
package net.valvato.one.api.dz;

import java.util.HashMap;

import net.valvato.framework.http.HttpClient;
import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dz.TopicAdminModel;

import org.json.JSONException;

public class TopicAdminApi extends BaseApi<TopicAdminModel> {

    public TopicAdminApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = TOPIC_ADMIN;
        mHttpMethod = HttpClient.Method.POST;
    }

    /**
     * A cached string that fails to parse is only logged, and the model is still returned, so
     * cache callers can get an object whose fields were never filled.
     */
    @Override
    public TopicAdminModel getCachedModel(String jsonStr) {
        TopicAdminModel model = new TopicAdminModel(jsonStr);
        try {
            model.parseRes();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return model;
    }

    @Override
    protected TopicAdminModel handleResponse(HttpResponse response) throws Exception {
        if (response.exception != null) {
            throw response.exception;
        }
        TopicAdminModel model = new TopicAdminModel(response.responseBody);
        model.parseRes();
        return model;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        return false;
    }
}
