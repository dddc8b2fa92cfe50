/*
 * Sends a GET request with the SEND_REPLY command and parses the reply into a GetQuoteModel. Any
 * exception carried by the response is rethrown before parsing. Nothing is rebuilt from cache.
 */
package net.valvato.one.api.dz;

import java.util.HashMap;

import net.valvato.framework.http.HttpClient;
import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dz.GetQuoteModel;

/**
 * @Description ():获取引用信息接口
 */
public class GetQuoteApi extends BaseApi<GetQuoteModel> {
    public GetQuoteApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = SEND_REPLY;
        mHttpMethod = HttpClient.Method.GET;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        return false;
    }

    @Override
    protected GetQuoteModel handleResponse(HttpResponse response) throws Exception {
        if (response.exception != null) {
            throw response.exception;
        } else {
            GetQuoteModel getquote = new GetQuoteModel(response.responseBody);
            getquote.parseRes();
            return getquote;
        }
    }
    @Override
    public GetQuoteModel getCachedModel(String jsonString) {
        // Returning null means stored JSON is never turned back into a model for this request.
        return null;
    }
}
