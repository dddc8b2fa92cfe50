/*
 * Shows one thread as server-built HTML in a WebView, with a toolbar for replying and for adding
 * the thread to favourites. onCreate reads the tid extra and sets up the WebView and toolbar, then
 * calls onLoadData. onLoadData requests the current page through one lazily created API object,
 * and mOnRequest stores the model and loads its HTML. A successful reply reloads through the same
 * path. The public methods post their work to the UI thread, so they can be called from any
 * thread. Paging reads mModel and mCurrentPage.
 */
package net.valvato.one.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.one.Config;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.api.dz.ThreadDetailApi;
import net.valvato.one.dialog.ImageDialog;
import net.valvato.one.js.WebViewJsInterface;
import net.valvato.one.model.dz.FavMessageModel;
import net.valvato.one.model.dz.ThreadDetailModel;
import net.valvato.one.widget.CustomToast;
import net.valvato.one.widget.NavigationBar;
import net.valvato.one.widget.ThreadToolBar;
import net.ellabex.www.R;

/**
 * 帖子详情
 */
@SuppressLint("SetJavaScriptEnabled")
public class ThreadDetailActivity extends BaseActivity {

    private WebView mWebView;
    private ThreadToolBar mToolBar;
    private ThreadDetailApi mApi;
    private ThreadDetailModel mModel;
    private String mTid;
    /**
     * The page number sent with each request starts at 1. Only nextPage advances it and nothing
     * resets it, so a reload after a reply fetches the page last shown.
     */
    private int mCurrentPage = 1;

    private AsyncListener<ThreadDetailModel> mOnRequest = new AsyncListener<ThreadDetailModel>() {

        @Override
        public void onProgressUpdate(ThreadDetailModel model, boolean isCacheData) {
        }

        @Override
        public void onFailed(String errorMessage) {
            dismissLoading();
            showError(getString(R.string.default_net_error));
        }

        @Override
        public void onSucceed(ThreadDetailModel model, boolean isCacheData) {
            dismissLoading();
            hideError();
            // Kept for nextPage, which needs the posts-per-page value and the post count from the
            // latest response.
            mModel = model;
            if (model.getForumName() != null) {
                mNavigationBar.setTitle(model.getForumName());
            }
            // The site URL is the base, so relative links and resources in the returned HTML
            // resolve against the forum. Each page replaces the previous content instead of being
            // appended.
            mWebView.loadDataWithBaseURL(Config.getInstance().mSiteInfo.mSiteUrl,
                    model.getWebviewPage(), "text/html", "utf-8", null);
        }
    };

    /**
     * 回复成功后重新加载帖子
     */
    private ThreadToolBar.OnReplyListener mOnReply = new ThreadToolBar.OnReplyListener() {

        @Override
        public void onSucceed(String messageStr) {
            // Reloads the current page so the new reply shows; mOnRequest dismisses the loading
            // indicator afterwards.
            onLoadData();
        }

        @Override
        public void onFailed(String messageStr) {
            dismissLoading();
            CustomToast.getInstance(ThreadDetailActivity.this).showToast(messageStr);
        }
    };

    /**
     * 收藏帖子
     */
    private View.OnClickListener mOnFavClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            HashMap<String, Object> postData = new HashMap<String, Object>();
            // The favourite request sends the thread id under "id" and the user's form hash in the
            // post body.
            params.put("id", mTid);
            postData.put("formhash", Config.getInstance().mUserInfo.mFormHash);
            ApiFactory.getInstance().getFavThreadApi(false, false).asyncRequest(params, postData, mOnFavRequest);
        }
    };

    private AsyncListener<FavMessageModel> mOnFavRequest = new AsyncListener<FavMessageModel>() {

        @Override
        public void onSucceed(FavMessageModel model, boolean isFromCache) {
            // When status is true a fixed success text is shown; otherwise the server's message is
            // shown with an error icon. Only success updates the toolbar button.
            CustomToast.getInstance(ThreadDetailActivity.this).show(model.getStatus() ? "帖子收藏成功" : model.getStr(), model.getStatus() ? CustomToast.TOAST_ICON_SUCCESS : CustomToast.TOAST_ICON_ERROR, 3);
            if (model.getStatus()) {
                mToolBar.setFavBtnState(true);
            }
        }

        @Override
        public void onProgressUpdate(FavMessageModel progress, boolean isFromCache) {
        }

        @Override
        public void onFailed(String errorMessage) {
            CustomToast.getInstance(ThreadDetailActivity.this).show("网络不给力!", CustomToast.TOAST_ICON_INFO, 3);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thread_detail);
        mNavigationBar = (NavigationBar) findViewById(R.id.navigationbar);
        mNavigationBar.setOnLeftBtnClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, 0, "返回");
        mTid = getIntent().getStringExtra("tid");

        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Network images are blocked only when the image mode is 0.
        mWebView.getSettings().setBlockNetworkImage(Config.getInstance().mAppInfo.getImageMode() == 0);
        // Exposes a bridge object to page scripts under the name WebViewJsInterface. It relies on
        // JavaScript being enabled just before.
        mWebView.addJavascriptInterface(new WebViewJsInterface(mWebView, this), "WebViewJsInterface");

        mToolBar = (ThreadToolBar) findViewById(R.id.tool_bar);
        mToolBar.setOwnActivity(this);
        // The toolbar gets the owning activity and tid here, before any reply or favourite can be
        // sent.
        mToolBar.setTid(mTid);
        mToolBar.setOnReplyListener(mOnReply);
        mToolBar.setOnFavBtnClickListener(mOnFavClick);

        onLoadData();
    }

    @Override
    protected void onLoadData() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("tid", mTid);
        params.put("page", mCurrentPage);
        if (mApi == null) {
            // Created once and reused for every page load and reload.
            mApi = ApiFactory.getInstance().getThreadDetailApi(false, false);
        }
        mApi.asyncRequest(params, mOnRequest);
        // The indicator is shown after the request starts, and both request callbacks dismiss it.
        showLoading("加载中");
    }

    @Override
    protected void onLoadCancelled() {
    }

    /**
     * 引用回复某楼
     */
    public void showReplyByPid(final String pid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mToolBar.showSoftInput(pid, true);
            }
        });
    }

    /**
     * 加载下一页回复
     */
    public void nextPage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Advances only while the pages so far hold fewer posts than the total. With ppp
                // 10 and 25 posts, page 1 (10 < 25) and page 2 (20 < 25) advance, and page 3 (30)
                // stops. Nothing happens before the first model arrives.
                if (mModel != null && mCurrentPage * mModel.getPpp() < mModel.getPosts()) {
                    mCurrentPage++;
                    onLoadData();
                }
            }
        });
    }

    /**
     * 查看大图
     */
    public void showImage(final String src) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog gets a one-image list with that image as the one to show.
                ArrayList<String> images = new ArrayList<String>();
                images.add(src);
                new ImageDialog(ThreadDetailActivity.this, images, src).show();
            }
        });
    }

}
