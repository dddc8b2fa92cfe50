/*
 * Requests the USER_SECURE command. While reading the reply it keeps the secqaa cookie the server
 * sets, so a later login request can send it back. handleResponse scans the Set-Cookie headers
 * before parsing the body into a LoginSecureModel. The asyncRequest overload adds a version flag
 * for some site versions read from Config, then hands off to the base asynchronous request.
 */
package net.valvato.one.api.dz;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.http.HttpResponse;
import net.valvato.one.Config;
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.model.dz.LoginSecureModel;

/**
 * @Description ():登录安全验证接口
 */
public class LoginSecureApi extends BaseApi<LoginSecureModel> {

    public LoginSecureApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = USER_SECURE;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        return false;
    }

    @Override
    protected LoginSecureModel handleResponse(HttpResponse response) throws Exception {
        if (response.exception != null) {
            throw response.exception;
        } else {
            LoginSecureModel loginSecure = new LoginSecureModel(response.responseBody);
            Map<String, List<String>> headerFields = response.headerFields;
            String cookie = "";
            // The lookup uses the lowercase key "set-cookie", so the header map must use that
            // spelling for any cookie to be found.
            if (headerFields.get("set-cookie") != null) {
                for (String vals : headerFields.get("set-cookie")) {
                    // The running concatenation is replaced outright once a secqaa value turns up.
                    cookie += vals;
                    // keep the secqaa cookie for the following login request
                    if (vals.contains("secqaa")) {
                        // Keeps only the text before the first ";" (the name=value pair, no
                        // attributes) and URL-decodes it as UTF-8. It is stored under the key
                        // "secqaa" in the login user's cookie map, where code such as
                        // ForumUploadApi.syncRequest reads name=value strings. Any failure,
                        // including a missing login user, is swallowed and body parsing still goes
                        // ahead.
                        try {
                            cookie = URLDecoder.decode(vals.split(";")[0], "utf-8");
                            ValvatoApp.getLoginUser().setLoginCookie("secqaa", cookie);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            loginSecure.parseRes();
            return loginSecure;
        }
    }

    @Override
    public LoginSecureModel getCachedModel(String jsonString) {
        return null;
    }

    public void asyncRequest(HashMap<String, Object> params, AsyncListener<LoginSecureModel> asyncListener, Boolean readCache) {
        // The site version must be non-null, or equals throws. For "X3" or "X2.5" the params map,
        // which must not be null, gets version=1 before the base request runs.
        String version = Config.getInstance().mSiteInfo.mDiscuzversion;
        if(version.equals("X3")||version.equals("X2.5")){
            params.put("version", "1");
        }
        super.asyncRequest(params, asyncListener);    
    }

}
