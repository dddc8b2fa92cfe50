/*
 * Calls the TOPIC command with the base class's default GET method and parses the response body
 * into a TopicModel, rethrowing any transport exception stored on the response.
 */
package net.valvato.one.api.dzplatrd;

import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dzplatrd.TopicModel;

public class TopicApi extends BaseApi<TopicModel> {

    public TopicApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = TOPIC;
    }

    @Override
    protected TopicModel handleResponse(HttpResponse response) throws Exception {
        if (response.exception != null) {
            throw response.exception;
        }
        TopicModel model = new TopicModel(response.responseBody);
        model.parseRes();
        return model;
    }

    /**
     * Returns false for every map.
     */
    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        return false;
    }

}
