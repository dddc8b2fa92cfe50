/*
 * Provides the shared request path for the dzplatrd commands: each subclass sets its command and
 * HTTP method, and this class adds common device and user parameters, signs them, sends the call
 * and passes the response to the subclass's handleResponse. asyncRequest runs syncRequest on a
 * background task, can replay a cached copy first, reports to one listener held in a field and
 * saves successful replies to the cache database. Because that listener is a single field, a
 * second request on the same instance sends the first request's results to the new listener.
 */
package net.valvato.one.api.dzplatrd;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.asynctask.AsyncRunnable;
import net.valvato.framework.http.HttpClient;
import net.valvato.framework.http.HttpParams;
import net.valvato.framework.http.HttpResponse;
import net.valvato.framework.tools.Tools;
import net.valvato.one.Config;
import net.valvato.one.model.dzplatrd.BaseModel;
import net.valvato.one.storage.CacheDBHelper;

import org.json.JSONException;

public abstract class BaseApi<T extends BaseModel> {

    protected static final String URL = "http://m.valvato.qq.com/mobileOem";

    protected final String AUTH = "/auth";// 获取主站信息

    protected final String UPGRADE = "/upgrade";// 检查当前版本是否有新版

    protected final String NOTICE = "/notice";// 检查当前notice

    protected final String TOPIC = "/topic";// 内发贴

    protected final String FEEDBACK = "/feedback";// 内反馈

    protected String mCommand;// dz调用参数

    protected HttpClient.Method mHttpMethod = HttpClient.Method.GET;

    private AsyncListener<T> mAsyncListener;

    protected String mCacheKey;

    /**
     * mCacheable decides whether successful replies are saved, and reading a cached copy also
     * needs mReadable.
     */
    protected boolean mCacheable;

    protected boolean mReadable;

    protected String mRequest;

    public BaseApi(boolean cacheable, boolean readable) {
        mCacheable = cacheable;
        mReadable = readable;
    }

    public abstract boolean isParamsValid(HashMap<String, Object> params);

    protected abstract T handleResponse(HttpResponse response) throws Exception;

    /**
     * Overwrites any caller entries with the same names. A missing uid, uin or skey is sent as an
     * empty string, ver and build both carry VERSION_CODE, and ts is the current time in
     * milliseconds, so each call gets a new signature.
     */
    protected static final void addCommonParams(HashMap<String, Object> params) {
        String uuid = Tools.getIMEI();
        String sId = Config.getInstance().mSiteInfo.mSiteAppId;
        String uId = Config.getInstance().mUserInfo.mUid != null ? Config.getInstance().mUserInfo.mUid : "";
        long ts = System.currentTimeMillis();
        String uin = Config.getInstance().mUserInfo.mUin != null ? Config.getInstance().mUserInfo.mUin : "";
        String auth = Config.getInstance().mUserInfo.mSkey != null ? Config.getInstance().mUserInfo.mSkey : "";
        int ver = Config.VERSION_CODE;
        int build = Config.VERSION_CODE;
        String verName = Config.VERSION_NAME;

        params.put("uuid", uuid);
        params.put("token", "");
        params.put("pf", "and");
        params.put("sId", sId);
        params.put("uId", uId);
        params.put("ts", ts);
        params.put("uin", uin);
        params.put("skey", auth);
        params.put("ver", ver);
        params.put("build", build);
        params.put("verName", verName);
    }

