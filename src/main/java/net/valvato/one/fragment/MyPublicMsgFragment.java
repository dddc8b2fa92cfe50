/*
 * Shows site announcements in a pull-to-refresh list loaded page by page from the public-message
 * API. onCreateView builds the list, adapter and pull view, onActivityCreated issues the first
 * request, and header or footer pulls set mLoadActionType before calling onLoadData. The shared
 * listener uses that type to finish the matching pull gesture and to choose whether the adapter
 * gets a fresh or follow-on page, and it advances page for the next footer load. Rows do nothing
 * when tapped.
 */
package net.valvato.one.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.fragment.BaseFullScreenDialogFragment;
import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.one.adapter.PublicItemAdapter;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.model.dz.PublicMsgListModel;
import net.ellabex.www.R;

/**
 * 站点公告列表Fragment
 */
@SuppressLint("ValidFragment")
public class MyPublicMsgFragment extends BaseFullScreenDialogFragment {
    private ListView myMsgListView = null;
    private PullToRefreshView mPullToRefresh;
    private PublicItemAdapter mAdapter;
    /**
     * Written just before each onLoadData call and read by the listener when that response comes
     * back.
     */
    private LoadActionType mLoadActionType;
    private BaseActivity mActivity;
    /**
     * Sent only with footer loads; after each non-empty success it is set to the response's page
     * plus one.
     */
    private int page = 1;//默认为第一页
    private AsyncListener<PublicMsgListModel> myMsgListener = new AsyncListener<PublicMsgListModel>() {

        @Override
        public void onFailed(String error) {
            // onDestroy sets mAdapter to null, so any response landing after destruction stops
            // here.
            if(mAdapter == null) return;//界面已销毁
            dismissLoading();
            if(mLoadActionType == LoadActionType.FooterLoad){//上拉翻页
                mPullToRefresh.getMoreFinish(false, "");
            }else if(mLoadActionType == LoadActionType.HeadRefresh){//刷新
                mPullToRefresh.refreshFinish(false, "");
            }
            // A first load has no pull gesture to close, so only footer and header states are
            // finished before the error view is shown.
            showError(getString(R.string.default_net_error),R.id.fragment_base_layout);
        }

        @Override
        public void onProgressUpdate(PublicMsgListModel data, boolean isCache) {
        }

        @Override
        public void onSucceed(PublicMsgListModel data, boolean isCache) {
            if(mAdapter == null) return;//界面已销毁
            hideEmpty();
            dismissLoading();
            if(mLoadActionType == LoadActionType.FirstLoad){//首次加载
                DEBUG.i("=== LoadActionType.FirstLoad====");
            }else if(mLoadActionType == LoadActionType.FooterLoad){//上拉翻页
                DEBUG.i("=== LoadActionType.FooterLoad====");
                mPullToRefresh.getMoreFinish(true, "");
            }else if(mLoadActionType == LoadActionType.HeadRefresh){//刷新
                page = 1;//将page重置为初始值
                mPullToRefresh.refreshFinish(true, "");
            }

            // Pages are rounded up: count 21 with perpage 10 gives 21/10 = 2 plus 1 for the
            // remainder, so 3. A perpage of 0 leaves the total at 0, sending page 1 or higher to
            // the empty branch.
            int totalPageNum = 0;
            if(data.getPerpage()>0){//每页条数大于0时计算总页数
                if(data.getCount()%data.getPerpage()>0){
                    totalPageNum = data.getCount()/data.getPerpage()+1;
                }else{
                    totalPageNum = data.getCount()/data.getPerpage();
                }
            }
            if(data != null && mAdapter != null && data.getModelList() != null
                    && data.getModelList().size() > 0 && data.getPage() <= totalPageNum){
                page = data.getPage()+1;//设置新的页数
                // The flag is true only for a footer load, marking the data as a follow-on page
                // rather than a fresh first page.
                mAdapter.setList(data.getModelList(), mLoadActionType == LoadActionType.FirstLoad || mLoadActionType == LoadActionType.HeadRefresh ? false : true);
                
                // On page 2 of 3 the footer stays enabled and page becomes 3; on page 3 of 3 it is
                // disabled.
                if(data.getPage() < totalPageNum){
                    mPullToRefresh.setFooterMode(2);// 允许上拉
                }else{
                    mPullToRefresh.setFooterMode(3);// 禁止上拉
                }
                
                mAdapter.notifyDataSetChanged();
            }else if(mAdapter == null || (mAdapter.getList()==null || mAdapter.getList().size() == 0)){
                // The placeholder is shown only if the adapter still has no rows, so an empty
                // later page leaves earlier announcements on screen.
                showEmpty("\u6682\u65f6\u6ca1\u6709\u6536\u5230\u7ad9\u70b9\u516c\u544a\uff0c\u53bb\u522b\u5904\u901b\u901b\u5427\uff5e", R.drawable.icon_loading_empty, R.id.fragment_base_layout);
            }
        }

    };

