/*
 * WebView for dialogs that reports page start, finish and error to a single onPageLoad listener.
 * After construction, callers enable JavaScript with _init, install the clients with
 * _initWebChromeClient and _initWebViewClient, and may add a bridge object under the name valvato.
 * Until _initWebViewClient runs, the listener gets no calls.
 */
package net.valvato.one.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.ellabex.www.R;

/**
 * 对话框中使用的WebView，页面载入状态通过onPageLoad回调
 */
public class DWebView extends WebView {
	private Context mContext;
	private onPageLoad mOnPageLoad;

	public interface onPageLoad {
		void pageStart(WebView view, String url);

		void pageFinished(WebView view, String url);

		void pageError();
	}

	public DWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public void _init(Context context) {
		mContext = context;
		getSettings().setJavaScriptEnabled(true);
	}

	public void _initWebChromeClient() {
		setWebChromeClient(new WebChromeClient());
	}

	public void _initWebViewClient() {
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// valvato:// 回调地址不载入，交给onPageLoad处理
				if (url.startsWith("valvato://")) {
					if (mOnPageLoad != null) {
						mOnPageLoad.pageStart(view, url);
					}
					return true;
				}
				// JS接口只留给论坛和QQ登录的页面，别处的地址不在对话框里载入
				String host = Uri.parse(url).getHost();
				String siteHost = Uri.parse(mContext.getString(R.string.site_url)).getHost();
				// Returning true blocks the load. Only the host of the site_url string, qq.com, or
				// a subdomain such as x.qq.com loads here. notqq.com fails the ".qq.com" suffix
				// test, and a URL with no host is blocked.
				return host == null || !(host.equals(siteHost) || host.equals("qq.com") || host.endsWith(".qq.com"));
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (mOnPageLoad != null) {
					mOnPageLoad.pageStart(view, url);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (mOnPageLoad != null) {
					mOnPageLoad.pageFinished(view, url);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (mOnPageLoad != null) {
					mOnPageLoad.pageError();
				}
			}
		});
	}

	public CookieManager getCookieManager() {
		CookieSyncManager.createInstance(mContext);
		return CookieManager.getInstance();
	}

	public void setOnPageLoad(onPageLoad pageLoad) {
		mOnPageLoad = pageLoad;
	}

	public void _addJavascriptInterFace(Object object) {
		addJavascriptInterface(object, "valvato");
	}
}
