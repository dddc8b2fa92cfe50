/*
 * Shows a paged list of sync items and opens a thread's detail screen when one is tapped. Loading
 * happens only when the logged-in user's getAcross() is true. mLoadActionType records what started
 * a request (first load, pull-down refresh or footer load), and the shared callback uses it to
 * finish the matching pull-to-refresh animation and to pick the setList flag. After the first
 * non-empty reply, a TimeLooper repeatedly fetches page 1. If that page holds a tid not yet in the
 * list, the list is replaced by that page.
 */
package net.valvato.one.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.timelooper.TimeLoopListener;
import net.valvato.framework.timelooper.TimeLooper;
import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.one.Config;
import net.valvato.one.adapter.SyncItemAdapter;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.model.dz.SyncListModel;
import net.valvato.one.widget.NavigationBar;
import net.ellabex.www.R;

public class SyncActivity extends BaseActivity {
    private ListView mySyncListView = null;
    private SyncItemAdapter mAdapter;// 用来绑定数据
    private NavigationBar mNavigationBar;
    private PullToRefreshView mPullToRefresh; // 上下拉刷新
    /**
     * Must be set before each onLoadData call, because the callback reads it only when the reply
     * arrives.
     */
    private LoadActionType mLoadActionType;
    private SyncTimeLoopListener mListener;
    /**
     * Next page a footer load will request. For example, the first load sends no page and bumps it
     * to 2, so the first footer load asks for 2 and then leaves 3.
     */
    private int page = 1;

    private AsyncListener<SyncListModel> mOnSyncListRequest = new AsyncListener<SyncListModel>() {
        @Override
        public void onFailed(String msg) {
            dismissLoading();
            if (mLoadActionType == LoadActionType.FooterLoad) {
                mPullToRefresh.getMoreFinish(false, "");
            } else if (mLoadActionType == LoadActionType.HeadRefresh) {
                mPullToRefresh.refreshFinish(false, "");
            }
            showError(getString(R.string.default_net_error), R.id.fragment_base_layout);
        }

        @Override
        public void onSucceed(SyncListModel model, boolean isFromCache) {
            hideEmpty();
            dismissLoading();
            if (mLoadActionType == LoadActionType.FirstLoad) {
                DEBUG.i("=== LoadActionType.FirstLoad====");
            } else if (mLoadActionType == LoadActionType.FooterLoad) {
                DEBUG.i("=== LoadActionType.FooterLoad====");
                mPullToRefresh.getMoreFinish(true, "");
            } else if (mLoadActionType == LoadActionType.HeadRefresh) {
                // A refresh fetches the first page again, so page returns to 1 and the increment
                // below makes it 2.
                page = 1;
                mPullToRefresh.refreshFinish(true, "");
            }
            if (model != null && model.getSyncModelList() != null && model.getSyncModelList().size() > 0) {
                ++page;
                // The flag is true only for footer loads. First load and header refresh pass
                // false, the same value the timer uses when it swaps in page 1.
                mAdapter.setList(model.getSyncModelList(),
                        !(mLoadActionType == LoadActionType.FirstLoad || mLoadActionType == LoadActionType.HeadRefresh));

                mAdapter.notifyDataSetChanged();
                mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_HAVE_MORE);

                // mListener also works as a started flag, so the poller starts once, after the
                // first non-empty reply, and not on every load.
                if (mListener == null) {
                    startTimeLooper();
                }
            } else {
                mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
                // The empty view appears only when no rows exist. An empty footer page just
                // switches the footer to no-more and keeps the existing rows.
                if (mAdapter == null || mAdapter.getList() == null || mAdapter.getList().size() == 0) {
                    showEmpty("暂无数据!", R.drawable.icon_loading_empty, R.id.fragment_base_layout);
                }
            }

        }

