/*
 * Bridges a WebView page and its hosting activity: native code pushes text into the page or loads
 * asset pages through the held WebView, while methods marked JavascriptInterface let page script
 * open profiles, page through a thread, or show replies and images. showWebViewMessage stores an
 * error text and a login flag that the two getters later return. Several bridge calls cast the
 * activity to ThreadDetailActivity, so those calls work only when the object was built with one.
 */
package net.valvato.one.js;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import net.valvato.one.activity.ProfileActivity;
import net.valvato.one.activity.ThreadDetailActivity;

public class WebViewJsInterface {
	private String message;
	protected WebView mWebView;
	private Activity mActivity;
	private String needLogin = "0";

	protected String mHtmlResult;

	public WebViewJsInterface(final WebView webView, final Activity activity) {
		mActivity = activity;
		mWebView = webView;
		mHtmlResult = "";
	}

	public String getHtmlResult() {
		return mHtmlResult;
	}

	public void setHtmlResult(String html) {
		mHtmlResult = html;
	}

	public void addSubject(String str) {
		if (str == null)
			str = "";
		// 转义后放入 JS 单引号字符串
		str = str.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
		str = "javascript:document.getElementById('subjectbox').textContent='"
				+ str + "';";
		mWebView.loadUrl(str);
	}

	public void showWebViewMessage(final String... params) {
		// Expects at least one non-null argument; e.g. "Login required//1" gives message "Login
		// required" and needLogin "1", while any other or missing second part gives "0".
		String[] strParams = params[0].split("//");
		message = strParams[0];
		if (strParams.length > 1) {
			if ("1".equals(strParams[1])) {
				needLogin = "1";
			} else {
				needLogin = "0";
			}
		} else {
			needLogin = "0";
		}
		mWebView.loadUrl("file:///android_asset/html_error.html");
	}

	public void showMessage(final String tip, final String value) {
	}

	public String geterrormessage() {
		return message;
	}

	public String getneedlogin() {
		return needLogin;
	}

	/**
	 * Throws ClassCastException unless the activity is a ThreadDetailActivity; the same holds for
	 * ShowReplyByPid and ImageWindow.
	 */
	@JavascriptInterface
	public void NextPage() {
		((ThreadDetailActivity) mActivity).nextPage();
	}

	public void ReloadNextPage() {
	}

	public void toLogin() {
		if (mActivity != null) {
		}
	}

	@JavascriptInterface
	public void showUserInfoPage(final String uid, final String username) {
		Intent intent = new Intent();
		intent.setClass(mActivity, ProfileActivity.class);
		intent.putExtra("uid", uid);
		intent.putExtra("username", username);
		mActivity.startActivity(intent);
	}

	public void Reply() {
	}

	@JavascriptInterface
	public void ShowReplyByPid(String pid) {
		((ThreadDetailActivity) mActivity).showReplyByPid(pid);
	}

	public void DownLoadAttach(String filename) {
	}

	
	

	@JavascriptInterface
	public void ImageWindow(final String src, final String zoom) {
		((ThreadDetailActivity) mActivity).showImage(src);
	}

	public void gotoUrlForumDisplay(String... args) {
	}

	public void gotoUrlViewThread(String... args) {
		for (String arg : args) {
			if (arg.contains("tid=")) {
				String tid = arg.split("=")[1];
				break;
			}
		}
	}

	public void gotoUrlWebView(String url) {
	}


	public void loadViewBox(String name) {
		mWebView.clearCache(true);
		mWebView.loadUrl("file:///android_asset/template/" + name + ".html");
	}

	public void ThreadPay(String tid) {

	}

	private void _downLoadBuy(String tid, String aid, String price) {
	}
	

	private void _downLoadAttachment(String aid, String filename) {
	}
}
