/*
 * Posts under the SEND_REPLY command and parses the server's reply into a SendReplyModel. A
 * response holding an exception is rethrown before any parsing. No cached model is built.
 */
package net.valvato.one.api.dz;

import java.util.HashMap;

import net.valvato.framework.http.HttpClient;
import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dz.SendReplyModel;

/**
 * @Description ():发送回复接口
 */
public class SendReplyApi extends BaseApi<SendReplyModel> {
    public SendReplyApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = SEND_REPLY;
        // The reply fields travel as a POST body.
        mHttpMethod = HttpClient.Method.POST;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        return false;
    }

    @Override
    protected SendReplyModel handleResponse(HttpResponse response) throws Exception {
        if (response.exception != null) {
            throw response.exception;
        } else {
            SendReplyModel sendReply = new SendReplyModel(response.responseBody);
            sendReply.parseRes();
            return sendReply;
        }
    }

    @Override
    public SendReplyModel getCachedModel(String jsonString) {
        // Null here means the outcome of a reply is never read back from stored JSON.
        return null;
    }

}
