/*
 * Posts login data under the USER_LOGIN command and parses the reply into a LoginModel.
 * handleResponse rethrows any exception carried by the response. getCachedModel rebuilds a model
 * from stored JSON.
 */
package net.valvato.one.api.dz;

import java.util.HashMap;

import net.valvato.framework.http.HttpClient;
import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dz.LoginModel;

import org.json.JSONException;

/**
 * @Description ():登录获取
 */
public class LoginApi extends BaseApi<LoginModel> {
    public LoginApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = USER_LOGIN;
        // Login fields are sent in a POST body.
        mHttpMethod = HttpClient.Method.POST;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        return false;
    }

    @Override
    protected LoginModel handleResponse(HttpResponse response) throws Exception {
        if (response.exception != null) {
            throw response.exception;
        } else {
            LoginModel login = new LoginModel(response.responseBody);
            login.parseRes();
            return login;
        }
    }

    @Override
    public LoginModel getCachedModel(String jsonString) {
        LoginModel login = new LoginModel(jsonString);
        try {
            // JSON errors here are printed and swallowed, so the caller gets back a LoginModel
            // even when parsing failed.
            login.parseRes();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return login;
    }

}
