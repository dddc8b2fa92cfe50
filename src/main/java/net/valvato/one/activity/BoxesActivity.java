/*
 * Shows a web page of boxes for the current site and user in a WebView. The navigation bar's left
 * button and the hardware back key both step back through the page history, and close the activity
 * only when no history is left. Two JavaScript bridges are exposed. HtmlViewer, backed by
 * BoxesJsInterface, is called with the document title after each page load, and OemApp stores the
 * name the page reports into mBoxName. A loading indicator is shown once the first URL is
 * requested and is dismissed when a page finishes or fails to load.
 */
package net.valvato.one.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.one.Config;
import net.valvato.one.js.BoxesJsInterface;
import net.valvato.one.widget.CustomToast;
import net.valvato.one.widget.NavigationBar;
import net.ellabex.www.R;

@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class BoxesActivity extends BaseActivity {
    private WebView mWebView;
    private String mTitle;
    private String mBoxName;
    // Public static and initially 1; while it stays 1, any returning result triggers a redraw,
    // whatever the request or result code.
    public static int REFRESH = 1;
    // Alias of mWebView that onActivityResult invalidates.
    private View view;

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REFRESH == 1) {
            view.invalidate();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boxes);
        mNavigationBar = (NavigationBar) findViewById(R.id.navigationbar);
        mNavigationBar.setTitle("宝箱");
        mNavigationBar.setOnLeftBtnClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
            }
        }, 0, "返回");

        mWebView = (WebView) findViewById(R.id.webViewBoxes);
        view = mWebView;
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The bridge name becomes the window property that the script injected in onPageFinished
        // calls.
        mWebView.addJavascriptInterface(new BoxesJsInterface(BoxesActivity.this), "HtmlViewer");
        mWebView.addJavascriptInterface(new Object() {
            // Without this annotation, page script cannot reach the method on API 17 and above.
            @JavascriptInterface
            public void setCurrentAppName(String name) {
                mBoxName = name;
            }
        }, "OemApp");
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                dismissLoading();
                // Runs after every finished page, redirects and history steps included, passing
                // document.title to HtmlViewer.showHTML.
                view.loadUrl("javascript:window.HtmlViewer.showHTML(document.title);");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                dismissLoading();
                CustomToast.getInstance(BoxesActivity.this).showToast("页面载入错误");
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        String siteId = Config.getInstance().mSiteInfo.mSiteAppId;
        String uid = Config.getInstance().mUserInfo.mUid;
        // Site id and uid come from Config and are joined without encoding; a null uid becomes the
        // text "null" in the query.
        mWebView.loadUrl("http://mapp.valvato.qq.com/list?sId=" + siteId + "&uId=" + uid);
        // Shown after the request is issued; onPageFinished or onReceivedError dismisses it.
        showLoading(null);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed and dropped before super.onDestroy.
        mWebView.destroy();
        mWebView = null;
        super.onDestroy();
    }

    @Override
    protected void onLoadCancelled() {

    }

    @Override
    protected void onLoadData() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is fully handled here and returns false; only other keys reach the base
        // class.
        boolean superflag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
        } else {
            superflag = super.onKeyDown(keyCode, event);
        }
        return superflag;
    }
}
