/*
 * Shows a private-message conversation with one user as a full-screen dialog. It loads pages of
 * messages from the message-view API into a pull-to-refresh list and sends replies through the
 * send API. Once the last page has loaded, it polls every five seconds for messages newer than the
 * newest one shown. onCreateView builds the views and sets mLoadActionType to FirstLoad, then
 * onActivityCreated starts the first request. mLoadActionType decides whether a page number is
 * sent and whether results replace or are added to the list. onDestroy sets mAdapter to null,
 * which the listeners check as a sign that the conversation is closed.
 */
package net.valvato.one.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.fragment.BaseFullScreenDialogFragment;
import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.one.adapter.MyMsgBoxItemAdapter;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.model.dz.MyMsgBoxListModel;
import net.valvato.one.model.dz.MyMsgListModel;
import net.valvato.one.model.dz.MyMsgListModel.MyMsgModel;
import net.valvato.one.model.dz.SendMsgModel;
import net.valvato.one.widget.CustomToast;
import net.valvato.one.widget.NavigationBar;
import net.ellabex.www.R;

/**
 * 消息盒子
 */
public class MyMsgBoxFragment extends BaseFullScreenDialogFragment {
	private BaseActivity mActivity;
	private NavigationBar mNavigationBar;
	private ListView myMsgListView = null;
	private PullToRefreshView mPullToRefresh;
	/**
	 * Set by onCreateView and by the pull-to-refresh callbacks; read by both response listeners
	 * and the timer task.
	 */
	private LoadActionType mLoadActionType;
	private MyMsgBoxItemAdapter mAdapter;
	/**
	 * Next page to request, normally the page of the last accepted response plus one.
	 */
	private int page = 1;
	private EditText editMessage = null;
	private Button returnMessage = null;
	private String toUid;
	private String toUsername;
	private String pmid;
	/**
	 * Created at most once, by startTimeLooper, and cancelled in onDestroy.
	 */
	private Timer timer;

	/**
	 * Fields are assigned directly on the new instance; mActivity is replaced with getActivity()
	 * in onCreateView anyway.
	 */
	public static MyMsgBoxFragment newInstance(BaseActivity mActivity, String toUid, String toUsername,String pmid) {
		MyMsgBoxFragment frag = new MyMsgBoxFragment();
		frag.mActivity = mActivity;
		frag.toUid = toUid;
		frag.toUsername = toUsername;
		frag.pmid = pmid;
		return frag;
	}

	/**
	 * Must run after myMsgListView is found and before setListView, which receives mAdapter. The
	 * adapter starts with a null list.
	 */
	void initAdapter() {
		mAdapter = new MyMsgBoxItemAdapter(mActivity, null,false);
		// 去掉列表的渐隐边缘及点击背景色
		myMsgListView.setFadingEdgeLength(0);
		myMsgListView.setSelector(android.R.color.transparent);
		myMsgListView.setCacheColorHint(0);
		myMsgListView.setAdapter(mAdapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mLoadActionType is already FirstLoad here, so this request shows the loading view and
		// sends no page number.
		onLoadData();
	}

	@Override
	protected void onLoadCancelled() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (BaseActivity) getActivity();
		final RelativeLayout mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_my_msg_box, null);
		
