/*
 * Fetches the NOTICE command with the default GET method. A transport exception recorded in the
 * response is rethrown; otherwise the body is parsed into a NoticeModel, and parse errors
 * propagate to the caller.
 */
package net.valvato.one.api.dzplatrd;

import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dzplatrd.NoticeModel;

public class NoticeApi extends BaseApi<NoticeModel> {

    public NoticeApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = NOTICE;
    }

    @Override
    protected NoticeModel handleResponse(HttpResponse response) throws Exception {
        if (response.exception != null) {
            throw response.exception;
        }
        NoticeModel model = new NoticeModel(response.responseBody);
        model.parseRes();
        return model;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        return false;
    }

}
