/*
 * Shows one forum's threads in a pull-to-refresh list, paging through the forum detail API and
 * appending each page's threads to a shared adapter. onLoadData shapes each request from
 * mLoadActionType, the success listener fills the adapter and derives the page count, and
 * refreshView sets up the header buttons and footer mode and starts an asynchronous sticky-thread
 * check that lights a red point when the sticky tids differ from the cached set. A popup menu can
 * add the forum to favorites and, for moderators, open an edit mode in which tapped threads are
 * collected and deleted in one moderation request, after which the list reloads from page one.
 */
package net.valvato.one.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.one.Config;
import net.valvato.one.adapter.ThreadItemAdapter;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.api.dz.FavForumApi;
import net.valvato.one.api.dz.ForumDetailApi;
import net.valvato.one.api.dz.ForumToplistApi;
import net.valvato.one.api.dz.TopicAdminApi;
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.model.dz.FavMessageModel;
import net.valvato.one.model.dz.ForumDetailModel;
import net.valvato.one.model.dz.ForumToplistModel;
import net.valvato.one.model.dz.TopicAdminModel;
import net.valvato.one.storage.CacheDBHelper;
import net.valvato.one.widget.CustomToast;
import net.valvato.one.widget.NavigationBar;
import net.valvato.one.widget.TopButton;
import net.valvato.one.widget.TopButtonMatch;
import net.ellabex.www.R;

/**
 * Every request and child screen started here is keyed by the forum id that onCreate reads from
 * the launching Intent under "fid".
 */
public class ForumDetailActivity extends BaseActivity {
    private ThreadItemAdapter mAdapter;
    /**
     * Tids picked in edit mode, in tap order; the delete request numbers them by their index in
     * this list, and endEdit empties it.
     */
    private ArrayList<String> mSelectList;
    /**
     * Model from the latest successful page load; it stays null until the first success, which
     * keeps refreshView, the write button and the error screen on their not-yet-loaded paths.
     */
    private ForumDetailModel mModel;
    private ForumDetailApi mApi;
    private FavForumApi mFavForumApi;
    private ForumToplistApi mToplistApi;
    private ListView mListView;
    private String mFid;
    private Button mDelete_thread_btn;
    /**
     * Records whether a first load, a header pull or a footer pull started the pending request;
     * onLoadData and both result callbacks branch on it, so it must be set before onLoadData runs.
     */
    private LoadActionType mLoadActionType;
    /**
     * Threads per page: sent as tpp and used as the divisor for mTotalPage.
     */
    private int mDefaultTpp = 10;
    /**
     * 1-based page last requested; a footer pull pre-increments it and a failed footer pull rolls
     * it back.
     */
    private int mCurrentPage = 1;
    /**
     * Page count derived from the server's thread total; 0 until the first success.
     */
    private int mTotalPage = 0;
    private Boolean mIsEdit = false;
    private PullToRefreshView mPullToRefresh;
    private RelativeLayout mEditBar;
    private TextView mSelectedNum;
    /**
     * These are looked up only in refreshView after a model loads, so they are null before that;
     * the red-point code checks them for that reason.
     */
    private TopButton mButtonSubForum, mButtonTop;
    private TopButtonMatch mButtonTopMatch;
    /**
     * Popup currently showing the menu; created in showPopupWindow and set back to null after an
     * item is picked.
     */
    private PopupWindow popupWindow;

    /**
     * Each pull records its kind before loading, because onLoadData and mOnRequest use it to
     * decide whether to reset, page forward, or finish the header or footer.
     */
    private PullToRefreshView.OnRefreshListener mOnRefresh = new PullToRefreshView.OnRefreshListener() {
        @Override
        public void onHeaderRefreshing(final PullToRefreshView view) {
            mLoadActionType = LoadActionType.HeadRefresh;
            onLoadData();
        }

        @Override
        public void onFooterLoading(final PullToRefreshView view) {
            mLoadActionType = LoadActionType.FooterLoad;
            onLoadData();
        }

        @Override
        public void onCancel() {
            onLoadCancelled();
        }
    };

