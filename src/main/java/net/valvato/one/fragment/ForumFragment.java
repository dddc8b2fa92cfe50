/*
 * Shows a forum list with the user's favourite forums on top and every forum below, grouped under
 * category headers, and opens a forum's detail screen when a forum row is tapped. onCreateView
 * builds the list and starts loading; onLoadData sends asynchronous requests whose callbacks fill
 * mMyFavItems and mAllItems. refreshView then merges both lists into the adapter. Header rows are
 * ForumItems of type TAG, which clicks ignore.
 */
package net.valvato.one.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.ui.fragment.BaseFragment;
import net.valvato.one.Config;
import net.valvato.one.activity.ForumDetailActivity;
import net.valvato.one.adapter.ForumFragmentAdapter;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.api.dz.ForumAllApi;
import net.valvato.one.api.dz.MyFavForumApi;
import net.valvato.one.item.CatItem;
import net.valvato.one.item.ForumItem;
import net.valvato.one.model.dz.FavForumModel;
import net.valvato.one.model.dz.ForumAllModel;
import net.ellabex.www.R;

public class ForumFragment extends BaseFragment {

    private MyFavForumApi mMyFavForumApi;
    private ForumAllApi mForumAllApi;

    private ListView mListView;
    private ForumFragmentAdapter mAdapter;

    private FavForumModel mFavForumModel;
    private ForumAllModel mForumAllModel;

    /**
     * Rows for the all-forums section: for each category, a TAG header followed by its forums.
     * Rebuilt on each successful all-forums response.
     */
    ArrayList<ForumItem> mAllItems = new ArrayList();
    ArrayList<CatItem> mCatItems = new ArrayList();
    /**
     * Rows for the favourites section: one TAG header, then the favourite forums. Left empty when
     * the user has no favourites.
     */
    ArrayList<ForumItem> mMyFavItems = new ArrayList();

    /**
     * Rebuilds the adapter from scratch as favourites first, then all forums. Either callback can
     * call it, so the order holds whichever response arrives first.
     */
    private void refreshView() {
        mAdapter.getList().clear();
        for (ForumItem item : mMyFavItems) {
            mAdapter.addItem(item);
        }
        for (ForumItem item : mAllItems) {
            mAdapter.addItem(item);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forum, container, false);

        mAdapter = new ForumFragmentAdapter(getActivity());

        mListView = (ListView) view.findViewById(R.id.listview_forum);
        mListView.setCacheColorHint(0);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemClick);

        // Both APIs must exist before onLoadData, which sends requests through them straight away.
        mForumAllApi = ApiFactory.getInstance().getForumAllApi(true, true);
        mMyFavForumApi = ApiFactory.getInstance().getMyFavForumApi(true, true);
        onLoadData();
        return view;
    }

    private AsyncListener<FavForumModel> mOnMyFavForumRequest = new AsyncListener<FavForumModel>() {

        @Override
        public void onProgressUpdate(FavForumModel model, boolean fromCache) {
        }

        @Override
        public void onSucceed(FavForumModel model, boolean fromCache) {
            mActivity.dismissLoading();
            // A null model keeps the previous favourites, but the view is still refreshed.
            if (model != null) {
                mFavForumModel = model;
                mMyFavItems.clear();
                // The header is added only when there is at least one favourite, so an empty
                // favourites list leaves no section at all.
                if (mFavForumModel.getItems().size() > 0) {
                    mMyFavItems.add(new ForumItem(getString(R.string.forum_fragment_fav), ForumItem.TYPE.TAG, "", 0));
                    mMyFavItems.addAll(mFavForumModel.getItems());
                }
            }
            refreshView();
        }

        @Override
        public void onFailed(String errStr) {
            // After a favourites failure, the all-forums list is requested again with empty
            // parameters.
            HashMap param = new HashMap();
            mForumAllApi.asyncRequest(param, mOnAllForum);
        }
    };

    private AsyncListener<ForumAllModel> mOnAllForum = new AsyncListener<ForumAllModel>() {

        @Override
        public void onProgressUpdate(ForumAllModel model, boolean fromCache) {
        }

        @Override
        public void onSucceed(ForumAllModel model, boolean fromCache) {
            mActivity.dismissLoading();
            // A null model leaves the earlier mForumAllModel in use, so the list is rebuilt from
            // the last good data.
            if (model != null) {
                mForumAllModel = model;
            }
            mAllItems.clear();
            mCatItems.clear();

            ArrayList<ForumItem> forumItems = new ArrayList();
            if (mForumAllModel.getItems().size() > 0) {
                forumItems.addAll(mForumAllModel.getItems());
            }
            mCatItems.addAll(mForumAllModel.getCats());
            // Groups forums by category. For example, cats A{1,2} and B{3} with forums whose fid
            // is "1", "3" and "5" give A, 1, B, 3. Forum 5 is in no category and is dropped, and a
            // forum listed in two categories appears under both. Each mFid must parse as an int,
            // or parseInt throws NumberFormatException.
            for (int i = 0; i < mCatItems.size(); i++) {
                mAllItems.add(new ForumItem(mCatItems.get(i).mName, ForumItem.TYPE.TAG, "", 0));
                for (int j = 0; j < forumItems.size(); j++) {
                    if (mCatItems.get(i).mForums.contains(Integer.parseInt(forumItems.get(j).mFid))) {
                        mAllItems.add(forumItems.get(j));
                    }
                }
            }
            refreshView();
        }

        @Override
        public void onFailed(String errStr) {
            mActivity.dismissLoading();
            // The error is shown only when nothing has loaded yet, so a failed refresh keeps the
            // list already on screen.
            if (mForumAllModel == null) {
                showError("网络连接不可用，请稍后重试", R.id.fragment_layout);
            }
        }
    };

    private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The stat is recorded for every tap, header rows included.
            Config.getInstance().addStat("board.board");
            if (mAdapter.getType(position) != ForumItem.TYPE.TAG) {
                Intent intent = new Intent();
                intent.putExtra("fid", mAdapter.getFid(position));
                intent.setClass(getActivity(), ForumDetailActivity.class);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onLoadData() {
        HashMap param = new HashMap();
        HashMap data = new HashMap();
        // A uid below 1 takes the path that skips the favourites request and loads only all
        // forums.
        int uid = Integer.parseInt(Config.getInstance().mUserInfo.mUid);
        if (uid < 1) {
            mForumAllApi.asyncRequest(null, mOnAllForum);
            // The loading indicator appears only while the list is empty, so reloading over shown
            // content does not block the screen.
            if (mAdapter.getCount() < 1) {
                mActivity.showLoading("加载中");
            }
        } else {
            data.put("formhash", Config.getInstance().mUserInfo.mFormHash);
            // Favourites are posted with the form hash, and all forums are requested at the same
            // time. Each callback refreshes the view on its own.
            mMyFavForumApi.asyncRequest(param, data, mOnMyFavForumRequest);
            HashMap param2 = new HashMap();
            mForumAllApi.asyncRequest(param2, mOnAllForum);
            if (mAdapter.getCount() < 1) {
                mActivity.showLoading("加载中");
            }
        }
    }

    @Override
    protected void onLoadCancelled() {
    }
}
