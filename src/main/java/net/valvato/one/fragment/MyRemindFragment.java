/*
 * Shows the user's reminders as a paged list in a full-screen dialog, loaded from the remind API
 * into a RemindItemAdapter that sits inside a PullToRefreshView. Each load sets mLoadActionType
 * first and then calls onLoadData. The async listener reads mLoadActionType when the result
 * arrives to pick which pull-to-refresh finish call runs and how rows are handed to the adapter.
 * The page field is advanced from the page number the server returns and is sent only with footer
 * loads. A receiver registered in onCreateView triggers header refreshes through refreshRemindUI
 * and is unregistered in onDestroy.
 */
package net.valvato.one.fragment;

import android.content.Intent;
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
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.fragment.BaseFullScreenDialogFragment;
import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.one.Config;
import net.valvato.one.activity.ThreadDetailActivity;
import net.valvato.one.adapter.RemindItemAdapter;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.model.dz.MyRemindListModel;
import net.valvato.one.receiver.MyRemindReceiver;
import net.ellabex.www.R;

public class MyRemindFragment extends BaseFullScreenDialogFragment implements
		MyRemindReceiver.RefreshUI {
	private BaseActivity mActivity;
	private ListView myListView = null;
	private LoadActionType mLoadActionType;
	private PullToRefreshView mPullToRefresh;
	private RemindItemAdapter mAdapter;
	/**
	 * Next page to request on a footer load; it is set from the returned page number, not counted
	 * locally.
	 */
	private int page = 1;
	private MyRemindReceiver receiver;
	private AsyncListener<MyRemindListModel> myRemindListener = new AsyncListener<MyRemindListModel>() {
		@Override
		public void onProgressUpdate(MyRemindListModel progress,
				boolean updateProgress) {

		}

		@Override
		public void onSucceed(final MyRemindListModel result, boolean cache) {
			hideEmpty();
			dismissLoading();
			if (mLoadActionType == LoadActionType.FirstLoad) {
				DEBUG.i("=== LoadActionType.FirstLoad====");
			} else if (mLoadActionType == LoadActionType.FooterLoad) {
				DEBUG.i("=== LoadActionType.FooterLoad====");
				mPullToRefresh.getMoreFinish(true, "");
			} else if (mLoadActionType == LoadActionType.HeadRefresh) {
				// Reset here so a refresh that returns no usable rows does not leave a stale page
				// number for the next footer load.
				page = 1;
				mPullToRefresh.refreshFinish(true, "");
			}

			int totalpage;
			// Ceiling division of count by perpage, for example count 45 and perpage 20 give 45 /
			// 20 + 1 = 3, and count 40 gives 2; a null result or non-positive perpage gives 0, so
			// the check below rejects the result.
			if (result != null && result.getPerpage() > 0) {
				if (result.getCount() % result.getPerpage() > 0) {
					totalpage = result.getCount() / result.getPerpage() + 1;
				} else {
					totalpage = result.getCount() / result.getPerpage();
				}
			} else {
				totalpage = 0;
			}

			// Rows are used only when the list is non-empty and the returned page does not exceed
			// the computed total.
			if (result != null
					&& mAdapter != null
					&& result.getRemindModelList() != null
					&& result.getRemindModelList().size() > 0
					&& result.getPage() <= totalpage) {
				page = result.getPage() + 1;
				// The flag is false for first loads and header refreshes and true for footer
				// loads.
				mAdapter.setList(
						result.getRemindModelList(),
						mLoadActionType == LoadActionType.FirstLoad
								|| mLoadActionType == LoadActionType.HeadRefresh ? false
								: true);
				// On page 2 of 3 the footer is set to mode 2; on the last page it is set to mode
				// 3.
				if (result.getPage() < totalpage) {
					mPullToRefresh.setFooterMode(2);
				} else {
					mPullToRefresh.setFooterMode(3);
				}
				mAdapter.notifyDataSetChanged();
			} else if (mAdapter == null || mAdapter.getList() == null
					|| mAdapter.getList().size() == 0) {
				// Shown only when the adapter holds no rows, so an empty footer page keeps the
				// rows already listed.
				showEmpty("暂无结果", R.drawable.icon_loading_empty,
						R.id.fragment_base_layout);
			}
		}

		@Override
		public void onFailed(String errorString) {
			dismissLoading();
			showError(getString(R.string.default_net_error),
					R.id.fragment_base_layout);
		}
	};

	@Override
	protected void onLoadCancelled() {

	}

	/**
	 * The stored activity is replaced by getActivity() in onCreateView.
	 */
	public static MyRemindFragment newInstance(BaseActivity activity) {
		MyRemindFragment fragemnt = new MyRemindFragment();
		fragemnt.mActivity = activity;
		return fragemnt;
	}

	/**
	 * Each callback sets the action type before loading, because onSucceed reads it to finish the
	 * right pull-to-refresh gesture.
	 */
	public class PullToRefreshListener implements
			PullToRefreshView.OnRefreshListener {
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
	}

	/**
	 * Needs myListView to be set already; the adapter starts with a null list that the first
	 * successful load fills.
	 */
	void initAdapter() {
		mAdapter = new RemindItemAdapter(mActivity, null, false);
		myListView.setFadingEdgeLength(0);
		myListView.setSelector(android.R.color.transparent);
		myListView.setCacheColorHint(0);
		myListView.setAdapter(mAdapter);
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Config.getInstance().addStat("my.msg.thread");
				Intent intent = new Intent();
				MyRemindListModel.MyRemindModel item = mAdapter
						.getList().get(pos);
				String tid = "";
				// from_id is used as the thread id when tid is null or empty.
				if (Tools.stringIsNullOrEmpty(item.getTid())) {
					tid = item.getFrom_id();
				} else {
					tid = item.getTid();
				}
				if (tid.equals("0")) {// tid为空，不跳转
					return;
				}
				intent.putExtra("tid", tid);
				intent.setClass(getActivity(), ThreadDetailActivity.class);
				startActivity(intent);
			}
		});

	}

	@Override
	protected void onLoadData() {
		// The loading indicator is shown only for the first load; refreshes and footer loads use
		// the pull-to-refresh indicators.
		if (mLoadActionType == LoadActionType.FirstLoad) {
			showLoading(null);
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		// First loads and header refreshes send no page, so the server's default page is
		// requested.
		if (mLoadActionType == LoadActionType.FooterLoad) {
			params.put("page", page);
		}
		ApiFactory.getInstance().getMyRemindApi(false, false)
				.asyncRequest(params, myRemindListener);
	}

	@Override
	public void refreshRemindUI() {
		// Called through the receiver registered in onCreateView; it reloads in the same way as a
		// pull-down gesture.
		mLoadActionType = LoadActionType.HeadRefresh;
		onLoadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (BaseActivity) getActivity();
		RelativeLayout view = (RelativeLayout) inflater.inflate(
				R.layout.fragment_my_msg, null);
		mLoadActionType = LoadActionType.FirstLoad;
		LinearLayout mListContainer = (LinearLayout) view
				.findViewById(R.id.listview_container);
		myListView = (ListView) view.findViewById(R.id.myMsgListView);
		myListView.setBackgroundResource(R.color.main_background_color);
		// The list is detached from its container so it can be placed inside the pull-to-refresh
		// view, because Android refuses to add a view that already has a parent.
		mListContainer.removeView(myListView);
		initAdapter();
		mPullToRefresh = new PullToRefreshView(mActivity);
		mPullToRefresh.setHeaderMode(0);
		mPullToRefresh.setFooterMode(3);
		mPullToRefresh.setOnRefreshListener(new PullToRefreshListener());
		mPullToRefresh.setListView(myListView, mAdapter);
		mListContainer.addView(mPullToRefresh);
		receiver = MyRemindReceiver.registerReceiver(MyRemindFragment.this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first load starts here, after mLoadActionType was set to FirstLoad in onCreateView.
		onLoadData();
	}

	@Override
	public void onDestroy() {
		if (receiver != null) {
			// Unregistered through the application object, matching the registration made in
			// onCreateView.
			ValvatoApp.getInstance().unregisterReceiver(receiver);
		}
		mPullToRefresh = null;
		myListView = null;
		mAdapter = null;
		receiver = null;
		super.onDestroy();
	}
}