        @Override
        public void onProgressUpdate(SyncListModel t, boolean isFromCache) {

        }
    };

    void initAdapter() {
        mAdapter = new SyncItemAdapter(SyncActivity.this, null, false);
        // 顶部阴影去掉
        mySyncListView.setFadingEdgeLength(0);
        mySyncListView.setSelector(android.R.color.transparent);// 设置点击时的颜色为全透明
        mySyncListView.setCacheColorHint(0);// 背景色颜色
        mySyncListView.setAdapter(mAdapter);

        mySyncListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent();
                SyncListModel.SyncModel syncItem = (SyncListModel.SyncModel) mAdapter.getItem(position);
                intent.putExtra("tid", syncItem.getTid());
                intent.setClass(SyncActivity.this, ThreadDetailActivity.class);
                startActivity(intent);
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);
        mLoadActionType = LoadActionType.FirstLoad;

        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.listview_container);
        mySyncListView = (ListView) findViewById(R.id.mySyncListView);
        mySyncListView.setBackgroundResource(R.color.main_background_color);
        // The list view is detached so it can be handed to the PullToRefreshView, which is then
        // added to the same container in its place.
        parentLayout.removeView(mySyncListView);
        initAdapter();

        mPullToRefresh = new PullToRefreshView(this);
        mPullToRefresh.setHeaderMode(PullToRefreshView.HEADER_MODE_NEED_REFRESH);
        mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
        mPullToRefresh.setOnRefreshListener(new PullToRefreshListener());
        mPullToRefresh.setListView(mySyncListView, mAdapter);
        parentLayout.addView(mPullToRefresh);

        mNavigationBar = (NavigationBar) findViewById(R.id.navigationbar);
        mNavigationBar.setTitle("跨屏穿越");
        mNavigationBar.setOnLeftBtnClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, 0, "返回");
        onLoadData();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The looper is driven through static calls, so the listener is cleared here when the
        // activity is destroyed.
        TimeLooper.initLooper(null);// 停止定时刷新
    }

    /**
     * Called once from onSucceed. After that, the poll callback calls startLoop(5) again after
     * every reply, success or failure.
     */
    public void startTimeLooper() {
        mListener = new SyncTimeLoopListener();
        TimeLooper.initLooper(mListener);
        TimeLooper.startLoop(5);// 开始定时刷新
    }

    private AsyncListener<SyncListModel> myTimerSyncListListener = new AsyncListener<SyncListModel>() {

        @Override
        public void onFailed(String msg) {
            TimeLooper.startLoop(5);// 重新开始定时刷新
        }

        @Override
        public void onSucceed(SyncListModel model, boolean isFromCache) {
            TimeLooper.startLoop(5);// 重新开始定时刷新
            // Both the polled page and the current list must be non-empty. Otherwise the polled
            // reply is ignored.
            if (model != null && model.getSyncModelList() != null && model.getSyncModelList().size() > 0
                    && mAdapter.getList() != null && mAdapter.getList().size() > 0) {
                // Scans the polled items for a tid not found anywhere in the current list. The
                // first such item makes the whole list become the polled page and ends the scan.
                for (SyncListModel.SyncModel modelItem : model.getSyncModelList()) {
                    boolean isExist = false;
                    for (SyncListModel.SyncModel adapterItem : mAdapter.getList()) {
                        if (adapterItem.getTid().equals(modelItem.getTid())) {
                            isExist = true;
                        }
                    }
                    // 判断是否有新的数据更新,有则刷新列表
                    if (!isExist) {
                        page = 2;// 列表换成了第一页，下次加载第二页
                        mAdapter.setList(model.getSyncModelList(), false);
                        mAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }

        }

        @Override
        public void onProgressUpdate(SyncListModel t, boolean isFromCache) {

        }
    };

    private class SyncTimeLoopListener implements TimeLoopListener {

        @Override
        public void onAlarm() {
            dismissLoading();

            HashMap<String, Object> params = new HashMap<String, Object>();
            // Polling always asks for page 1 with 10 items, however far the user has paged.
            params.put("page", 1);
            params.put("perpage", "10");
            // mFormHash must be non-null because equals is called on it. It is sent only when it
            // is not empty.
            if (!Config.getInstance().mUserInfo.mFormHash.equals("")) {
                params.put("formhash", Config.getInstance().mUserInfo.mFormHash);
            }
            ApiFactory.getInstance().getSyncListApi(false, false).asyncRequest(params, myTimerSyncListListener);
        }
    }

    @Override
    protected void onLoadCancelled() {

    }

    @Override
    protected void onLoadData() {

        // When getAcross() is false, nothing is requested, no loading view is shown and neither
        // callback runs.
        if (ValvatoApp.getLoginUser().getAcross()) {
            if (mLoadActionType == LoadActionType.FirstLoad) {
                showLoading(null);
            }
            HashMap<String, Object> params = new HashMap<String, Object>();
            // Only footer loads send page. First load and header refresh omit it.
            if (mLoadActionType == LoadActionType.FooterLoad) {
                params.put("page", page);
            }
            if (!Config.getInstance().mUserInfo.mFormHash.equals("")) {
                params.put("formhash", Config.getInstance().mUserInfo.mFormHash);
            }
            params.put("perpage", "10");
            ApiFactory.getInstance().getSyncListApi(false, false).asyncRequest(params, mOnSyncListRequest);
        }
    }

    public class PullToRefreshListener implements PullToRefreshView.OnRefreshListener {

        @Override
        public void onHeaderRefreshing(PullToRefreshView view) {
            // The type is set before onLoadData so the reply finishes the header animation and the
            // list is replaced rather than appended to.
            mLoadActionType = LoadActionType.HeadRefresh;
            onLoadData();
        }

        @Override
        public void onFooterLoading(PullToRefreshView view) {
            // Marks the request as a footer load, so the reply appends the next page and finishes
            // the footer animation.
            mLoadActionType = LoadActionType.FooterLoad;
            onLoadData();
        }

        @Override
        public void onCancel() {

        }
    }
}
