/*
 * Shows the sub-boards of one board, whose fid comes from the launching intent's extras. onCreate
 * sets up the list, then onLoadData sends a request with that fid through the forum detail API. A
 * successful reply is kept in mModel and its sub-board list replaces the adapter rows. Tapping a
 * row opens ForumDetailActivity for that row's fid.
 */
package net.valvato.one.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.one.adapter.ForumItemAdapter;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.api.dz.ForumDetailApi;
import net.valvato.one.item.ForumItem;
import net.valvato.one.model.dz.ForumDetailModel;
import net.valvato.one.widget.NavigationBar;
import net.ellabex.www.R;

public class SubForumActivity extends BaseActivity {

	private ForumDetailApi mApi;

	private String mFid;// 版块id

	/**
	 * Last non-null reply. It stays null until the first success, so onFailed shows the error page
	 * only when nothing has been loaded yet.
	 */
	private ForumDetailModel mModel;

	private ForumItemAdapter mAdapter;

	private ListView mListView;

	private AsyncListener<ForumDetailModel> mOnRequest = new AsyncListener<ForumDetailModel>() {

		@Override
		public void onFailed(String msg) {
			// 尚无已加载数据时才显示错误
			if (mModel == null) {
				showError(getString(R.string.default_net_error), R.id.main_container);
			}
		}

		@Override
		public void onProgressUpdate(ForumDetailModel t, boolean isFromCache) {

		}

		@Override
		public void onSucceed(ForumDetailModel t, boolean isFromCache) {
			dismissLoading();
			if (t != null) {
				mModel = t;
				refreshView();
			} else {
				showEmpty("无任何数据", R.drawable.icon_loading_empty, R.id.main_container);
			}

		}
	};

	/**
	 * Clears the adapter and re-adds every sub-board from mModel, so a repeated load replaces the
	 * rows instead of duplicating them. Only called after mModel has been set to a non-null reply.
	 */
	private void refreshView() {
		// 绘制列表
		mAdapter.getList().clear();
		for (ForumItem item : mModel.getSubs()) {
			mAdapter.addItem(item);
		}
		mAdapter.notifyDataSetChanged();
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub_forum);
		mNavigationBar = (NavigationBar) findViewById(R.id.navigationbar);
		mNavigationBar.setTitle("子版块");
		mNavigationBar.setOnLeftBtnClicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}, 0, "返回");
		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry extras with a fid string, because getExtras is
		// dereferenced directly.
		mFid = bundle.getString("fid");
		mAdapter = new ForumItemAdapter(this);
		mListView = (ListView) findViewById(R.id.listview_subs);
		mListView.setCacheColorHint(0);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mOnItemClick);
		mApi = ApiFactory.getInstance().getForumDetailApi(true, true);
		onLoadData();
	}

	private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent();
			// The fid of the tapped row, read from the adapter by position, tells
			// ForumDetailActivity which board to open.
			intent.putExtra("fid", mAdapter.getFid(position));
			intent.setClass(SubForumActivity.this, ForumDetailActivity.class);
			startActivity(intent);

		}
	};

	@Override
	protected void onLoadCancelled() {
	}

	@Override
	protected void onLoadData() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("submodule", "checkpost");
		params.put("fid", mFid);
		mApi.asyncRequest(params, mOnRequest);
		// The loading indicator is shown only while the list is still empty, so a reload does not
		// cover rows already on screen.
		if (mAdapter.getCount() < 1) {
			showLoading("加载中");
		}
	}

}