		mNavigationBar = (NavigationBar)mainLayout.findViewById(R.id.navigationbar);
		mNavigationBar.setOnLeftBtnClicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tools.hideSoftInput(mActivity, editMessage);
				MyMsgBoxFragment.this.dismiss();
			}
		}, 0, "消息");
		mNavigationBar.setTitle(toUsername);
        mLoadActionType = LoadActionType.FirstLoad;

		LinearLayout listContainer = (LinearLayout) mainLayout.findViewById(R.id.listview_container);
		myMsgListView = (ListView) mainLayout.findViewById(R.id.myMsgListView);
		myMsgListView.setBackgroundResource(R.color.main_background_color);
		// The list is detached from its container so it can be re-added wrapped inside the
		// PullToRefreshView.
		listContainer.removeView(myMsgListView);
		initAdapter();
		mPullToRefresh = new PullToRefreshView(mActivity);
		mPullToRefresh.setHeaderMode(0);
		// The response listeners later switch the footer to mode 2 while more pages remain and to
		// mode 3 on the last page.
		mPullToRefresh.setFooterMode(3);
		mPullToRefresh.setOnRefreshListener(new PullToRefreshListener());
		mPullToRefresh.setListView(myMsgListView, mAdapter);
		listContainer.addView(mPullToRefresh);

		/** 回复消息 */
		returnMessage = (Button) mainLayout.findViewById(R.id.sub_return_message);
		returnMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String message = editMessage.getText().toString();
				// Blank input only shows an error toast; no request is made.
				if(Tools.stringIsNullOrEmpty(message)){
					CustomToast.getInstance(mActivity).show("不能发送空消息!", CustomToast.TOAST_ICON_ERROR, 3);
				}else{
					sendMessage(message);
				}
			}
		});

		editMessage = (EditText) mainLayout.findViewById(R.id.edit_message);
		editMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the first tap enables touch focus. The keyboard is then shown after a 200
				// ms delay; later taps do nothing here because the flag is already set.
				if (!editMessage.isFocusableInTouchMode()) {
					editMessage.setFocusableInTouchMode(true);
					editMessage.requestFocus();
					mainLayout.postDelayed(new Runnable() {

						@Override
						public void run() {
							Tools.showSoftInput(mActivity, editMessage);
						}
					}, 200);
				}
			}
		});
		
		// Hides any soft keyboard 100 ms after the view is built.
		mainLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				Tools.hideSoftInput(mActivity, editMessage);
			}
		}, 100);
		return mainLayout;
	}

	@Override
	public void onDestroy() {
		// Nulling mAdapter marks the session closed, so responses that arrive later return early
		// in the listeners and the timer runnable.
		this.mPullToRefresh = null;
		this.myMsgListView = null;
		this.mAdapter = null;
		if(this.timer!=null){
			this.timer.cancel();
		}
		this.timer = null;
		if(this.mRefreshTask!=null){
			this.mRefreshTask.cancel();
			this.mRefreshTask = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onLoadData() {
		// Only the first load shows the full loading view; pull gestures have their own
		// indicators.
		if(mLoadActionType == LoadActionType.FirstLoad){
			showLoading(null);
		}
		HashMap<String, Object> url_get = new HashMap<String, Object>();
		// Only footer loads send a page number; first load and head refresh omit it.
		if(mLoadActionType == LoadActionType.FooterLoad){
			url_get.put("page", this.page);
		}
		url_get.put("subop", "view");
		url_get.put("touid", toUid);
		ApiFactory.getInstance().getMyMsgViewApi(false, false).asyncRequest(url_get, myMsgListener);
	}
	
	private AsyncListener<MyMsgBoxListModel> myMsgListener = new AsyncListener<MyMsgBoxListModel>() {

		@Override
		public void onFailed(String error) {
			// A response can arrive after onDestroy; mAdapter being null means the views are gone.
			if (mAdapter == null) return;//会话已关闭
			dismissLoading();
			// Ends whichever pull-to-refresh animation started this request.
			if (mLoadActionType == LoadActionType.FooterLoad) {
				mPullToRefresh.getMoreFinish(false, "");
			} else if (mLoadActionType == LoadActionType.HeadRefresh) {
				mPullToRefresh.refreshFinish(false, "");
			}
			showError(getString(R.string.default_net_error),R.id.main_container);
		}

		@Override
		public void onProgressUpdate(MyMsgBoxListModel obj, boolean isCache) {
			
		}

		@Override
		public void onSucceed(MyMsgBoxListModel resultList, boolean isCache) {
			if (mAdapter == null) return;//会话已关闭
			hideEmpty();
			dismissLoading();
			if (mLoadActionType == LoadActionType.FirstLoad) {
				DEBUG.i("=== LoadActionType.FirstLoad====");
			} else if (mLoadActionType == LoadActionType.FooterLoad) {
				DEBUG.i("=== LoadActionType.FooterLoad====");
				mPullToRefresh.getMoreFinish(true, "");
			} else if (mLoadActionType == LoadActionType.HeadRefresh) {
				// Reset on head refresh; it is overwritten below when the response is accepted.
				page = 1;
				mPullToRefresh.refreshFinish(true, "");
			}
			// max_page is the ceiling of count / perpage. For example, count 25 and perpage 10
			// gives 25 % 10 = 5 > 0, so 2 + 1 = 3; count 20 gives exactly 2. A null result or
			// perpage of 0 leaves 0, which rejects any page of 1 or more below.
			int max_page = 0;
			if (null != resultList && resultList.getPerpage() > 0) {
				if (resultList.getCount() % resultList.getPerpage() > 0) {
					max_page = resultList.getCount() / resultList.getPerpage() + 1;
				} else {
					max_page = resultList.getCount() / resultList.getPerpage();
				}
			}
			
			if (resultList != null && mAdapter != null && ((resultList.getMsgModelList() != null) && resultList.getMsgModelList().size() > 0) && resultList.getPage() <= max_page) {
				page = resultList.getPage() + 1;
				// The flag is false for first load and head refresh and true for footer loads. The
				// send and poll paths also pass true when they add messages.
				mAdapter.setList(resultList.getMsgModelList(), (mLoadActionType == LoadActionType.FirstLoad || mLoadActionType == LoadActionType.HeadRefresh) ? false : true);
				if(resultList.getPage()<max_page){
					mPullToRefresh.setFooterMode(2);
				}else{
					// Polling starts when the last page is shown. startTimeLooper ignores repeat
					// calls, so reaching the last page again does not start a second timer.
					startTimeLooper();
					mPullToRefresh.setFooterMode(3);
				}
				mAdapter.notifyDataSetChanged();
			} else {
				// The placeholder appears only when nothing is listed, so an empty later page
				// keeps the existing messages.
				if (mAdapter == null || mAdapter.getCount() == 0) {
					showEmpty("说点什么吧!", R.drawable.icon_loading_empty,R.id.fragment_base_layout);
				}
			}
		}
	};

	public class PullToRefreshListener implements PullToRefreshView.OnRefreshListener {

		@Override
		public void onFooterLoading(PullToRefreshView view) {
			mLoadActionType = LoadActionType.FooterLoad;
			onLoadData();
		}

		@Override
		public void onHeaderRefreshing(PullToRefreshView view) {
			mLoadActionType = LoadActionType.HeadRefresh;
			onLoadData();
		}

		@Override
		public void onCancel() {

		}
	}
	/**
	 * pmid, pmsubmit and touid go in the query, while the text and the login user's form hash go
	 * in the POST body. A logged-in user is required here.
	 */
	public void sendMessage(String message) {
		showLoading("回复中...");
		HashMap<String, Object> get_params = new HashMap<String, Object>();
		get_params.put("pmid",pmid);
		get_params.put("pmsubmit", "yes");
		get_params.put("touid", toUid);

		HashMap<String, Object> post_upload = new HashMap<String, Object>();
		post_upload.put("message", message);
		post_upload.put("formhash",ValvatoApp.getLoginUser().getFormHash());

		ApiFactory.getInstance().getSendMsgApi(false, false).asyncRequest(get_params, post_upload, mySendMsgListener);

	}

	private AsyncListener<SendMsgModel> mySendMsgListener = new AsyncListener<SendMsgModel>() {

		@Override
		public void onProgressUpdate(SendMsgModel obj, boolean isCache) {

		}

		@Override
		public void onSucceed(SendMsgModel result, boolean isCache) {
			hideEmpty();
			dismissLoading();
			// Success is judged only by the response's messageval containing "_success"; anything
			// else shows the failure view.
			if (result != null&& result.getMessageval().contains("_success")) {
				Tools.hideSoftInput(mActivity, editMessage);
				CustomToast.getInstance(mActivity).show("发消息成功",R.drawable.icon_toast_success, 3);
				// The toast is shown even after close, but the list is only changed while the
				// adapter still exists.
				if (mAdapter == null) return;//会话已关闭
				List<MyMsgModel> list = new ArrayList<MyMsgModel>();
				// The local row is built from the logged-in user's name and uid and the field's
				// current text, then added to the list without reloading.
				list.add(new MyMsgModel(pmid, ValvatoApp.getLoginUser().getUsername(), ValvatoApp.getLoginUser().getUid() + "", toUid, editMessage.getText().toString()));
				mAdapter.setList(list, true);
				mAdapter.notifyDataSetChanged();
			} else {
				showEmpty("发消息失败", R.drawable.icon_loading_failed,R.id.fragment_base_layout);
			}
		}

		@Override
		public void onFailed(String error) {
			dismissLoading();
			showEmpty("发消息失败", R.drawable.icon_loading_failed,R.id.fragment_base_layout);
			DEBUG.i("=====wrong==send======" + error);
		}

	};
	
	/**
	 * A TimerTask can be scheduled only once, so this guard also stops a second schedule call on
	 * mRefreshTask, which would throw. Timer(true) runs on a daemon thread.
	 */
	public void startTimeLooper() {
		if (timer != null) return;//下拉刷新后不再重复启动
		timer = new Timer(true);
		timer.schedule(mRefreshTask, 10 * 1000, 5 * 1000);//首次延迟十秒，之后每五秒一次
	}
	
	private TimerTask mRefreshTask = new TimerTask(){
		@Override
		public void run() {
			// TimerTask.run executes on the timer's thread, so views and the adapter are touched
			// only inside this posted runnable.
			mActivity.runOnUiThread(new Runnable() {//在主线程中刷新
				@Override
				public void run() {
					if (mAdapter == null) return;//会话已关闭
					dismissLoading();
					// The loading view returns only if nothing has been shown yet.
					if(mLoadActionType == LoadActionType.FirstLoad && mAdapter.getCount() == 0){
						showLoading(null);
					}
					HashMap<String, Object> url_get = new HashMap<String, Object>();
					// After a footer load the poll requests the stored next page; otherwise it
					// requests without a page, like the first load.
					if(mLoadActionType == LoadActionType.FooterLoad){
						url_get.put("page", page);
					}
					url_get.put("subop", "view");
					url_get.put("touid", toUid);
					ApiFactory.getInstance().getMyMsgViewApi(false, false).asyncRequest(url_get, myTimerMsgListener);
				}
			});
		}
	};
	
	private AsyncListener<MyMsgBoxListModel> myTimerMsgListener = new AsyncListener<MyMsgBoxListModel>() {

		@Override
		public void onFailed(String error) {
			// Poll failures are silent apart from clearing any loading view.
			dismissLoading();
		}

		@Override
		public void onProgressUpdate(MyMsgBoxListModel obj, boolean isCache) {
			
		}

		@Override
		public void onSucceed(MyMsgBoxListModel resultList, boolean isCache) {
			if (mAdapter == null) return;//会话已关闭
			dismissLoading();
			hideEmpty();
			if (mLoadActionType == LoadActionType.FirstLoad) {
				DEBUG.i("=== LoadActionType.FirstLoad====");
			} else if (mLoadActionType == LoadActionType.FooterLoad) {
				DEBUG.i("=== LoadActionType.FooterLoad====");
				mPullToRefresh.getMoreFinish(true, "");
			}
			
			// Messages count as new only if their dateline is later than the last adapter item's
			// dateline. For example, with a last item at 1000 and results at 990, 1000 and 1005,
			// only 1005 is added.
			if (resultList != null && ((resultList.getMsgModelList() != null) && resultList.getMsgModelList().size() > 0)) {
				if(mAdapter.getList() != null){
					MyMsgModel model = mAdapter.getList().get(mAdapter.getList().size()-1);
					List<MyMsgModel> msgs = new ArrayList<MyMsgListModel.MyMsgModel>();
					for (MyMsgModel myMsgModel : resultList.getMsgModelList()) {
						if(model.getDateline()<myMsgModel.getDateline()){
							msgs.add(myMsgModel);
						}
					}
					if(msgs.size()>0){
						// The page advances only when the response page is full, for example 10
						// messages with perpage 10.
						if(resultList.getMsgModelList().size() == resultList.getPerpage()){
							page = resultList.getPage() + 1;
						}
						// Same ceiling as the main listener: count 25 and perpage 10 gives
						// max_page 3, which sets the footer to mode 2 for pages 1 and 2.
						int max_page = 0;
						if (resultList.getPerpage()>0) {
							if (resultList.getCount() % resultList.getPerpage() > 0) {
								max_page = resultList.getCount() / resultList.getPerpage() + 1;
							} else {
								max_page = resultList.getCount() / resultList.getPerpage();
							}
						}
						if(resultList.getPage()<max_page){
							mPullToRefresh.setFooterMode(2);
						}else{
							mPullToRefresh.setFooterMode(3);
						}
						// Only the filtered newer messages are added, which avoids duplicating
						// rows already on screen.
						mAdapter.setList(msgs, true);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};
}
