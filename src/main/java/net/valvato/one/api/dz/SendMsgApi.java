/*
 * Posts under the SEND_MSG command and parses the reply into a SendMsgModel. Any exception carried
 * by the response is rethrown. Nothing is rebuilt from cache.
 */
package net.valvato.one.api.dz;

import java.util.HashMap;

import net.valvato.framework.http.HttpClient;
import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dz.SendMsgModel;

/**
 * @Description ():发送短消息
 */
public class SendMsgApi extends BaseApi<SendMsgModel> {
    public SendMsgApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = SEND_MSG;
        // The message fields are sent as a POST body.
        mHttpMethod = HttpClient.Method.POST;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        return false;
    }

    @Override
    protected SendMsgModel handleResponse(HttpResponse response) throws Exception {
        if (response.exception != null) {
            throw response.exception;
        } else {
            SendMsgModel sendMsg = new SendMsgModel(response.responseBody);
            sendMsg.parseRes();
            return sendMsg;
        }
    }

    @Override
    public SendMsgModel getCachedModel(String jsonString) {
        // Returns null, so a sent message's result comes only from the live reply.
        return null;
    }
}
