/*
 * Sends the FEEDBACK command by POST, so syncRequest puts the signed common parameters in the
 * query and the caller's post map in the body, then parses the reply into a FeedbackModel.
 */
package net.valvato.one.api.dzplatrd;

import java.util.HashMap;

import net.valvato.framework.http.HttpClient;
import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dzplatrd.FeedbackModel;

public class FeedbackApi extends BaseApi<FeedbackModel> {

    public FeedbackApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = FEEDBACK;
        mHttpMethod = HttpClient.Method.POST;
    }

    @Override
    protected FeedbackModel handleResponse(HttpResponse response) throws Exception {
        if (response.exception != null) {
            throw response.exception;
        }
        FeedbackModel model = new FeedbackModel(response.responseBody);
        model.parseRes();
        return model;
    }

    /**
     * Returns false for any map, whatever it holds.
     */
    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        return false;
    }

}
