/*
 * Requests the SYNC_LIST command and turns the JSON reply into a SyncListModel. A live response
 * carrying an exception is rethrown. Stored JSON text is parsed into the same model through
 * getCachedModel.
 */
package net.valvato.one.api.dz;

import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dz.SyncListModel;

import org.json.JSONException;

/**
 * @Description ():推送列表
 */
public class SyncListApi  extends BaseApi<SyncListModel>{
    public SyncListApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = SYNC_LIST;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        return false;
    }

    @Override
    protected SyncListModel handleResponse(HttpResponse response) throws Exception {
        if (response.exception != null) {
            throw response.exception;
        } else {
            SyncListModel syncList = new SyncListModel(response.responseBody);
            syncList.parseRes();
            return syncList;
        }
    }

    @Override
    public SyncListModel getCachedModel(String jsonString) {
        // Parse errors on the cached text are printed and dropped, so a SyncListModel is still
        // returned, possibly with nothing filled in.
        SyncListModel syncList = new SyncListModel(jsonString);
        try {
            syncList.parseRes();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return syncList;
    }
}
