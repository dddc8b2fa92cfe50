/*
 * Shows the logged-in user's own threads in a pull-to-refresh list and opens a thread's detail
 * screen when a row is tapped. onCreate builds the list, resets the user's new-post counter and
 * starts the first load. Each pull sets mLoadActionType and then calls onLoadData, which adjusts
 * mCurrentPage and sends an async request. mOnRequest appends the returned items to the adapter
 * and finishes the matching pull gesture. On failure it rolls the page back so the same page is
 * asked for again.
 */
package net.valvato.one.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.one.Config;
import net.valvato.one.adapter.ThreadItemAdapter;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.api.dz.MyThreadApi;
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.model.dz.LoginModel;
import net.valvato.one.model.dz.ThreadHotModel;
import net.valvato.one.storage.CacheDBHelper;
import net.valvato.one.widget.NavigationBar;
import net.ellabex.www.R;

public class MyThreadActivity extends BaseActivity {

    private PullToRefreshView mPullToRefresh;
    private ThreadItemAdapter mAdapter;
    private ThreadHotModel mModel;
    /**
     * Page-size threshold: the footer offers more only when a response carries at least this many
     * items.
     */
    private int mDefaultTpp = 50;
    private ListView mListView;
    private NavigationBar mNavigationBar;

    /**
     * Set before every onLoadData call and read again in mOnRequest, so the callback knows which
     * gesture to finish.
     */
    private LoadActionType mLoadActionType;
    private int mCurrentPage = 1;

    private MyThreadApi mApi;

    private void refreshView() {
        // Both conditions must hold: with hasMore true but only 30 items, 30 < 50 fails and the
        // footer switches to no-more.
        if (mModel.hasMore() && mDefaultTpp <= mModel.getItems().size()) {
            // The have-more mode is set only when the footer is not already showing more.
            if (!mPullToRefresh.isMoreShown()) {
                mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_HAVE_MORE);
            }
        } else {
            mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
        }
        mAdapter.notifyDataSetChanged();
    }

    private AsyncListener<ThreadHotModel> mOnRequest = new AsyncListener<ThreadHotModel>() {
        @Override
        public void onProgressUpdate(ThreadHotModel model, boolean isCache) {
        }

        @Override
        public void onSucceed(ThreadHotModel model, boolean isCache) {
            hideEmpty();
            dismissLoading();
            if (model != null) {
                mAdapter.notifyDataSetChanged();
                // Completes the pull that started the request; a FirstLoad has no gesture to
                // finish.
                if (mLoadActionType == LoadActionType.FooterLoad) {
                    mPullToRefresh.getMoreFinish(true, "");
                } else if (mLoadActionType == LoadActionType.HeadRefresh) {
                    mPullToRefresh.refreshFinish(true, "");
                }
                // Items are appended, not replaced, so footer pages accumulate. A header refresh
                // has already cleared the adapter in onLoadData, so its page-1 items rebuild the
                // list.
                mModel = model;
                for (int i = 0; i < mModel.getItems().size(); i++) {
                    mAdapter.addThreadItem(mModel.getItems().get(i));
                }
                refreshView();
            }
            // This also covers a null model, so an empty or missing result shows the empty view.
            if (mAdapter.getCount() == 0) {
                showEmpty("您还没有发过帖子，多多发帖吧～" , R.drawable.icon_loading_empty, R.id.fragment_base_layout);
            }

        }

        @Override
        public void onFailed(String reason) {
            dismissLoading();
            if (mLoadActionType == LoadActionType.FooterLoad) {
                // Undoes the increment made in onLoadData, so the next footer pull asks for the
                // same page again.
                mCurrentPage--;
                mPullToRefresh.getMoreFinish(false, "");
            } else if (mLoadActionType == LoadActionType.HeadRefresh) {
                mPullToRefresh.refreshFinish(false, "");
            }

            showError(getString(R.string.default_net_error), R.id.fragment_base_layout);
        }
    };

    private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Records a usage statistic before opening the detail screen for the row's tid.
            Config.getInstance().addStat("my.thread.thread");
            Intent intent = new Intent();
            intent.putExtra("tid", mAdapter.getTid(position));
            intent.setClass(MyThreadActivity.this, ThreadDetailActivity.class);
            MyThreadActivity.this.startActivity(intent);
        }
    };

    private PullToRefreshView.OnRefreshListener mOnRefresh = new PullToRefreshView.OnRefreshListener() {

        @Override
        public void onHeaderRefreshing(PullToRefreshView view) {
            mLoadActionType = LoadActionType.HeadRefresh;
            onLoadData();
        }

        @Override
        public void onFooterLoading(PullToRefreshView view) {
            mLoadActionType = LoadActionType.FooterLoad;
            onLoadData();
        }

        public void onCancel() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_thread);

        mNavigationBar = (NavigationBar) findViewById(R.id.navigationbar);
        mNavigationBar.setOnLeftBtnClicked(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        }, 0, "返回");
        mNavigationBar.setTitle("我的帖子");

        mLoadActionType = LoadActionType.FirstLoad;

        LinearLayout container = (LinearLayout) findViewById(R.id.listview_container);
        mPullToRefresh = new PullToRefreshView(this);
        mPullToRefresh.setHeaderMode(PullToRefreshView.HEADER_MODE_NEED_REFRESH);
        mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
        mPullToRefresh.setBackgroundColor(Color.parseColor("#fdfdfd"));
        mPullToRefresh.setOnRefreshListener(mOnRefresh);

        mAdapter = new ThreadItemAdapter(this);
        mListView = new ListView(this);
        mListView.setBackgroundColor(Color.parseColor("#fdfdfd"));
        mListView.setDivider(null);
        mListView.setOnItemClickListener(mOnItemClick);

        mPullToRefresh.setListView(mListView, mAdapter);

        container.addView(mPullToRefresh);

        // Resets the user's new-post count to zero, then stores it both in the app and in the
        // cache database, since this screen is where those posts are seen.
        LoginModel m = ValvatoApp.getLoginUser();
        m.setNewMypost(0);
        ValvatoApp.setLoginUser(m);
        CacheDBHelper.getInstance().saveLoginUser(m);

        onLoadData();
    }

    @Override
    protected void onLoadData() {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        // A first load sends no page parameter and leaves mCurrentPage at 1.
        if (mLoadActionType != LoadActionType.FirstLoad) {
            if (mLoadActionType == LoadActionType.HeadRefresh) {
                mCurrentPage = 1;
                mAdapter.clear();
            } else if (mLoadActionType == LoadActionType.FooterLoad && mModel != null) {
                mCurrentPage++;
                parameters.put("page", mCurrentPage);
            }
        }

        // The API object is created on the first load and reused for every later request.
        if (mApi == null) {
            mApi = ApiFactory.getInstance().getMyThreadApi(false, false);
        }
        mApi.asyncRequest(parameters, mOnRequest);

        // The full-screen loading indicator appears only when the list is empty; otherwise the
        // pull view's own header or footer shows progress.
        if (mAdapter.getCount() < 1) {
            showLoading("加载中");
        }
    }

    @Override
    protected void onLoadCancelled() {

    }
}