    /**
     * Compares the forum's sticky tids with the list stored in CacheDBHelper and turns the red
     * point on or off on whichever sticky button exists.
     */
    private AsyncListener<ForumToplistModel> mOnTopRequest = new AsyncListener<ForumToplistModel>() {
        @Override
        public void onSucceed(ForumToplistModel model, boolean isFromCache) {
            if (model != null) {
                ArrayList<Integer> newTids = model.getTids();
                // Sorted so the order-sensitive ArrayList.equals below compares contents rather
                // than reply order; for example [7, 3] becomes [3, 7].
                Collections.sort(newTids);
                ArrayList<Integer> oldTids = CacheDBHelper.getInstance().getTopTid(mFid);
                if (oldTids != null) {
                    if ((oldTids.equals(newTids))) {
                        if (mButtonTop != null) {
                            mButtonTop.setRedPointDisable();
                        }
                        if (mButtonTopMatch != null) {
                            mButtonTopMatch.setRedPointDisable();
                        }
                    } else {
                        if (mButtonTop != null) {
                            mButtonTop.setRedPointEnable();
                        }
                        if (mButtonTopMatch != null) {
                            mButtonTopMatch.setRedPointEnable();
                        }
                    }
                } else {//if there are no local cache
                    // With no stored list, any sticky set counts as new, so the red point is lit.
                    if (mButtonTop != null) {
                        mButtonTop.setRedPointEnable();
                    }
                    if (mButtonTopMatch != null) {
                        mButtonTopMatch.setRedPointEnable();
                    }
                }
            }
        }

        @Override
        public void onProgressUpdate(ForumToplistModel progress, boolean isFromCache) {

        }

        @Override
        public void onFailed(String errorMessage) {

        }
    };

    private AsyncListener<ForumDetailModel> mOnRequest = new AsyncListener<ForumDetailModel>() {
        @Override
        public void onSucceed(ForumDetailModel model, boolean isFromCache) {
            // Loading, empty and error overlays are all cleared before the list is filled again.
            dismissLoading();
            hideEmpty();
            hideError();

            // Only the pull that started the request is finished; a first load has no pull
            // animation to stop.
            if (mLoadActionType == LoadActionType.FooterLoad) {
                mPullToRefresh.getMoreFinish(true, "");
            } else if (mLoadActionType == LoadActionType.HeadRefresh) {
                mPullToRefresh.refreshFinish(true, "");
            }

            if (model != null) {
                mModel = model;
                mNavigationBar.setTitle(mModel.mForumName);
                // Items are appended, not replaced: a header refresh already cleared the adapter
                // in onLoadData, so a footer load adds the next page after the rows already shown.
                for (int i = 0; i < mModel.getItems().size(); i++) {
                    mAdapter.addThreadItem(mModel.getItems().get(i));
                }
                // Rounds up so a partial last page counts: 23 threads at 10 per page gives
                // ceil(2.3) = 3 pages.
                mTotalPage = (int)Math.ceil(model.mThreads / (double) mDefaultTpp);
                DEBUG.i("oooo mTotalPage is " + mTotalPage + " mCurrentPage is " + mCurrentPage);
            }
            refreshView();
        }

        @Override
        public void onProgressUpdate(ForumDetailModel progress, boolean isFromCache) {

        }

        @Override
        public void onFailed(String errorMessage) {
            dismissLoading();
            // A failed footer pull undoes the pre-increment so the next pull asks for the same
            // page again; the full error screen appears only when nothing has ever loaded, so
            // earlier pages stay visible.
            if (mLoadActionType == LoadActionType.FooterLoad) {
                mCurrentPage--;
                mPullToRefresh.getMoreFinish(false, "");
            } else if (mLoadActionType == LoadActionType.HeadRefresh) {
                mPullToRefresh.refreshFinish(false, "");
            }
            if (mModel == null) {
                showError(getString(R.string.default_net_error), R.id.main_container);
            }
        }
    };

