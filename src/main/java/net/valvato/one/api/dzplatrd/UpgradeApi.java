/*
 * Queries the UPGRADE command by GET and turns the reply into an UpgradeModel. With no
 * getCachedModel override, cache entries saved for this command are never replayed in
 * onPreExecute.
 */
package net.valvato.one.api.dzplatrd;

import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dzplatrd.UpgradeModel;

public class UpgradeApi extends BaseApi<UpgradeModel> {

    public UpgradeApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = UPGRADE;
    }

    @Override
    protected UpgradeModel handleResponse(HttpResponse response) throws Exception {
        if (response.exception != null) {
            throw response.exception;
        }
        UpgradeModel model = new UpgradeModel(response.responseBody);
        model.parseRes();
        return model;
    }

    /**
     * Always false, whatever the map holds.
     */
    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        return false;
    }
}
