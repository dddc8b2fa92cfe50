/*
 * Requests the AUTH command with the base class's default GET method and parses the reply into an
 * AuthModel, rethrowing any transport exception the HTTP layer recorded before parsing.
 */
package net.valvato.one.api.dzplatrd;

import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dzplatrd.AuthModel;

public class AuthApi extends BaseApi<AuthModel> {

    public AuthApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = AUTH;
    }

    @Override
    protected AuthModel handleResponse(HttpResponse response) throws Exception {
        if (response.exception != null) {
            throw response.exception;
        }
        AuthModel model = new AuthModel(response.responseBody);
        model.parseRes();
        return model;
    }

    /**
     * Accepts every parameter map, whatever it holds.
     */
    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        return true;
    }

}
