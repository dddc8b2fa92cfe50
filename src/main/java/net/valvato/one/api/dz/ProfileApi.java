/*
 * Requests the USER_PROFILE command and parses the JSON reply into a ProfileModel. handleResponse
 * rethrows the response's exception when there is one. getCachedModel builds the same model from
 * stored JSON text.
 */
package net.valvato.one.api.dz;

import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.one.model.dz.ProfileModel;

import org.json.JSONException;

/**
 * @Description ():个人信息
 */
public class ProfileApi extends BaseApi<ProfileModel> {

    public ProfileApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = USER_PROFILE;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        return false;
    }

    @Override
    protected ProfileModel handleResponse(HttpResponse response) throws Exception {
        if (response.exception != null) {
            throw response.exception;
        } else {
            ProfileModel dzProfile = new ProfileModel(response.responseBody);
            dzProfile.parseRes();
            return dzProfile;
        }
    }

    @Override
    public ProfileModel getCachedModel(String jsonString) {
        // JSON errors here are printed and not rethrown, so the caller receives a ProfileModel
        // even if the cached text was unreadable.
        ProfileModel dzProfile = new ProfileModel(jsonString);
        try {
            dzProfile.parseRes();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dzProfile;
    }
}
