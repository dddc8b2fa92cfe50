/*
 * Posts one file together with the usual request parameters as a multipart upload, and attaches
 * the logged-in user's cookies by hand. Call setUploadFile before syncRequest, because syncRequest
 * reads the stored form key and file path to build the file part. syncRequest replaces the base
 * request flow. It folds the command string into the parameters, adds the common parameters,
 * builds a Cookie header and posts to URL, then passes the reply to handleResponse, which parses
 * it into a ForumUploadModel.
 */
package net.valvato.one.api.dz;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.valvato.framework.http.HttpClient;
import net.valvato.framework.http.HttpHeaders;
import net.valvato.framework.http.HttpParams;
import net.valvato.framework.http.HttpResponse;
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.model.dz.ForumUploadModel;

import org.json.JSONException;

/**
 * @Description ():上传图片
 */
public class ForumUploadApi extends BaseApi<ForumUploadModel> {
    /**
     * Form field name under which the file part is sent; set by setUploadFile.
     */
    private String mUploadKey;
    /**
     * Local path of the file to send, opened as a File when the request is built.
     */
    private String mUploadFilename;

    public ForumUploadApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = FORUM_UPLOAD;
        mHttpMethod = HttpClient.Method.POST;
    }

    public void setUploadFile(String uploadKey, String filename) {
        mUploadKey = uploadKey;
        mUploadFilename = filename;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        return false;
    }

    @Override
    protected ForumUploadModel handleResponse(HttpResponse response) throws Exception {
        if (response.exception != null) {
            throw response.exception;
        } else {
            ForumUploadModel forumUploadModel = new ForumUploadModel(response.responseBody);
            forumUploadModel.parseRes();
            return forumUploadModel;
        }
    }

    @Override
    public ForumUploadModel getCachedModel(String jsonString) {
        ForumUploadModel forumUploadModel = new ForumUploadModel(jsonString);
        try {
            forumUploadModel.parseRes();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return forumUploadModel;
    }

    @Override
    public ForumUploadModel syncRequest(HashMap<String, Object> params, HashMap<String, Object> fileParams) throws Exception {
        // A null map is replaced so the command and common parameters still have somewhere to go;
        // a map passed in is changed in place.
        if (null == params) {
            params = new HashMap<String, Object>();
        }
        // The command string is read as query pairs: "a=b&c=d" puts a→b and c→d into params, and a
        // piece without exactly one "=" (such as "a" or "a=b=c") is dropped.
        String commands[] = mCommand.split("&");
        for (int i = 0; i < commands.length; i++) {
            String commandPart[] = commands[i].split("=");
            if (commandPart.length == 2) {
                params.put(commandPart[0], commandPart[1]);
            }
        }
        addCommonParams(params);

        HttpParams reqParams = new HttpParams(params);
        HttpParams filesReqParams = null;
        // Extra file parameters are optional; the upload file is added to whichever map is used.
        if (null == fileParams) {
            filesReqParams = new HttpParams();
        } else {
            filesReqParams = new HttpParams(fileParams);
        }
        // The file part is always labelled with the image/png content type.
        filesReqParams.put(mUploadKey, new File(mUploadFilename), "image/png");
        HttpClient httpClient = HttpClient.getInstance();
        HttpHeaders reqHeaders = new HttpHeaders();
        // Cookies are attached only when a user is logged in and has a non-empty cookie map.
        if (ValvatoApp.getLoginUser() != null) {
            HashMap<String, String> cookie = ValvatoApp.getLoginUser().getLoginCookie();
            if (cookie != null && !cookie.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> entrys : cookie.entrySet()) {
                    // Only the map values are used, each read as a "name=value" string. The split
                    // limit of 2 keeps later "=" signs in the value: "auth=x=y" becomes
                    // "auth=x%3Dy;" after URL-encoding. Values with no "=" are skipped.
                    String kvs[] = entrys.getValue().split("=", 2);
                    if (kvs.length > 1) {
                        sb.append(kvs[0]);
                        sb.append("=");
                        sb.append(URLEncoder.encode(kvs[1]));
                        sb.append(";");
                    }
                }
                // If no stored value had the name=value form, no Cookie header is sent.
                if (sb.length() > 0) {
                    reqHeaders.addHeader("Cookie", sb.toString());
                }
            }
        }
        // The command travels in the body parameters, so the post always goes to the shared URL.
        HttpResponse response = httpClient.post(URL, reqHeaders, reqParams, filesReqParams);
        return handleResponse(response);
    }
}