    public MyPublicMsgFragment(){
        super();
    }

    public static MyPublicMsgFragment newInstance(BaseActivity activity){
        MyPublicMsgFragment f  = new MyPublicMsgFragment();
        f.mActivity = activity;
        return f;
    }

    void initAdapter() {

        mAdapter = new PublicItemAdapter(mActivity, null, false);
        myMsgListView.setFadingEdgeLength(0);
        myMsgListView.setSelector(android.R.color.transparent);
        myMsgListView.setCacheColorHint(0);
        myMsgListView.setAdapter(mAdapter);

        // Announcement rows have no click action.
        myMsgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onLoadData();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the attached activity even when newInstance supplied one.
        mActivity = (BaseActivity) getActivity();
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_my_msg, null);
        // FirstLoad must be set before onActivityCreated runs onLoadData, since only that mode
        // shows the loading indicator.
        mLoadActionType = LoadActionType.FirstLoad;
        LinearLayout container_listview = (LinearLayout)rootView.findViewById(R.id.listview_container);
        myMsgListView = (ListView) rootView.findViewById(R.id.myMsgListView);
        myMsgListView.setBackgroundResource(R.color.main_background_color);
        // The list must leave its current parent before the pull-to-refresh view can hold it; the
        // wrapper is then added to the same container.
        container_listview.removeView(myMsgListView);

        // Relies on myMsgListView found above, and must come before setListView, which is given
        // the new adapter.
        initAdapter();
        mPullToRefresh = new PullToRefreshView(mActivity);
        mPullToRefresh.setHeaderMode(0);// 允许下拉
        mPullToRefresh.setFooterMode(3);// footer

        mPullToRefresh.setOnRefreshListener(new PullToRefreshListener());
        mPullToRefresh.setListView(myMsgListView, mAdapter);
        container_listview.addView(mPullToRefresh);

        return rootView;
    }
    @Override
    public void onDestroy() {
        // Nulling mAdapter makes late listener callbacks return early.
        mPullToRefresh = null;
        myMsgListView = null;
        mAdapter = null;
        super.onDestroy();
    }
    public class PullToRefreshListener implements PullToRefreshView.OnRefreshListener{
        @Override
        public void onFooterLoading(PullToRefreshView view) {
            //上拉加载
            mLoadActionType = BaseFullScreenDialogFragment.LoadActionType.FooterLoad;
            // Each pull sets the action type before onLoadData so the listener finishes the right
            // gesture.
            onLoadData();
        }
        @Override
        public void onHeaderRefreshing(PullToRefreshView view) {
            //下拉刷新
            mLoadActionType = BaseFullScreenDialogFragment.LoadActionType.HeadRefresh;
            onLoadData();
        }
        @Override
        public void onCancel() {

        }

    }

    @Override
    protected void onLoadCancelled() {

    }

    @Override
    protected void onLoadData() {
        // Pull loads skip the loading indicator and rely on the pull view's state, which the
        // listener finishes.
        if(mLoadActionType == BaseFullScreenDialogFragment.LoadActionType.FirstLoad){
            showLoading(null);
        }
        HashMap<String,Object> params = new HashMap<String, Object>();
        // The page number goes out only for footer loads; other loads send no parameters.
        if(mLoadActionType == BaseFullScreenDialogFragment.LoadActionType.FooterLoad){//上拉
            params.put("page", page);
        }
        ApiFactory.getInstance().getPublicMsgApi(false,false).asyncRequest(params, myMsgListener);
    }
}
