/*
 * Shows hot threads in a pull-to-refresh list and opens the thread detail screen when a row is
 * tapped. onLoadData builds the request from mLoadActionType and mCurrentPage. The page counter is
 * pre-incremented for footer loads, rolled back in onFailed, and reset by header refreshes and by
 * onResume when the list is empty. mOnHotThread clears the adapter on a header refresh, appends
 * the returned items, and calls refreshView, which picks the footer mode from hasMore and the item
 * count. mModel keeps the latest result and drives both the paging and the error handling.
 */
package net.valvato.one.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.ui.fragment.BaseFragment;
import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.one.Config;
import net.valvato.one.activity.ThreadDetailActivity;
import net.valvato.one.adapter.ThreadItemAdapter;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.api.dz.ThreadHotApi;
import net.valvato.one.model.dz.ThreadHotModel;
import net.ellabex.www.R;

public class ThreadFragment extends BaseFragment {
    private PullToRefreshView mPullToRefresh;
    private LoadActionType mLoadActionType;
    private ListView mListView;
    private ThreadItemAdapter mAdapter;
    private ThreadHotModel mModel;
    private ThreadHotApi mApi;
    private int mCurrentPage = 1;
    /**
     * Page-size threshold: a response with fewer items than this, for example 30, is treated as
     * the last page and the footer is set to mode 3.
     */
    private int mDefaultTpp = 50;

    private AsyncListener<ThreadHotModel> mOnHotThread = new AsyncListener<ThreadHotModel>() {
        @Override
        public void onProgressUpdate(ThreadHotModel progress,
                boolean updateProgress) {

        }

        @Override
        public void onSucceed(ThreadHotModel result, boolean cache) {
            mActivity.dismissLoading();
            if (result != null) {
                mAdapter.notifyDataSetChanged();
                if (mLoadActionType == LoadActionType.FooterLoad) {
                    mPullToRefresh.getMoreFinish(true, "");
                } else if (mLoadActionType == LoadActionType.HeadRefresh) {
                    mPullToRefresh.refreshFinish(true, "");
                    // Old rows are cleared only after a successful header refresh, so a failed
                    // refresh keeps the current list.
                    mAdapter.clear();
                }

                // Kept so onLoadData can decide whether a footer load sends a page, and so
                // onFailed can tell whether anything was ever loaded.
                mModel = result;
                for (int i = 0; i < mModel.getItems().size(); i++) {
                    mAdapter.addThreadItem(mModel.getItems().get(i));
                }
                refreshView();
            }

            // Also reached with a null result, so an empty adapter always ends in the empty state.
            if (mAdapter.getCount() == 0) {
                ThreadFragment.this.showEmpty("无任何数据", R.drawable.icon_loading_empty,
                        R.id.fragment_layout);
            }
        }
        @Override
        public void onFailed(String errorString) {
            mActivity.dismissLoading();
            if (mLoadActionType == LoadActionType.FooterLoad) {
                // Undoes the increment from onLoadData, so a failed request for page 2 sets the
                // counter back to 1 and the next attempt asks for page 2 again.
                mCurrentPage--;
                mPullToRefresh.getMoreFinish(false, "");
            } else if (mLoadActionType == LoadActionType.HeadRefresh) {
                mPullToRefresh.refreshFinish(false, "");
            }
            // The full error screen appears only when no result has arrived yet; otherwise the
            // existing rows stay visible.
            if (mModel == null) {
                ThreadFragment.this.showError(
                        getString(R.string.default_net_error),
                        R.id.fragment_layout);
            }
        }

    };

    private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Config.getInstance().addStat("hotthread.thread");
            Intent intent = new Intent();
            intent.putExtra("tid", mAdapter.getTid(position));
            intent.setClass(getActivity(), ThreadDetailActivity.class);
            startActivity(intent);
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

        @Override
        public void onCancel() {
        }
    };

    private void refreshView() {
        // Footer mode 3 is used when the server reports no more data or the page came back shorter
        // than mDefaultTpp.
        if (!mModel.hasMore() || mDefaultTpp > mModel.getItems().size()) {
            mPullToRefresh.setFooterMode(3);
        } else if (!mPullToRefresh.isMoreShown()) {
            mPullToRefresh.setFooterMode(2);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.fragment_thread, null);

        mLoadActionType = LoadActionType.FirstLoad;
        mListView = (ListView) inflater.inflate(R.layout.fragment_thread_list_view, null);
        mListView.setBackgroundColor(Color.parseColor("#fdfdfd"));
        mListView.setCacheColorHint(0);
        mListView.setOnItemClickListener(mOnItemClick);
        mPullToRefresh = new PullToRefreshView(mActivity);
        mPullToRefresh.setHeaderMode(0);
        mPullToRefresh.setFooterMode(3);
        mPullToRefresh.setBackgroundColor(Color.parseColor("#fdfdfd"));
        view.addView(mPullToRefresh);

        mAdapter = new ThreadItemAdapter(mActivity);
        mPullToRefresh.setOnRefreshListener(mOnRefresh);
        mPullToRefresh.setListView(mListView, mAdapter);
        // Unlike the reminder screen, this fragment starts its first load directly in
        // onCreateView.
        onLoadData();
        return view;
    }

    @Override
    protected void onLoadData() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (mLoadActionType == LoadActionType.HeadRefresh) {
            mCurrentPage = 1;
        } else if (mLoadActionType == LoadActionType.FooterLoad) {
            if (mModel != null) {
                // Pre-increment, so after page 1 the first footer load sends page 2; with no model
                // yet, no page is sent and the server default is used.
                params.put("page", ++mCurrentPage);
            }
        }
        // Created once and reused for every later request.
        if (mApi == null) {
            mApi = ApiFactory.getInstance().getThreadHotApi(false, false);
        }
        mApi.asyncRequest(params, mOnHotThread);
        // The activity-level loading indicator is shown only while the list is empty.
        if (mAdapter.getCount() < 1) {
            mActivity.showLoading("加载中");
        }
    }

    @Override
    protected void onLoadCancelled() {

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter.getCount() == 0) {// 列表重建时从第一页开始
            mCurrentPage = 1;
        }
    }
}
