/*
 * Sends one command to the site's mobile endpoint and turns the reply into a model of type T, with
 * an optional local cache keyed on the command and GET parameters. Subclasses set mCommand, and
 * mHttpMethod when not GET, in their constructors, then implement handleResponse for network
 * replies and getCachedModel for stored JSON. asyncRequest may first deliver a cached copy, then
 * runs syncRequest in the background; a reply with code 0 goes to the listener and, when caching
 * is on, into the cache. syncRequest merges command pairs, common parameters and login cookies
 * into one GET or POST.
 */
package net.valvato.one.api.dz;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.asynctask.AsyncRunnable;
import net.valvato.framework.http.HttpClient;
import net.valvato.framework.http.HttpClient.Method;
import net.valvato.framework.http.HttpHeaders;
import net.valvato.framework.http.HttpParams;
import net.valvato.framework.http.HttpResponse;
import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.tools.Tools;
import net.valvato.one.Config;
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.model.dz.BaseModel;
import net.valvato.one.storage.CacheDBHelper;

import org.json.JSONException;

/**
 * 描述：API虚基类<br>
 */
public abstract class BaseApi<T extends BaseModel> {

	/**
	 * Fixed when the class loads, from the site URL held by Config; a later site change does not
	 * reach this value.
	 */
	public static final String URL = Config.getInstance().mSiteInfo.mSiteUrl + "api/mobile/index.php";

	protected String mRequest;
	
	protected String mGetRequestUrl;
	
	protected final String THREAD_HOT = "module=hotthread";
	
	protected final String THREAD_DETAIL = "module=viewthread";
	
	protected final String FAV_THREAD = "module=favthread";
	
	protected final String TOPIC_ADMIN = "module=topicadmin";
	
	protected final String FORUM_HOT = "module=hotforum";
	
	protected final String FORUM_ALL = "module=forumindex";
	
	protected final String FORUM_DETAIL = "module=forumdisplay";
	
	protected final String FORUM_TOPLIST = "module=toplist";
	
	protected final String FORUM_NAV = "module=forumnav";
	
	protected final String FAV_FORUM = "module=favforum";
	
	protected final String MY_FAV_THREAD = "module=myfavthread";
	
	protected final String MY_FAV_FORUM = "module=myfavforum";
	
	protected final String USER_LOGIN = "module=login";
	
	protected final String USER_SECURE = "module=secure";
	
	protected final String USER_PROFILE = "module=profile";
	
	protected final String MY_PRIVATE_MSG = "module=mypm";
	
	protected final String PUBLIC_PM_MSG = "module=publicpm";
	
	protected final String MY_REMIND = "module=mynotelist";
	
	protected final String SEND_MSG = "module=sendpm";
	
	protected final String NEW_THREAD = "module=newthread";
	
	protected final String MY_THREAD = "module=mythread";
	
	protected final String SEND_REPLY = "module=sendreply";
	
	protected final String FORUM_UPLOAD = "module=forumupload";
	
	/* OEM */
	protected final String SYNC_REGISTER = "oem=1&module=register";
	
	protected final String SYNC_LIST = "oem=1&module=pushlist";
	
	protected final String SYNC_TO_PC = "oem=1&module=sendtopc";
	
	protected final String CHECK = "module=check";
	
	/**
	 * Set by each subclass constructor as key=value pairs joined by '&'; syncRequest splits it
	 * into GET parameters, so "oem=1&module=register" adds oem=1 and module=register.
	 */
	protected String mCommand;

	/**
	 * Subclasses that switch to POST still pass the command and common parameters as the GET
	 * parameter set, alongside postParams.
	 */
	protected Method mHttpMethod = Method.GET;

	protected boolean mCacheable; //是否缓存

	protected boolean mReadable; //是否先返回缓存数据
	
	protected String mCacheKey;

	/**
	 * Nulled by cancelAysncRequest; the callbacks check it first, so a cancelled request still
	 * runs but reports nothing and, on success, is not cached.
	 */
	private AsyncListener<T> mAsyncListener;
	
	public BaseApi(boolean cacheable, boolean readable) {
		super();
		this.mCacheable = cacheable;
		this.mReadable = readable;
	}