    // The signature is always the double md5, whatever isPost says.
    protected static final void signParams(HashMap<String, Object> params, boolean isPost) {
        // An old sig is dropped first so it never becomes part of the signed text.
        params.remove("sig");
        String[] keySet = params.keySet().toArray(new String[0]);
        Arrays.sort(keySet);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < keySet.length; ++i) {
            // Only values are joined, in sorted key order: for {b=2, a=1} the text is "1&2" before
            // the constant is appended, and a null value appends "null".
            s.append(params.get(keySet[i]));
            if (i < keySet.length - 1) {
                s.append("&");
            }
        }
        s.append("YOUR_PLATRD_READONLY_KEY");
        String md5 = Tools.md5(s.toString());
        md5 = Tools.md5(md5 + Config.PLATRD_PRIVATE_KEY);
        params.put("sig", md5);
    }

    public final void asyncRequest(final HashMap<String, Object> getParams, final HashMap<String, Object> postParams,
            AsyncListener<T> asyncListener) {
        mAsyncListener = asyncListener;

        // The cache key uses only the caller's GET parameters in map iteration order, taken before
        // the common parameters and ts are added, so identical requests share one key. For
        // NoticeApi with {id=5} the hashed text is URL + "/notice?id=5".
        String url = URL + mCommand + "?";
        if (getParams != null) {
            boolean notFirst = false;
            for (Map.Entry<String, Object> entry : getParams.entrySet()) {
                if (notFirst) {
                    url += "&" + entry.getKey() + "=";
                } else {
                    notFirst = true;
                    url += entry.getKey() + "=";
                }
                // A null value leaves just "key=" in the key text.
                if (entry.getValue() != null && entry.getValue().toString() != null) {
                    url += entry.getValue().toString();
                }
            }
        }
        final String cacheKey = Tools.md5(url);

        AsyncRunnable<String, T> asyncRunnable = new AsyncRunnable<String, T>() {

            @Override
            protected T doInBackground() {
                try {
                    T response = syncRequest(getParams, postParams);
                    // A negative code counts as failure: it is passed to handleError as text, so
                    // -3 becomes "-3", and null is returned.
                    if (response.getCode() < 0) {
                        handleError("" + response.getCode());
                    } else {
                        return response;
                    }
                } catch (JSONException e) {
                    handleError(e.getMessage());
                } catch (Exception e) {
                    handleError(e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(T result) {
                // Failed runs arrive here as null, so neither the listener nor the cache sees
                // them.
                if (result == null || result.getCode() < 0) {
                    return;
                }

                if (mAsyncListener != null) {
                    mAsyncListener.onSucceed(result, false);
                    // The reply is cached only while a listener is still set, so a cancelled
                    // request writes nothing.
                    if (mCacheable) {
                        CacheDBHelper.getInstance().save(cacheKey, result.getJson());
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                // The cached copy is offered through onProgressUpdate with true before the network
                // call. The base getCachedModel returns null, so nothing is replayed unless a
                // subclass overrides it.
                if (mCacheable && mReadable) {
                    String value = CacheDBHelper.getInstance().getValue(cacheKey);
                    if (value != null) {
                        T cachedModel = getCachedModel(value);
                        if (cachedModel != null) {
                            if (mAsyncListener != null) {
                                mAsyncListener.onProgressUpdate(cachedModel, true);
                            }
                        }
                    }
                }
            }

            @Override
            protected void onProgressFailed(String errorMsg) {
                if (mAsyncListener != null) {
                    mAsyncListener.onFailed(errorMsg);
                }
            }
        };
        asyncRunnable.execute();
    }

    public final void asyncRequest(HashMap<String, Object> params, AsyncListener<T> asyncListener) {
        asyncRequest(params, null, asyncListener);
    }

    /**
     * Only drops the listener: the background request still runs, and its later callbacks find no
     * listener, so they neither report nor cache.
     */
    public void cancelAysncRequest() {
        mAsyncListener = null;
    };

    public void setCacheStrategy(boolean cacheable, boolean readable) {
        mCacheable = cacheable;
        mReadable = readable;
    }

    public T getCachedModel(String jsonStr) {
        return null;
    };

    public T syncRequest(HashMap<String, Object> getParams, HashMap<String, Object> postParams) throws Exception {
        HttpResponse response = null;

        // A map passed in is changed in place, because the common parameters and sig are added to
        // it.
        if (getParams == null) {
            getParams = new HashMap<String, Object>();
        }
        addCommonParams(getParams);
        signParams(getParams, true);
        HttpParams postData = null;
        if (postParams != null) {
            postData = new HttpParams(postParams);
        }
        HttpParams data = new HttpParams(getParams);
        HttpClient httpClient = HttpClient.getInstance();
        // With GET the post map is ignored. With POST the signed parameters go in the query data
        // and the post map, possibly null, becomes the body.
        if (mHttpMethod == HttpClient.Method.GET) {
            response = httpClient.get(URL + mCommand, data);
        } else if (mHttpMethod == HttpClient.Method.POST) {
            response = httpClient.post(URL + mCommand, data, postData);
        }

        return handleResponse(response);
    }
}
