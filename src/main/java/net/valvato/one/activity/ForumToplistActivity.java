/*
 * Shows the pinned threads of one forum in a pull-to-refresh list and opens a thread's detail
 * screen when a row is tapped. onCreate builds the list inside the main container, reads the forum
 * id from the launching intent and calls onLoadData. onLoadData sends that id through an API
 * object created on first use, and mOnRequest fills the adapter from the result. Pulling the
 * header sets mLoadActionType to HeadRefresh before reloading, so the success callback clears the
 * old rows first. The sorted thread ids of each successful result are saved in the cache database
 * under the forum id.
 */
package net.valvato.one.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.one.adapter.ThreadItemAdapter;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.api.dz.ForumToplistApi;
import net.valvato.one.model.dz.ForumToplistModel;
import net.valvato.one.storage.CacheDBHelper;
import net.valvato.one.widget.NavigationBar;
import net.ellabex.www.R;

/**
 * 置顶帖
 */
public class ForumToplistActivity extends BaseActivity {

    private PullToRefreshView mPullToRefresh;
    private ThreadItemAdapter mAdapter;
    private ListView mListView;
    /**
     * Kind of load in flight: starts as FirstLoad and becomes HeadRefresh on the first pull; it is
     * never set back, so every later load counts as a refresh.
     */
    private LoadActionType mLoadActionType;
    private ForumToplistApi mApi;
    private String mFid;
    /**
     * Last successful result; while it is null, a failure replaces the screen with the error view
     * instead of keeping existing rows.
     */
    private ForumToplistModel mModel;

    private AsyncListener<ForumToplistModel> mOnRequest = new AsyncListener<ForumToplistModel>() {

        @Override
        public void onProgressUpdate(ForumToplistModel model,
                                     boolean isCacheData) {
        }

        @Override
        public void onFailed(String errorMessage) {
            dismissLoading();
            if (mLoadActionType == LoadActionType.HeadRefresh) {
                mPullToRefresh.refreshFinish(false, "");
            }
            // Only a screen that never loaded data gets the error view; after one success, a
            // failed refresh leaves the old rows visible.
            if (mModel == null) {
                showError(getString(R.string.default_net_error),
                        R.id.main_container);
            }

        }

        @Override
        public void onSucceed(ForumToplistModel model, boolean isCacheData) {
            dismissLoading();
            hideEmpty();
            hideError();
            if (model != null) {
                mAdapter.notifyDataSetChanged();
                if (mLoadActionType == LoadActionType.HeadRefresh) {
                    // Old rows are removed only on a header refresh, so on the first load the
                    // items are appended to the still-empty adapter.
                    mAdapter.clear();
                    mPullToRefresh.refreshFinish(true, "");
                }
                ArrayList tids = model.getTids();
                // Sorted by natural order before saving, so the stored ids do not depend on the
                // order the server sent them in.
                Collections.sort(tids);
                CacheDBHelper.getInstance().saveTopTid(mFid, tids);
                mModel = model;
                for (int i = 0; i < mModel.getItems().size(); i++) {
                    mAdapter.addThreadItem(mModel.getItems().get(i));
                }
                refreshView();
            }
            // Also reached when the model is null, so a null result with no rows already shown
            // ends in the empty state.
            if (mAdapter.getCount() == 0) {
                showEmpty("无任何数据", R.drawable.icon_loading_empty,
                        R.id.main_container);
            }
        }
    };

    private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Intent intent = new Intent();
            // The tapped row's thread id goes to ThreadDetailActivity under the "tid" extra.
            intent.putExtra("tid", mAdapter.getTid(position));
            intent.setClass(ForumToplistActivity.this,
                    ThreadDetailActivity.class);
            startActivity(intent);
        }
    };

    private PullToRefreshView.OnRefreshListener mOnRefresh = new PullToRefreshView.OnRefreshListener() {

        @Override
        public void onFooterLoading(PullToRefreshView view) {
        }

        @Override
        public void onHeaderRefreshing(PullToRefreshView view) {
            mLoadActionType = LoadActionType.HeadRefresh;
            onLoadData();
        }

        @Override
        public void onCancel() {
            ForumToplistActivity.this.onLoadCancelled();
        }
    };

    private void refreshView() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);
        mLoadActionType = LoadActionType.FirstLoad;
        mNavigationBar = (NavigationBar) findViewById(R.id.navigationbar);
        mNavigationBar.setOnLeftBtnClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, 0, "返回");
        mNavigationBar.setTitle("置顶帖");
        mPullToRefresh = new PullToRefreshView(this);
        mPullToRefresh.setHeaderMode(PullToRefreshView.HEADER_MODE_NEED_REFRESH);
        mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
        mPullToRefresh.setBackgroundColor(Color.parseColor("#fdfdfd"));
        ((ViewGroup) findViewById(R.id.main_container))
                .addView(mPullToRefresh);
        mAdapter = new ThreadItemAdapter(this);
        mListView = new ListView(this);
        mListView.setBackgroundColor(Color.parseColor("#fdfdfd"));
        mListView.setCacheColorHint(0);
        mListView.setDivider(null);
        mPullToRefresh.setOnRefreshListener(mOnRefresh);
        mPullToRefresh.setListView(mListView, mAdapter);
        mListView.setOnItemClickListener(mOnItemClick);
        // The activity must be started with extras holding "fid"; getExtras returns null when an
        // intent carries no extras, and this line would then throw.
        mFid = getIntent().getExtras().getString("fid");
        onLoadData();
    }

    @Override
    protected void onLoadData() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        switch (mLoadActionType) {
            case FirstLoad:
                break;
            case HeadRefresh:
                break;
            default:
                break;
        }
        // Built once and reused, so header refreshes go through the same API object.
        if (mApi == null) {
            mApi = ApiFactory.getInstance().getForumToplistApi(false, false);
        }
        params.put("fid", mFid);
        mApi.asyncRequest(params, mOnRequest);
        // The loading overlay appears only when no rows are shown; a pull refresh relies on the
        // header indicator instead.
        if (mAdapter.getCount() < 1) {
            showLoading("加载中");
        }
    }

    @Override
    protected void onLoadCancelled() {
    }

}