    private OnItemClickListener mOnItemClick = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Config.getInstance().addStat("board.thread");
            Intent intent = new Intent();
            // The position is shifted by one because the button layout added with addHeaderView
            // occupies list position 0.
            intent.putExtra("tid", mAdapter.getTid(position-1));
            intent.setClass(ForumDetailActivity.this, ThreadDetailActivity.class);
            startActivity(intent);
        }
    };

    private OnItemClickListener mOnEditItemClick = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tap toggles the tid in or out of the selection, with the same header offset;
            // refreshView then updates the count and the adapter's marks.
            String tid = mAdapter.getTid(position-1);
            if (mSelectList.contains(tid)) {
                mSelectList.remove(tid);
            } else {
                mSelectList.add(tid);
            }
            refreshView();
        }
    };

    /**
     * Both outcomes leave edit mode through endEdit, which also reloads the list so deleted
     * threads disappear.
     */
    private AsyncListener<TopicAdminModel> mOnTopicAdminRequest = new AsyncListener<TopicAdminModel>() {
        @Override
        public void onSucceed(TopicAdminModel model, boolean isFromCache) {
            CustomToast.getInstance(ForumDetailActivity.this).show(model.getMessagestr(), CustomToast.TOAST_ICON_SUCCESS, 3);
            endEdit();
        }

        @Override
        public void onProgressUpdate(TopicAdminModel progress, boolean isFromCache) {

        }

        @Override
        public void onFailed(String errorMessage) {
            endEdit();
        }
    };

    private AsyncListener<FavMessageModel> mOnFavForumRequest = new AsyncListener<FavMessageModel>() {
        @Override
        public void onSucceed(FavMessageModel model, boolean isFromCache) {
            // The status flag picks between a fixed success text with the success icon and the
            // server's own text with the error icon.
            CustomToast.getInstance(ForumDetailActivity.this).show(model.getStatus() ? "版块收藏成功" : model.getStr(), model.getStatus() ? CustomToast.TOAST_ICON_SUCCESS : CustomToast.TOAST_ICON_ERROR, 3);
        }

        @Override
        public void onProgressUpdate(FavMessageModel progress, boolean isFromCache) {

        }

        @Override
        public void onFailed(String errorMessage) {

        }
    };

    private OnClickListener mOnSubClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Config.getInstance().addStat("board.subboard");
            Intent intent = new Intent();
            intent.putExtra("fid", mFid);
            intent.setClass(ForumDetailActivity.this, SubForumActivity.class);
            startActivity(intent);
        }
    };

    private OnClickListener mOnTopClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            //when user click the topbutton , hide the red-point firstly
            if (mButtonTop != null) {
                mButtonTop.setRedPointDisable();
            }
            if (mButtonTopMatch != null) {
                mButtonTopMatch.setRedPointDisable();
            }
            Config.getInstance().addStat("board.sticky");
            Intent intent = new Intent();
            intent.putExtra("fid", mFid);
            intent.setClass(ForumDetailActivity.this, ForumToplistActivity.class);
            startActivity(intent);
        }
    };

    private OnClickListener onNaviWriteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Config.getInstance().addStat("board.op_enter_post");
            // Posting needs the upload hash from the loaded model, so the button does nothing
            // before the first successful load.
            if (mModel != null) {
                // A uid below 1 counts as not logged in; a callback is stored in the static
                // LoginActivity.onlogin so that a successful login continues straight to the post
                // screen.
                if (ValvatoApp.getLoginUser().getUid() < 1) {
                    LoginActivity.onlogin = new LoginActivity.OnLogin() {
                        @Override
                        public void loginSuceess() {
                            startPostThreadActivity();
                        }
                        @Override
                        public void loginError() {
                        }
                    };
                    Intent intent = new Intent();
                    intent.setClass(ForumDetailActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    startPostThreadActivity();
                }
            }
        }
    };

    private OnClickListener onNaviMoreClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mNavigationBar.getTop();
            ArrayList<String> items = new ArrayList<>();
            items.add(getString(R.string.forum_fragment_fav));
            // The second entry is added only for moderators, so position 1 in
            // onPopupItemClickListener can only be reached by them.
            if (Config.getInstance().mUserInfo.mIsModerator == true) {
                items.add("删除");
            }
            showPopupWindow(items, onPopupItemClickListener);
        }
    };

    private OnItemClickListener onPopupItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Positions follow the order built in onNaviMoreClickListener: 0 favorites the forum
            // and 1 enters delete mode.
            switch (position) {
                case 0:// 收藏版块
                    Config.getInstance().addStat("board.op_fav_board");
                    addFavForum();
                    break;
                case 1:// 打开批量删帖
                    startEdit();
                    break;
                default:
                    break;
            }
            // The popup is dismissed and dropped after any pick; showPopupWindow builds a fresh
            // one next time.
            popupWindow.dismiss();
            popupWindow = null;
        }
    };
    private OnClickListener onDeleteThreadClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing is sent while the selection is empty.
            if (mSelectList.size() > 0) {
                showLoading("加载中...");
                TopicAdminApi api = ApiFactory.getInstance().getTopicAdminApi(false,false); //get Topicadmin API
                HashMap<String, Object> params = new HashMap<String, Object>();
                HashMap<String, Object> postData = new HashMap<String, Object>();
                // Action parameters go in the query map and form fields in postData; formhash
                // comes from the logged-in user's info.
                params.put("action", "moderate");
                params.put("modsubmit", "yes");
                postData.put("fid", mFid);
                postData.put("operations[]", "delete");
                postData.put("formhash", Config.getInstance().mUserInfo.mFormHash);
                // Each selected tid gets its own indexed field: with tids "5" and "9" selected,
                // postData holds moderate[0]=5 and moderate[1]=9.
                for (int i = 0; i < mSelectList.size(); i++) {
                    postData.put("moderate[" + i + "]", mSelectList.get(i));
                }
                api.asyncRequest(params, postData, mOnTopicAdminRequest);
            }
        }
    };

    /**
     * Sends the forum id as the query id and the user's formhash as post data; mOnFavForumRequest
     * reports the result as a toast.
     */
    private void addFavForum() {
        mFavForumApi = ApiFactory.getInstance().getFavForumApi(false, false);
        HashMap<String, Object> params = new HashMap<String, Object>();
        HashMap<String, Object> postData = new HashMap<String, Object>();
        postData.put("formhash", Config.getInstance().mUserInfo.mFormHash);
        params.put("id", mFid);
        mFavForumApi.asyncRequest(params, postData, mOnFavForumRequest);
    }

    /**
     * Request code 1 ties this launch to the check in onActivityResult.
     */
    private void startPostThreadActivity() {
        Intent intent = new Intent();
        intent.putExtra("fid", mFid);
        intent.putExtra("upload_hash", mModel.mUploadhash);
        intent.setClass(ForumDetailActivity.this, PostThreadActivity.class);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code of 1 from the post screen triggers a header refresh, so the reloaded
        // first page can include the new thread.
        if (requestCode == 1 && resultCode == 1) {
            mOnRefresh.onHeaderRefreshing(mPullToRefresh);
        }
    }

    /**
     * Reuses a single toplist API instance across calls; its result goes to mOnTopRequest.
     */
    private void refreshTopThread() {
        if (mToplistApi == null) {
            mToplistApi = ApiFactory.getInstance().getForumToplistApi(false, false);
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.clear();
        params.put("fid", mFid);
        mToplistApi.asyncRequest(params, mOnTopRequest);
    }

    /**
     * Swaps the list's item listener so taps select tids instead of opening threads, and shows the
     * bar holding the delete button and the selection count.
     */
    private void startEdit() {
        mIsEdit = true;
        mAdapter.startEdit();
        mEditBar.setVisibility(View.VISIBLE);
        mListView.setOnItemClickListener(mOnEditItemClick);
        mDelete_thread_btn.setOnClickListener(onDeleteThreadClickListener);
        refreshView();
    }

    /**
     * Undoes each change startEdit made and drops the selection; it runs after the delete request
     * whatever its outcome.
     */
    private void endEdit() {
        dismissLoading();       // dismiss Progress Bar
        mAdapter.endEdit();
        mEditBar.setVisibility(View.GONE);
        mListView.setOnItemClickListener(mOnItemClick);
        mSelectList.clear();    // clear the selected threads' tids
        mIsEdit = false;
        mLoadActionType = LoadActionType.HeadRefresh;
        onLoadData();   // reload from the first page
    }

    /**
     * Syncs the selection count in edit mode, then, once a model exists, sets up the sticky and
     * sub-forum buttons, starts a sticky check, picks the footer mode and shows the empty view
     * when there is nothing to list.
     */
    private void refreshView() {
        if (mIsEdit == true) {
            mAdapter.setSelectList(mSelectList);
            mSelectedNum.setText(String.valueOf(mSelectList.size()));
        }
        if (mModel == null) { // the forum has not loaded yet
            return;
        }

        // if there are subforum
        if (!mModel.getSubs().isEmpty()) {
            // With sub forums, the sub-forum and sticky buttons share the row; otherwise the
            // separate button_top_match view is shown alone.
            mButtonSubForum = (TopButton) findViewById(R.id.button_sub);
            mButtonSubForum.setText("子版块");
            mButtonSubForum.setImage(R.drawable.icon_zibankuai);
            mButtonTop = (TopButton) findViewById(R.id.button_top);
            mButtonTop.setText("置顶帖");
            mButtonTop.setImage(R.drawable.icon_up);

            mButtonSubForum.setVisibility(View.VISIBLE);
            mButtonSubForum.setOnClickListener(mOnSubClick);
            mButtonTop.setVisibility(View.VISIBLE);
            mButtonTop.setOnClickListener(mOnTopClick);
        } else {
            // if there are no subforum
            mButtonTopMatch = (TopButtonMatch) findViewById(R.id.button_top_match);
            mButtonTopMatch.setText("置顶帖");
            mButtonTopMatch.setImage(R.drawable.icon_up);
            mButtonTopMatch.setVisibility(View.VISIBLE);
            mButtonTopMatch.setOnClickListener(mOnTopClick);
        }

        // This runs on every refreshView call once a model is loaded, including each edit-mode
        // tap, so the red point is checked again each time.
        refreshTopThread();
        // More pages exist while the current page is below the total: on page 1 of 3 the footer
        // offers more, and on page 3 of 3 it shows no more.
        if (mCurrentPage < mTotalPage) {
            if (!mPullToRefresh.isMoreShown()) {
                mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_HAVE_MORE);
            }
        } else {
            mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
            // The empty view appears only when the last page is reached with no rows; for example,
            // a thread total of 0 gives mTotalPage 0, so page 1 lands here with an empty adapter.
            if (mAdapter.getCount() == 0) {
                dismissLoading();
                showEmpty("无任何数据", R.drawable.icon_loading_empty, R.id.main_container);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);
        // The first request shows the full-screen loading view rather than a pull animation.
        mLoadActionType = LoadActionType.FirstLoad;
        mNavigationBar = (NavigationBar) findViewById(R.id.navigationbar);
        mNavigationBar.setOnLeftBtnClicked(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        }, 0, getString(R.string.navigation_bar_left_back));

        mNavigationBar.SetOnWriteButtonClicked(onNaviWriteClickListener);
        mNavigationBar.SetOnMoreButtonClicked(onNaviMoreClickListener);
        mEditBar = (RelativeLayout) findViewById(R.id.thread_edit_bar);
        mDelete_thread_btn = (Button) findViewById(R.id.delete_thread_btn);
        mSelectedNum = (TextView) findViewById(R.id.selected_number);
        // The pull view is built in code and placed inside main_container, the same container the
        // error and empty views use.
        mPullToRefresh = new PullToRefreshView(this);
        mPullToRefresh.setHeaderMode(PullToRefreshView.HEADER_MODE_NEED_REFRESH);
        mPullToRefresh.setFooterMode(PullToRefreshView.FOOTER_MODE_NO_MORE);
        mPullToRefresh.setBackgroundColor(Color.parseColor("#fdfdfd"));
        ViewGroup container = (ViewGroup) findViewById(R.id.main_container);
        container.addView(mPullToRefresh);
        mAdapter = new ThreadItemAdapter(this);
        mListView = new ListView(this);
        mListView.setBackgroundColor(Color.parseColor("#fdfdfd"));
        mListView.setDivider(null);
        LayoutInflater inflater = getLayoutInflater();
        View buttonLayout = inflater.inflate(R.layout.forum_button, null);
        // This header takes list position 0, which is why the click listeners look up position-1.
        mListView.addHeaderView(buttonLayout); // add buttonLayout to listView

        mPullToRefresh.setOnRefreshListener(mOnRefresh);
        mPullToRefresh.setListView(mListView, mAdapter);
        mListView.setOnItemClickListener(mOnItemClick);
        Bundle bundle = getIntent().getExtras();
        // The forum id must be in the extras; every later request and child screen uses it.
        mFid = bundle.getString("fid");
        mSelectList = new ArrayList<String>();
        onLoadData();
    }

    @Override
    protected void onLoadData() {
        // First load and header refresh send no page parameter; a header refresh also resets the
        // counter to 1 and clears the adapter so the reply replaces the list.
        HashMap<String, Object> params = new HashMap<>();
        if (mLoadActionType == LoadActionType.FirstLoad) {
            showLoading("加载中...");
        } else if (mLoadActionType == LoadActionType.HeadRefresh) {
            mCurrentPage = 1;
            mAdapter.clear();
        } else if (mLoadActionType == LoadActionType.FooterLoad) {
            // Pre-increment: from page 2 this requests page 3, and mOnRequest.onFailed undoes it
            // if the request fails.
            params.put("page", ++mCurrentPage);
        }

        if (mApi == null) {
            mApi = ApiFactory.getInstance().getForumDetailApi(false, false);
        }
        params.put("submodule", "checkpost");
        params.put("fid", mFid);
        params.put("tpp", mDefaultTpp);
        mApi.asyncRequest(params, mOnRequest);
    }

    @Override
    protected void onLoadCancelled() {
        // Cancelling a pull only hides the loading view; mLoadActionType and mCurrentPage keep
        // their values.
        dismissLoading();
    }

    /**
     * Builds a new dropdown list of the given labels, anchored below the more button; the caller's
     * listener receives the tapped position.
     */
    public void showPopupWindow(ArrayList<String> items, OnItemClickListener onItemClickListener) {
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.popup_dialog, null);
        ListView listView = (ListView) linearLayout.findViewById(R.id.lv_dialog);
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.popup_text, R.id.tv_text, items));

        popupWindow = new PopupWindow(this);
        popupWindow.setContentView(linearLayout);
        // PopupWindow needs a background drawable for outside touches to dismiss it, so together
        // with setOutsideTouchable and setFocusable a tap elsewhere closes the menu.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAsDropDown(findViewById(R.id.more_btn));
        listView.setOnItemClickListener(onItemClickListener);
    }
}
