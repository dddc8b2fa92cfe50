/*
 * Shows the user's favourite threads in a pull-to-refresh list with paging, and tapping a row
 * opens that thread's detail screen by its tid. Before each onLoadData call, the creation path and
 * the pull listeners set mLoadActionType, which picks the cache flags and page parameter. The
 * shared response listener reads the same field to merge or replace mModel, and refreshView pushes
 * the items to the adapter. The footer offers more only when the item count equals 20 times the
 * current page.
 */
package net.valvato.one.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.one.Config;
import net.valvato.one.adapter.MyFavThreadItemAdapter;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.api.dz.MyFavThreadApi;
import net.valvato.one.model.dz.FavThreadModel;
import net.valvato.one.widget.NavigationBar;
import net.ellabex.www.R;

public class MyFavThreadActivity extends net.valvato.framework.ui.activity.BaseActivity {

    private MyFavThreadApi mApi;
    private FavThreadModel mModel;
    /**
     * Expected items per page; refreshView compares it times mCurrentPage with the item count to
     * decide whether more pages exist.
     */
    private int mDefaultTpp = 20;
    /**
     * One-based number of the last page asked for: increased before a footer request, decreased if
     * it fails, reset to 1 after a successful header refresh.
     */
    private int mCurrentPage = 1;
    private ListView mListView;
    private MyFavThreadItemAdapter mAdapter;
    private PullToRefreshView mPullToRefresh;
    /**
     * Tells onLoadData and the response listener which kind of load is running.
     */
    private BaseActivity.LoadActionType mLoadActionType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_fav);
        mLoadActionType = BaseActivity.LoadActionType.FirstLoad;
        // mNavigationBar is inherited from the base activity.
        mNavigationBar = (NavigationBar) findViewById(R.id.navigationbar);
        mNavigationBar.setTitle("我的收藏");
        mNavigationBar.setOnLeftBtnClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, 0, "返回");
        mPullToRefresh = new PullToRefreshView(this);
        mPullToRefresh.setHeaderMode(PullToRefreshView.HEADER_MODE_NEED_REFRESH);
        // The footer starts in no-more mode until refreshView sees a full page.
        mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
        mPullToRefresh.setBackgroundColor(Color.parseColor("#fdfdfd"));
        ((ViewGroup)findViewById(R.id.main_container)).addView(mPullToRefresh);

        mAdapter = new MyFavThreadItemAdapter(this);
        mListView = new ListView(this);
        mListView.setBackgroundColor(Color.parseColor("#fdfdfd"));
        mListView.setDivider(null);
        mPullToRefresh.setOnRefreshListener(mOnRefresh);
        mPullToRefresh.setListView(mListView, mAdapter);
        mListView.setOnItemClickListener(mOnItemClick);
        onLoadData();
    }

    private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Config.getInstance().addStat("my.fav.thread");
            Intent intent = new Intent();
            intent.putExtra("tid", mAdapter.getTid(position));
            intent.setClass(MyFavThreadActivity.this, ThreadDetailActivity.class);
            startActivity(intent);
        }
    };

    private PullToRefreshView.OnRefreshListener mOnRefresh = new PullToRefreshView.OnRefreshListener() {

        @Override
        public void onFooterLoading(PullToRefreshView view) {
            mLoadActionType = BaseActivity.LoadActionType.FooterLoad;
            onLoadData();
        }

        @Override
        public void onHeaderRefreshing(PullToRefreshView view) {
            mLoadActionType = BaseActivity.LoadActionType.HeadRefresh;
            onLoadData();
        }

        @Override
        public void onCancel() {
            onLoadCancelled();
        }
    };

    @Override
    protected void onLoadData() {
        boolean refreshByNet = false;
        boolean firstRequestByNet = false;
        HashMap<String, Object> params = new HashMap<String, Object>();

        // FirstLoad sets both network flags, HeadRefresh only the refresh flag, FooterLoad neither
        // but sends the next page. Example: after a first page of 20, a footer load sends page=2.
        if (mLoadActionType == LoadActionType.FirstLoad) {
            refreshByNet = true;
            firstRequestByNet = true;
        } else if (mLoadActionType == LoadActionType.HeadRefresh) {
            refreshByNet = true;
        } else if (mLoadActionType == LoadActionType.FooterLoad) {
            // With no model loaded yet, a footer load sends no page key and leaves mCurrentPage
            // unchanged.
            if (null != mModel) {
                params.put("page", ++mCurrentPage);
            }
        }
        // The API object is built once with the first call's flags; each later call updates them
        // through setCacheStrategy.
        if (mApi == null) {
            mApi = ApiFactory.getInstance().getMyFavThreadApi(refreshByNet, firstRequestByNet);
        }
        mApi.setCacheStrategy(refreshByNet, firstRequestByNet);
        mApi.asyncRequest(params, mOnRequest);
        // The loading overlay appears only while the list is empty; pulls rely on the pull view's
        // own indicators.
        if (mAdapter.getCount() < 1) {
            showLoading("加载中");
        }
    }

    @Override
    protected void onLoadCancelled() {

    }

    private AsyncListener<FavThreadModel> mOnRequest = new AsyncListener<FavThreadModel>() {
        @Override
        public void onProgressUpdate(FavThreadModel progress, boolean fromCache) {

        }

        @Override
        public void onFailed(String errorMsg) {
            dismissLoading();
            if (mLoadActionType == BaseActivity.LoadActionType.FooterLoad) {
                // Undoing the increment makes the next footer load request the same page again.
                mCurrentPage--;
                mPullToRefresh.getMoreFinish(false, "");
            } else if (mLoadActionType == BaseActivity.LoadActionType.HeadRefresh) {
                mPullToRefresh.refreshFinish(false, "");
            }
            // The error view replaces the container only when nothing has loaded yet; otherwise
            // the existing list stays.
            if (null == mModel) {
                showError(getString(R.string.default_net_error), R.id.main_container);
            }
        }

        @Override
        public void onSucceed(FavThreadModel result, boolean fromCache) {
            hideEmpty();
            hideError();
            dismissLoading();
            if (null != result) {
                mAdapter.notifyDataSetChanged();
                if (mLoadActionType == BaseActivity.LoadActionType.FooterLoad) {
                    // New page items go after the earlier ones, so mModel holds every loaded page.
                    // Example: 20 earlier plus 20 new gives 40 items at page 2.
                    result.getItems().addAll(0, mModel.getItems());
                    mPullToRefresh.getMoreFinish(true, "");
                } else if (mLoadActionType == BaseActivity.LoadActionType.HeadRefresh) {
                    // A header refresh replaces the list with a fresh first page, so paging
                    // restarts.
                    mCurrentPage = 1;
                    mPullToRefresh.refreshFinish(true, "");
                }
                // A first load needs no branch; its result simply becomes the model.
                mModel = result;
                refreshView();
            }
        }
    };

    private void refreshView(){
        mAdapter.setFavThreadItems(mModel.getItems());
        // Example: page 2 with 40 items equals 20 × 2, so more is offered; page 2 with 35 items is
        // a short last page, so the footer switches to no-more.
        if (mDefaultTpp * mCurrentPage == mModel.getItems().size()) {
            // The footer mode is set only when the more indicator is not already shown.
            if (!mPullToRefresh.isMoreShown()) {
                mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_HAVE_MORE);
            }
        } else {
            mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
        }

        mAdapter.notifyDataSetChanged();
        // With zero items after a load, an empty notice with an icon fills the container.
        if (mAdapter.getCount() == 0){
            showEmpty("您还没有收藏过帖子，多多收藏吧~", R.drawable.icon_loading_empty,R.id.main_container);
        }
    }
}
