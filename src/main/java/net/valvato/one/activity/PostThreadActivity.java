/*
 * Composes and submits a new forum thread: subject, body, an optional thread type and optional
 * picture attachments, for the forum whose fid and upload hash arrive in the launching intent. On
 * creation it loads forum navigation data, and that result decides whether a type selector is
 * shown and whether a type is required. Pressing send validates the input, then uploads each
 * picture in the background before posting the thread with the returned attachment ids. If the
 * server rejects the post for an invalid security code or question, a security check is requested
 * and may open VscodeActivity, whose callback posts again with the verification fields. The
 * listeners share mPicAttachList, mPicAttachUploadResult, mSelectedTypeId and the checkVcode flag.
 */
package net.valvato.one.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.asynctask.AsyncRunnable;
import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.tools.ImageSelector;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.one.Config;
import net.valvato.one.adapter.AttachPicAdapter;
import net.valvato.one.adapter.ThreadTypeAdapter;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.api.dz.ForumUploadApi;
import net.valvato.one.api.dz.LoginSecureApi;
import net.valvato.one.api.dz.NewThreadApi;
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.item.ForumNavItem;
import net.valvato.one.model.dz.ForumNavModel;
import net.valvato.one.model.dz.ForumUploadModel;
import net.valvato.one.model.dz.LoginModel;
import net.valvato.one.model.dz.LoginSecureModel;
import net.valvato.one.model.dz.NewThreadModel;
import net.valvato.one.widget.CustomToast;
import net.valvato.one.widget.NavigationBar;
import net.ellabex.www.R;

public class PostThreadActivity extends BaseActivity {

	private EditText mSubjectInput;
	private EditText mContentInput;

	private Button mThreadTypeBtn;
	/**
	 * "0" means no type chosen: postThread then leaves out typeid, and send validation rejects it
	 * when the forum requires a type.
	 */
	private String mSelectedTypeId = "0";
	/**
	 * Entry for mFid from the navigation data; stays null until that load succeeds, and while null
	 * the type checks and selector are skipped.
	 */
	private ForumNavItem mForumNavItem;

	private GridView mPicGridView;

	private AttachPicAdapter mPicAdpater;

	/**
	 * Upload hash from the intent, sent both as a request field and as a cookie parameter on every
	 * attachment upload.
	 */
	private String mUploadHash;
	private String mFid;
	/**
	 * Local paths of pictures to attach, in the order added; all are uploaded by postAttach and
	 * their files deleted after a successful post.
	 */
	private ArrayList<String> mPicAttachList;
	/**
	 * Only uploads that returned a nonzero aid; postThread turns each into an attachnew field.
	 */
	private ArrayList<ForumUploadModel> mPicAttachUploadResult;

	/**
	 * Overlay shown while either popup is open; tapping it closes whichever popup is showing.
	 */
	private View mBlockView;

	private PopupWindow mThreadTypeSelectWindow;
	private PopupWindow mPicTypeSelectWindow;

	private ImageSelector mImageSelector;

	/**
	 * Last chosen type index, starting at 0; restored as the grid selection when the type popup is
	 * opened again.
	 */
	private int mLastSelectionPostion;

	/**
	 * Camera file name and the full path where a captured photo or a compressed album copy is
	 * written; the path is kept across recreation in onSaveInstanceState.
	 */
	private String mImageTempFilename;
	private String mImageTempPath;

	private final AdapterView.OnItemClickListener mOnPicGridViewItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only the last grid cell opens the picture source popup; taps on any other cell do
			// nothing.
			if (position == mPicAdpater.getCount() - 1) {
				Config.getInstance().addStat("board.op_addpic");
				initPicTypeSelectWindow();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_thread);

		final Intent intent = getIntent();
		mUploadHash = intent.getStringExtra("upload_hash");
		mFid = intent.getStringExtra("fid");

