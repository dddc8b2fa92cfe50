/*
 * Requests the SYNC_REGISTER command and parses the reply into a SyncRegisterModel. A response
 * carrying an exception is rethrown. Cached JSON is rebuilt into the same model. SyncSendTopicApi
 * extends this class and reuses both parsing paths under a different command.
 */
package net.valvato.one.api.dz;

import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dz.SyncRegisterModel;

import org.json.JSONException;

/**
 * @Description ():推送注册
 */
public class SyncRegisterApi  extends BaseApi<SyncRegisterModel>{
    public SyncRegisterApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = SYNC_REGISTER;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        return false;
    }

    @Override
    protected SyncRegisterModel handleResponse(HttpResponse response) throws Exception {
        if (response.exception != null) {
            throw response.exception;
        } else {
            SyncRegisterModel syncRegister = new SyncRegisterModel(response.responseBody);
            syncRegister.parseRes();
            return syncRegister;
        }
    }

    @Override
    public SyncRegisterModel getCachedModel(String jsonString) {
        // JSON errors in cached text are only printed, so the caller still receives the model,
        // which may be unfilled.
        SyncRegisterModel syncRegister = new SyncRegisterModel(jsonString);
        try {
            syncRegister.parseRes();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return syncRegister;
    }
}