	/** 添加默认参数 version=3&charset=utf-8&mobile=no */
	protected final static void addCommonParams(HashMap<String, Object> params) {
		// A caller-supplied version is kept, while mobile and charset are always overwritten.
		if (!params.containsKey("version")) {
			params.put("version", "3");
		}
		params.put("mobile", "no");
		params.put("charset", "utf-8");
	}

	protected final static void signParams(HashMap<String, Object> paramsMap, boolean isPost) {
	}

	public final void asyncRequest(final HashMap<String, Object> getParams, final HashMap<String, Object> postParams, AsyncListener<T> asyncListener) {
		mAsyncListener = asyncListener;
		// Key text is URL + command + "&name=value" per GET parameter, and a null value adds only
		// "&name=". Example: command module=forumdisplay with fid=2 gives URL +
		// "module=forumdisplay&fid=2".
		String key = URL + mCommand;
		if (getParams != null) {
			Iterator<Entry<String, Object>> iterator = getParams.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, Object> entry = iterator.next();
				key += "&" + entry.getKey() + "=";
				if (entry.getValue() == null || entry.getValue().toString() == null) {
					continue;
				}
				key += entry.getValue().toString();
			}
		}
		final String cacheKey = Tools.md5(key);
		new AsyncRunnable<String, T>() {

			@Override
			protected T doInBackground() {
				try {
					T singleResModel = syncRequest(getParams, postParams);
					// Code 0 means success; any other code reports the model's message, which
					// becomes the text "null" when absent, and ends in null.
					if (singleResModel.getCode() == 0) {
						return singleResModel;
					} else {
						handleError(singleResModel.getMsg() + "");
					}
				} catch (JSONException e) {
					handleError(e.getMessage());
				} catch (Exception e) {
					handleError(e.getMessage());
				}
				return null;
			}

			@Override
			protected void onPostExecute(T singleResModel) {
				// Only fresh successes reach the listener and the cache, and the cache is written
				// after the listener has been called.
				if (singleResModel != null && singleResModel.getCode() == 0 && mAsyncListener != null) {
					mAsyncListener.onSucceed(singleResModel, false);
					if (mCacheable) {
						CacheDBHelper.getInstance().save(cacheKey, singleResModel.getJson());
					}
				}
			}

			@Override
			protected void onPreExecute() {
				// Runs before the background work, so a cached model reaches the listener first
				// flagged true, and a fresh success may follow with false.
				if (mCacheable && mReadable) {
					String cachedJson = CacheDBHelper.getInstance().getValue(cacheKey);
					if (cachedJson != null) {
						T model = getCachedModel(cachedJson);
						if (model != null) {
							if (mAsyncListener != null) {
								mAsyncListener.onSucceed(model, true);
							}
						}
					}
				}
			}

			@Override
			protected void onProgressFailed(String failedMsg) {
				if (mAsyncListener != null) {
					mAsyncListener.onFailed(failedMsg);
				}
			}

		}.execute();
	}

	public final void asyncRequest(HashMap<String, Object> getParams, AsyncListener<T> asyncListener) {
		asyncRequest(getParams, null, asyncListener);
	}
	
	/**
	 * Does not stop the background task; the request still completes but its result is dropped.
	 */
	public void cancelAysncRequest() {
		mAsyncListener = null;
	}

	/**
	 * 根据提交的参数，生成并返签名并返回参数列表
	 */
	public String getParamsSig(HashMap<String, Object> paramsMap) throws UnsupportedEncodingException {
		// Pairs are built with encoded values plus a hashed device id and the build, sorted,
		// joined with '&', then hashed as params|key|ts to make sig. Example: {page=1, fid=2}
		// yields "build=..&fid=2&imei=..&page=1&ts=<ms>&sig=<md5>"; an empty map still yields
		// build and imei.
		String params = "";
		StringBuilder sb = new StringBuilder();
		Iterator<Entry<String, Object>> it = paramsMap.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, Object> entry = it.next();
			sb.append(entry.getKey()).append("=").append(Tools.getEnCode(String.valueOf(entry.getValue()))).append("&");
		}
		DEBUG.d(">>>>" + sb);
		try {
			sb.append("imei=").append(Tools.md5(Tools.getIMEI())).append("&").append("build=")
					.append(Tools.getEnCode(Tools.getBuild()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Sorting makes the signed string independent of HashMap iteration order.
		String[] aps = sb.toString().split("&");
		Arrays.sort(aps);
		StringBuilder sb2 = new StringBuilder();
		for (String s : aps) {
			sb2.append(s).append("&");
		}
		params = Tools.trim(sb2.toString(), "&");
		String sigKey = "";
		if ("".equals("")) {
			sigKey = new Tools.s().as();
		} else {
			sigKey = "";
		}
		// The same millisecond timestamp goes into the hash and into the returned string.
		String ts = String.valueOf(System.currentTimeMillis());
		sigKey = Tools.md5(params + "|" + sigKey + "|" + ts);
		// The caller's map is cleared and refilled from the sorted pairs, so afterwards it holds
		// encoded String values plus imei and build; limit 2 keeps any '=' inside a value.
		paramsMap.clear();
		String[] paras = params.split("&");
		for (String s : paras) {
			String[] entry = s.split("=", 2);
			paramsMap.put(entry[0], entry[1]);
		}
		params = params + "&ts=" + ts + "&sig=" + sigKey;
		return params;
	}

	public T syncRequest(HashMap<String, Object> getParams, HashMap<String, Object> postParams) throws Exception {
		// The caller's map is used directly, so command pairs and common parameters are added to
		// it in place.
		HashMap<String, Object> paramsMap = getParams;
		HttpResponse response = null;
		if (paramsMap == null) {
			paramsMap = new HashMap<String, Object>();
		}
		String[] aps = mCommand.split("&");
		for (int i = 0; i < aps.length; i++) {
			String[] entry = aps[i].split("=");
			if (entry.length == 2) {
				paramsMap.put(entry[0], entry[1]);
			}
		}
		addCommonParams(paramsMap);
		HttpParams httppostParams = null;
		if (postParams != null) {
			postParams.put("charset", "utf-8");
			httppostParams = new HttpParams(postParams);
		}
		final HttpParams httpgetParams = new HttpParams(paramsMap);
		HttpClient httpClient = HttpClient.getInstance();
		HttpHeaders headers = new HttpHeaders();
		if (ValvatoApp.getLoginUser() != null) {
			HashMap<String, String> loginCookie = ValvatoApp.getLoginUser().getLoginCookie();
			// Each stored value is "name=value"; only the part after the first '=' is URL-encoded
			// and entries end with ';', so "auth=a b" becomes "auth=a+b;". Values without '=' are
			// left out, and no header is added if none remain.
			if (loginCookie != null && !loginCookie.isEmpty()) {
				StringBuilder cookie = new StringBuilder();
				Iterator<Entry<String, String>> it = loginCookie.entrySet().iterator();
				while (it.hasNext()) {
					Entry<String, String> entry = it.next();
					String[] ss = entry.getValue().split("=", 2);
					if (ss.length > 1) {
						cookie.append(ss[0]).append("=").append(URLEncoder.encode(ss[1])).append(";");
					}
				}
				if (cookie.length() > 0) {
					headers.addHeader("Cookie", cookie.toString());
				}
			}
		}
		if (mHttpMethod == Method.GET) {
			response = httpClient.get(URL, headers, httpgetParams);
			// Only GET calls record the URL; after a POST it keeps whatever it held before.
			mGetRequestUrl = URL + "?" + httpgetParams.getParamString();
		} else if (mHttpMethod == Method.POST) {
			response = httpClient.post(URL, headers, httpgetParams, httppostParams);
		}
		return handleResponse(response);
	}

	/**
	 * Sets the same two flags as the constructor; they are read when the callbacks run.
	 */
	public void setCacheStrategy(boolean cacheable, boolean readable) {
		this.mCacheable = cacheable;
		this.mReadable = readable;
	}
	
	/**
	 * Builds T from stored JSON for the readable-cache path; returning null skips that delivery.
	 */
	public abstract T getCachedModel(String jsonString);

	/**
	 * The shown subclasses rethrow a transport exception here, and the model returned decides
	 * success through getCode.
	 */
	protected abstract T handleResponse(HttpResponse response) throws Exception;

	public abstract boolean isParamsValid(HashMap<String, Object> map);

}