		mNavigationBar = (NavigationBar) findViewById(R.id.navigationbar);
		mNavigationBar.setTitle("发帖");
		mNavigationBar.setOnLeftTextClicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		}, "取消");
		mNavigationBar.setOnRightTextClicked(mOnSendBtnClicked, "发送");

		mSubjectInput = (EditText) findViewById(R.id.subject_input);
		mContentInput = (EditText) findViewById(R.id.content_input);

		mThreadTypeBtn = (Button) findViewById(R.id.thread_type_btn);

		mPicGridView = (GridView) findViewById(R.id.pic_grid_view);

		mPicAdpater = new AttachPicAdapter(this);
		mPicAttachList = new ArrayList<String>();
		mPicGridView.setAdapter(mPicAdpater);
		mPicGridView.setOnItemClickListener(mOnPicGridViewItemClick);

		// After recreation, for example while the camera app was open, onActivityResult needs both
		// the saved path and an ImageSelector to compress with.
		if (savedInstanceState != null) {
			mImageTempPath = savedInstanceState.getString("image_temp_path");
			mImageSelector = new ImageSelector(this);
		}

		mBlockView = findViewById(R.id.block_view);
		mBlockView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// One tap closes only one popup, with the type popup checked first.
				if (mThreadTypeSelectWindow != null && mThreadTypeSelectWindow.isShowing()) {
					mThreadTypeSelectWindow.dismiss();
					mBlockView.setVisibility(View.GONE);
				} else if (mPicTypeSelectWindow != null && mPicTypeSelectWindow.isShowing()) {
					mPicTypeSelectWindow.dismiss();
					mBlockView.setVisibility(View.GONE);
				}

			}
		});

		onLoadData();

	}

	private void initPicTypeSelectWindow() {
		View view = getLayoutInflater().inflate(R.layout.thread_pic_type_select_window, null);
		// Full screen width, fixed height from resources, not focusable, shown along the bottom
		// edge below.
		mPicTypeSelectWindow = new PopupWindow(view, Config.SCREEN_WIDTH, getResources().getDimensionPixelSize(R.dimen.post_pic_type_selection_window_hight), false);
		mPicTypeSelectWindow.setAnimationStyle(R.style.MenuAnimation);

		final View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mImageSelector == null) {
					mImageSelector = new ImageSelector(PostThreadActivity.this);
				}
				// The temp path is set before either picker starts because onActivityResult writes
				// both camera and album results to it.
				mImageTempFilename = mImageSelector.getCameraTmpFilename();
				mImageTempPath = Tools.getCaremaPath(PostThreadActivity.this) + File.separator + mImageTempFilename;
				// cancel_btn matches no case, so it only closes the popup and the overlay.
				switch (v.getId()) {
				case R.id.camera_mode_btn:

					mImageSelector.useCamera(mImageTempFilename);
					break;
				case R.id.album_mode_btn:
					mImageSelector.useAlbum();
					break;
				}

				if (mPicTypeSelectWindow.isShowing()) {
					mPicTypeSelectWindow.dismiss();
				}

				mBlockView.setVisibility(View.GONE);

			}
		};

		view.findViewById(R.id.camera_mode_btn).setOnClickListener(clickListener);
		view.findViewById(R.id.album_mode_btn).setOnClickListener(clickListener);
		view.findViewById(R.id.cancel_btn).setOnClickListener(clickListener);

		mBlockView.setVisibility(View.VISIBLE);
		mPicTypeSelectWindow.showAtLocation((View) findViewById(R.id.activity_base_layout), Gravity.BOTTOM, 0, 0);
	}

	private void initThreadTypeSelectWindow(ArrayList<String> types) {
		View view = getLayoutInflater().inflate(R.layout.thread_type_select_window, null);
		mThreadTypeSelectWindow = new PopupWindow(view, Config.SCREEN_WIDTH, getResources().getDimensionPixelSize(R.dimen.post_thread_type_selection_window_hight), false);
		// Focusable and outside-touchable, unlike the picture popup.
		mThreadTypeSelectWindow.setFocusable(true);
		mThreadTypeSelectWindow.setOutsideTouchable(true);

		int[] location = new int[2];
		mThreadTypeBtn.getLocationOnScreen(location);
		// Placed directly under the type button: with the button's screen top at 300 and height
		// 48, the window's y offset is 348.
		mThreadTypeSelectWindow.showAtLocation((View) findViewById(R.id.view_container), Gravity.TOP, 0, location[1] + mThreadTypeBtn.getHeight());

		final GridView gridView = (GridView) view.findViewById(R.id.list_view);
		gridView.setAdapter(new ThreadTypeAdapter(PostThreadActivity.this, types));

		// Guards the saved index against a shorter type list, so a stale index is not applied.
		if (mLastSelectionPostion > -1 && types.size() > mLastSelectionPostion) {
			gridView.setSelection(mLastSelectionPostion);
			DEBUG.i("=====lastselectPos======= " + mLastSelectionPostion);
		}

		gridView.setOnItemClickListener(mOnThreadTypeSelected);

		mBlockView.setVisibility(View.VISIBLE);

		// view 点击隐藏窗口
		mThreadTypeSelectWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch event unconsumed after the window is closed.
				mThreadTypeSelectWindow.setFocusable(false);
				mBlockView.setVisibility(View.GONE);
				mThreadTypeSelectWindow.dismiss();
				return false;
			}
		});

		// 按键时隐藏窗口
		gridView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Any key on the grid, the back key included, closes the window.
				mBlockView.setVisibility(View.GONE);
				mThreadTypeSelectWindow.dismiss();
				return false;
			}
		});
	}

	private final AsyncListener<ForumNavModel> mForumNavListener = new AsyncListener<ForumNavModel>() {

		@Override
		public void onSucceed(final ForumNavModel result, boolean isCache) {
			// May yield null for this fid, in which case setThreadType returns at once.
			mForumNavItem = result.getItem(mFid);
			setThreadType();
		}

		@Override
		public void onFailed(String errorInfo) {
		}

		@Override
		public void onProgressUpdate(ForumNavModel currentResult, boolean isCache) {

		}

	};

	private final View.OnClickListener mOnSendBtnClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Config.getInstance().addStat("board.op_submit_post");
			// Input is trimmed here and again in postThread, so surrounding spaces are never sent.
			String subject = mSubjectInput.getText().toString().trim();
			String content = mContentInput.getText().toString().trim();
			String alertMsg = null;

			// The first failing rule wins. Length is counted after trimming and must be 3 to 40
			// characters: "ab" is rejected, a 40 character subject passes.
			if (subject == null || "".equals(subject)) {
				alertMsg = "请填写主题";
			} else if (subject.length() < 3) {
				alertMsg = "标题请输入三个字符以上";
			} else if (subject.length() > 40) {
				alertMsg = "标题大于40个字，请删减";
			} else if (content == null || "".equals(content)) {
				alertMsg = "内容不能为空";
			} else if ((mForumNavItem != null && mForumNavItem.mThreadTypes != null && mForumNavItem.mThreadTypes.mRequired == 1 && "0".equals(mSelectedTypeId))) {
				alertMsg = "请选择类别";
			}

			if (alertMsg != null && !"".equals(alertMsg)) {
				CustomToast.getInstance(PostThreadActivity.this).showToast(alertMsg);
				return;
			}

			showLoading("帖子发表中…");

			Tools.hideSoftInput(PostThreadActivity.this);
			// With pictures, postThread runs only after the uploads finish, from postAttach's
			// onPostExecute.
			if (mPicAttachList != null && mPicAttachList.size() > 0) {
				postAttach();
			} else {
				postThread(null);
			}
		}
	};

	/**
	 * Handles the security check requested by checkVcode() and either posts directly or opens the
	 * verification screen.
	 */
	private AsyncListener<LoginSecureModel> checkVodeTaskListener = new AsyncListener<LoginSecureModel>() {

		@Override
		public void onSucceed(final LoginSecureModel result, boolean isCache) {
			// A null result or a null message skips verification and posts straight away.
			if (result != null && null != result.getMsg()) {
				try {

					LoginModel userinfo = ValvatoApp.getLoginUser();
					// Stores the fresh form hash and cookie prefix on the logged-in user before
					// any new post.
					userinfo.setFormHash(result.getFormhash());
					userinfo.setCookiepre(result.getCookiepre());
					DEBUG.d("==============COOKIE PRE==============" + result.getCookiepre());
					DEBUG.d("==============VCODE URL==============" + result.getSeccodeurl());
					// Empty code URL and empty question mean no challenge is needed.
					if (result.getSeccodeurl().equals("") && result.getSecqaa().equals("")) {
						postThread(null);
					} else {

						final Intent intent = new Intent();
						intent.setClass(PostThreadActivity.this, VscodeActivity.class);
						intent.putExtra("seccodeurl", result.getSeccodeurl());
						intent.putExtra("secqaa", result.getSecqaa());
						// The callback is placed in a static field of VscodeActivity before it
						// starts; on success it posts again with the verification fields.
						VscodeActivity.onvcode = new VscodeActivity.onVcode() {
							@Override
							public void VcodeSuceess(String seccodeverify, String secanswer) {
								HashMap<String, Object> params = new HashMap<String, Object>();
								// The same sechash is sent under three keys, and only when it is
								// non-empty.
								if (!result.getSechash().equals("")) {
									params.put("sechash", result.getSechash());
									params.put("seccodehash", result.getSechash());
									params.put("secqaahash", result.getSechash());
								}
								if (!seccodeverify.equals("")) {
									params.put("seccodeverify", seccodeverify);
								}
								if (!secanswer.equals("")) {
									params.put("secanswer", secanswer);
								}
								DEBUG.d("===========seccodeverify=========" + seccodeverify + "======secanswer=====" + secanswer);
								postThread(params);

							}

							@Override
							public void VcodeError() {
								// Clears the flag so the next rejection does not show the server
								// message a second time.
								checkVcode = false;
							}
						};

						startActivity(intent);

					}

				} catch (Exception e) {
					// Any exception while reading the result or building the request shows the
					// network toast, and nothing is posted.
					CustomToast.getInstance(PostThreadActivity.this).show("网络不给力!", CustomToast.TOAST_ICON_INFO, 3);
				}

			} else {
				postThread(null);
			}

		}

		@Override
		public void onFailed(String errorInfo) {
			CustomToast.getInstance(PostThreadActivity.this).show("网络不给力!", CustomToast.TOAST_ICON_INFO, 3);
		}

		@Override
		public void onProgressUpdate(LoginSecureModel currentResult, boolean isCache) {

		}

	};
	/**
	 * Set once a security check is requested; on the next rejection it makes the server message
	 * show once before being cleared, and success also clears it.
	 */
	private boolean checkVcode = false;

	/**
	 * Requests the security requirements for posting, with force set; the answer goes to
	 * checkVodeTaskListener.
	 */
	public void checkVcode() {
		checkVcode = true;

		LoginSecureApi loginSecureApi = ApiFactory.getInstance().getLoginSecureApi(false, false);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("type", "post");
		params.put("debug", "1");
		params.put("secversion", "3");
		params.put("force", "1");
		loginSecureApi.asyncRequest(params, checkVodeTaskListener, true);
	}

	private final AsyncListener<NewThreadModel> mNewThreadListener = new AsyncListener<NewThreadModel>() {

		@Override
		public void onSucceed(final NewThreadModel result, boolean isCache) {
			dismissLoading();
			// A null res leaves the screen as it is, with only the loading indicator closed.
			if (null != result.getRes()) {
				if (result.getMessageval().contains("succeed")) {
					// 验证码清空
					checkVcode = false;
					CustomToast.getInstance(PostThreadActivity.this).showToast("发表成功");
					// Result code 1 reports the new thread to the caller.
					setResult(1);
					// delete send pic
					int size = mPicAttachList.size();
					// Deletes only the temp copies listed in mPicAttachList, since
					// onActivityResult always adds the temp path and never the album source.
					for (int i = 0; i < size; i++) {
						new File(mPicAttachList.get(i)).delete();
					}
					finish();
				} else {

					if (checkVcode == true) {
						CustomToast.getInstance(PostThreadActivity.this).show(result.getMessagestr(), CustomToast.TOAST_ICON_INFO, 3);
						checkVcode = false;
					}
					// An invalid code or answer starts a security check. If a check was already
					// pending, the message was shown just above and the flag is set again by
					// checkVcode().
					if (result.getMessageval().equals("submit_secqaa_invalid") || result.getMessageval().equals("submit_seccode_invalid")) {

						// 启用验证码
						checkVcode();

					} else {
						CustomToast.getInstance(PostThreadActivity.this).show(result.getMessagestr(), CustomToast.TOAST_ICON_INFO, 3);
					}

				}
			}
		}

		@Override
		public void onFailed(String errorInfo) {
			// A failed request only hides the loading indicator, so the user can press send again.
			dismissLoading();
		}

		@Override
		public void onProgressUpdate(NewThreadModel currentResult, boolean isCache) {
		}
	};

	private void postAttach() {
		new AsyncRunnable<Integer, ArrayList<ForumUploadModel>>() {

			@Override
			protected ArrayList<ForumUploadModel> doInBackground() {
				ArrayList<ForumUploadModel> result = new ArrayList<ForumUploadModel>();
				try {
					ForumUploadApi api = ApiFactory.getInstance().getForumUploadApi(false, false);
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("fid", mFid);
					params.put("simple", "1");
					params.put("type", "image");
					params.put("hash", mUploadHash);
					params.put("uid", ValvatoApp.getLoginUser().getUid() + "");

					HashMap<String, Object> cookiesParams = new HashMap<String, Object>();
					cookiesParams.put("hash", mUploadHash);
					cookiesParams.put("uid", ValvatoApp.getLoginUser().getUid() + "");

					int size = mPicAttachList.size();
					for (int i = 0; i < size; i++) {
						api.setUploadFile("Filedata", mPicAttachList.get(i));
						ForumUploadModel model = api.syncRequest(params, cookiesParams);
						if (model != null && model.getAid() != null && !model.getAid().equals("0")) {
							result.add(model);
						}
					}
				} catch (Exception e) {
					// Any exception discards all uploads, and onPostExecute then shows the network
					// toast without posting.
					e.printStackTrace();
					result = null;
				}
				return result;
			}

			@Override
			protected void onPostExecute(ArrayList<ForumUploadModel> result) {
				if (result == null) {
					dismissLoading();
					CustomToast.getInstance(PostThreadActivity.this).show("网络不给力!", CustomToast.TOAST_ICON_INFO, 3);
					return;
				}
				mPicAttachUploadResult = result;
				postThread(null);

			}

		}.execute();

	}

	/**
	 * info starts as null or as the verification fields and gets topicsubmit and fid added; params
	 * holds the thread fields. The two maps go to the API separately.
	 */
	private void postThread(HashMap<String, Object> info) {
		String subject = mSubjectInput.getText().toString().trim();
		String content = mContentInput.getText().toString().trim();

		NewThreadApi api = ApiFactory.getInstance().getNewThreadApi(false, false);
		if (info == null) {
			info = new HashMap<String, Object>();
		}
		info.put("topicsubmit", "yes");
		info.put("fid", mFid);

		HashMap<String, Object> params = new HashMap<String, Object>();
		// The form hash is read from Config's user info on every post.
		params.put("formhash", Config.getInstance().mUserInfo.mFormHash);
		params.put("subject", subject);
		params.put("mobiletype", "2");
		params.put("allownoticeauthor", "1");

		if (!"0".equals(mSelectedTypeId)) {
			params.put("typeid", mSelectedTypeId);
		}
		params.put("message", content);

		if (mPicAttachUploadResult != null && mPicAttachUploadResult.size() > 0) {
			int size = mPicAttachUploadResult.size();
			for (int i = 0; i < size; i++) {
				String aid = mPicAttachUploadResult.get(i).getAid();
				Log.e("---post---", "attachnew[" + aid + "][description]");
				// Each uploaded aid gets an empty description field, and allowphoto is added only
				// when at least one upload succeeded.
				params.put("attachnew[" + aid + "][description]", "");
			}
			params.put("allowphoto", "1");
		}

		api.asyncRequest(info, params, mNewThreadListener);

	}

	private final AdapterView.OnItemClickListener mOnThreadTypeSelected = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (mThreadTypeSelectWindow.isShowing()) {
				mThreadTypeSelectWindow.dismiss();
			}
			// The button shows the chosen name, and mSelectedTypeId is updated as a side effect.
			mThreadTypeBtn.setText(selectThreadType(position));
			mBlockView.setVisibility(View.GONE);
		}

	};

	/**
	 * Reads the id and the name at the same index of the two parallel lists. It assumes
	 * mThreadTypes is non-null whenever the nav item is, which holds for both callers. With no nav
	 * item it resets to "0" and returns an empty name.
	 */
	private String selectThreadType(int position) {
		mLastSelectionPostion = position;
		String selectedTypeName = "";
		if (mForumNavItem != null) {
			mSelectedTypeId = mForumNavItem.mThreadTypes.mTypeIds.get(position);
			selectedTypeName = mForumNavItem.mThreadTypes.mTypeNames.get(position);
		} else {
			mSelectedTypeId = "0";
		}

		return selectedTypeName;
	}

	private void setThreadType() {

		if (mForumNavItem == null || mForumNavItem == null) {
			return;
		}

		// 分类信息必填时禁止发帖
		if (mForumNavItem.mThreadSorts != null && mForumNavItem.mThreadSorts.mRequired == 1) {
			CustomToast.getInstance(PostThreadActivity.this).showToast("本版块禁止发帖");
		} else {
			// 设置主题及可用的主题分类
			if (mForumNavItem.mThreadTypes != null) {
				final ArrayList<String> typeNames = mForumNavItem.mThreadTypes.mTypeNames;
				final ArrayList<String> typeIds = mForumNavItem.mThreadTypes.mTypeIds;
				if (typeNames != null) {
					// 非必须
					if (mForumNavItem.mThreadTypes.mRequired == 0) {
						typeIds.add(0, "0");
						typeNames.add(0, "(不选择)");
					}

					mThreadTypeBtn.setVisibility(View.VISIBLE);
					// Index 0 is the placeholder when types are optional, otherwise the first real
					// type.
					mThreadTypeBtn.setText(selectThreadType(0));

					// 点击切换主题分类
					mThreadTypeBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The popup is built again on every click from the same list.
							initThreadTypeSelectWindow(typeNames);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the temp path so a camera or album result can still be handled after the activity
		// is recreated.
		outState.putString("image_temp_path", mImageTempPath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ImageSelector.CAMERA_MODE:
				File file = new File(mImageTempPath);
				if (file.isFile() && file.exists()) {
					// The camera photo is compressed in place before it is attached.
					mImageSelector.compress(mImageTempPath, mImageTempPath);
					mPicAttachList.add(mImageTempPath);
					mPicAdpater.addAttach(mImageTempPath);
					mPicAdpater.notifyDataSetInvalidated();

				}
				break;

			case ImageSelector.ALBUM_MODE:
				String path = mImageSelector.getImagePath(data);

				if (!Tools.stringIsNullOrEmpty(path)) {
					// The album image is compressed into the temp path, so the attachment is a
					// copy and the source file is left alone.
					mImageSelector.compress(path, mImageTempPath);
					mPicAttachList.add(mImageTempPath);
					mPicAdpater.addAttach(mImageTempPath);
					mPicAdpater.notifyDataSetInvalidated();
				}
				break;
			}
		}
	}

	@Override
	protected void onLoadData() {
		// Returns navigation data for the forums; the listener picks the entry for mFid.
		ApiFactory.getInstance().getForumNavApi(true, true).asyncRequest(null, mForumNavListener);

	}

	@Override
	protected void onLoadCancelled() {

	}

	@Override
	protected boolean onBackKeyEvent() {
		// Back first closes an open popup and consumes the key; only with no popup open does the
		// default handling run.
		if (mThreadTypeSelectWindow != null && mThreadTypeSelectWindow.isShowing()) {
			mThreadTypeSelectWindow.dismiss();
			mBlockView.setVisibility(View.GONE);
			return true;
		} else if (mPicTypeSelectWindow != null && mPicTypeSelectWindow.isShowing()) {
			mPicTypeSelectWindow.dismiss();
			mBlockView.setVisibility(View.GONE);
			return true;
		}

		return super.onBackKeyEvent();
	}

}
