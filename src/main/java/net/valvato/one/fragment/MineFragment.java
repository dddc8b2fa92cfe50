/*
 * Builds the signed-in user's personal page: the username, a circular avatar, favourite, thread
 * and reply counts, and buttons that open other screens. onCreateView binds the views, shows a
 * default circular icon and sends a sync-register request. Each onResume calls refresh. For a user
 * with uid above zero, refresh attaches the shared click listener and starts the profile-count and
 * avatar loads; otherwise it calls the static loginOut callback. The profile callback stores three
 * counters in fields, and the message button later passes them on as extras.
 */
package net.valvato.one.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.tools.ImageLoader;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.one.Config;
import net.valvato.one.activity.BoxesActivity;
import net.valvato.one.activity.MyFavThreadActivity;
import net.valvato.one.activity.MyMessageActivity;
import net.valvato.one.activity.MyThreadActivity;
import net.valvato.one.activity.ProfileActivity;
import net.valvato.one.activity.SettingActivity;
import net.valvato.one.activity.SyncActivity;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.model.dz.ProfileModel;
import net.valvato.one.model.dz.SyncRegisterModel;
import net.valvato.one.widget.CustomToast;
import net.ellabex.www.R;

public class MineFragment extends Fragment {

	private String cloudid;
	/**
	 * Set by newInstance and replaced from getActivity() in onCreateView. Used as the context for
	 * toasts and startActivity.
	 */
	private BaseActivity mActivity;
	private TextView username;
	private View user_base_profile_layout;
	private View my_fav_btn_layout;
	private TextView my_fav_btn_num;
	private View my_thread_btn_layout;
	private TextView my_thread_btn_num;
	private View my_msg_btn_layout;
	private TextView my_msg_btn_num;
	private View settings_btn;
	private View box_btn;
	private View sync_btn;
	private ImageView user_avatar;
	private View my_thread_btn_remind;
	private View my_msg_btn_remind;
	private View my_fav_btn_remind;
	private ImageView red_point_sync;
	/**
	 * Counters from the last successful profile response. They start at 0, so opening messages
	 * before any response passes zeros.
	 */
	private int newprompt = 0, newpm = 0, newmypost = 0;
	/**
	 * Static, so it is shared by every instance. refresh calls it when no user is logged in, and
	 * onDestroy of any instance clears it.
	 */
	public static OnLoginOut onloginOut;

	public interface OnLoginOut {
		public void loginOut();
	}

	/**
	 * The activity is kept only in a field, not in the fragment arguments; a fragment the system
	 * recreates gets it only from onCreateView.
	 */
	public static MineFragment newInstance(BaseActivity mActivity) {
		MineFragment mineFragment = new MineFragment();
		mineFragment.mActivity = mActivity;
		return mineFragment;
	}

	private AsyncListener<SyncRegisterModel> mOnSyncRegisterRequest = new AsyncListener<SyncRegisterModel>() {

		

		@Override
		public void onProgressUpdate(SyncRegisterModel result, boolean isCache) {

		}

		@Override
		public void onSucceed(SyncRegisterModel result, boolean isCache) {

		}

		@Override
		public void onFailed(String error) {

		}
	};

	public void load_across_num() {

	}

	private void load_myprofile_avatar() {
		// Runs only for a logged-in user. For uid 42 the URL is the UCenter URL followed by
		// "/avatar.php?uid=42&size=middle".
		if (ValvatoApp.getLoginUser().getUid() > 0) {
			String avatarUrl = Config.getInstance().getSiteInfo().getUCenterUrl()
					+ "/avatar.php?uid=" + ValvatoApp.getLoginUser().getUid()
					+ "&size=middle";
			// The listener replaces the loaded image with a circular crop, so the raw square
			// bitmap is not left showing.
			ImageLoader.loadImageForce(ValvatoApp.getInstance(), avatarUrl,
					user_avatar, imageLoaderListener);
		}
	}

	private void load_myprofile_num() {

		// The profile request is keyed only by the current uid. The result arrives in
		// profileListener, which updates the counts.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uid", ValvatoApp.getLoginUser().getUid());
		ApiFactory.getInstance().getProfileApi(true, true)
				.asyncRequest(params, profileListener);

	}

	private AsyncListener<ProfileModel> profileListener = new AsyncListener<ProfileModel>() {

		

		@Override
		public void onProgressUpdate(ProfileModel result, boolean isCache) {

		}

		@Override
		public void onSucceed(ProfileModel result, boolean isCache) {
			// A null result or one without a message is ignored, so the counters and labels keep
			// their earlier values.
			if (result != null && result.getMsg() != null) {

				newprompt = result.getNewPrompt();// 系统消息
				newpm = result.getNewPm();// 私信
				newmypost = result.getNewMypost();// 新帖子回复
				my_fav_btn_num.setText(String.valueOf(result.getFavthreads()));
				my_thread_btn_num.setText(String.valueOf(result.getThreads()));
				// The message label shows the new post-reply count, not newpm or newprompt. Its
				// red dot also follows newmypost alone.
				my_msg_btn_num.setText(String.valueOf(result.getNewMypost()));

				if (newmypost > 0)
					my_msg_btn_remind.setVisibility(View.VISIBLE);
				else
					my_msg_btn_remind.setVisibility(View.GONE);

			}
		}

		@Override
		public void onFailed(String error) {
			// On failure only the toast appears; the counters and labels stay as they were.
			CustomToast.getInstance(mActivity).show("网络不给力!", CustomToast.TOAST_ICON_INFO,
					3);
		}

	};

	private ImageLoader.ImageLoaderListener imageLoaderListener = new ImageLoader.ImageLoaderListener() {

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A null bitmap leaves the default circular icon from onCreateView in place.
			if (loadedImage != null) {
				ImageView avatar = (ImageView) view;
				avatar.setImageBitmap(Tools.getCircleBitmap(loadedImage));
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = null;
		mActivity = (BaseActivity) getActivity();
		// With a null root, the inflated layout is not attached here and its root layout params
		// are not resolved against the container.
		contentView = inflater.inflate(R.layout.fragment_mine, null);

		user_base_profile_layout = contentView
				.findViewById(R.id.user_base_profile_layout);
		my_fav_btn_layout = contentView.findViewById(R.id.my_fav_btn_layout);
		my_thread_btn_layout = contentView
				.findViewById(R.id.my_thread_btn_layout);
		my_msg_btn_layout = contentView.findViewById(R.id.my_msg_btn_layout);

		my_fav_btn_num = (TextView) contentView
				.findViewById(R.id.my_fav_btn_num);
		my_thread_btn_num = (TextView) contentView
				.findViewById(R.id.my_thread_btn_num);
		my_msg_btn_num = (TextView) contentView
				.findViewById(R.id.my_msg_btn_num);

		settings_btn = contentView.findViewById(R.id.settings_btn);
		box_btn = contentView.findViewById(R.id.box_btn);
		sync_btn = contentView.findViewById(R.id.sync_btn);

		username = (TextView) contentView.findViewById(R.id.username);

		// The bundled user icon is cropped to a circle so the page looks the same before the real
		// avatar arrives.
		Bitmap user_bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.user_icon);
		user_avatar = (ImageView) contentView.findViewById(R.id.user_avatar);
		user_avatar.setImageBitmap(Tools.getCircleBitmap(user_bitmap));

		my_fav_btn_remind = (ImageView) contentView
				.findViewById(R.id.my_fav_btn_remind);
		my_thread_btn_remind = contentView
				.findViewById(R.id.my_thread_btn_remind);
		my_msg_btn_remind = contentView.findViewById(R.id.my_msg_btn_remind);
		red_point_sync = (ImageView) contentView
				.findViewById(R.id.red_point_sync);
		HashMap<String, Object> paramsCloudop = new HashMap<String, Object>();
		// The formhash is sent only when it is not the empty string. The equals call expects
		// mFormHash to be non-null.
		if (!Config.getInstance().mUserInfo.mFormHash.equals(""))
			paramsCloudop.put("formhash",
					Config.getInstance().mUserInfo.mFormHash);

		// Sent once per view creation, not on each resume; its outcome goes to
		// mOnSyncRegisterRequest.
		ApiFactory.getInstance()
				.getSyncRegisterApi(false, false)
				.asyncRequest(paramsCloudop, mOnSyncRegisterRequest);

		return contentView;
	}

	@Override
	public void onDestroy() {
		onloginOut = null;
		super.onDestroy();

	}

	@Override
	public void onResume() {
		// refresh runs before super.onResume. Because it runs on every resume, the counts and
		// avatar reload after returning from any child screen.
		refresh();
		super.onResume();
	}

	public void refresh() {
		// Click listeners are attached only on this branch. When no user is logged in, the buttons
		// have no listener from here and only loginOut is called, if set.
		if (ValvatoApp.getLoginUser().getUid() > 0) {
			username.setText(ValvatoApp.getLoginUser().getUsername());
			user_base_profile_layout.setOnClickListener(onClick);
			my_fav_btn_layout.setOnClickListener(onClick);
			my_thread_btn_layout.setOnClickListener(onClick);
			my_msg_btn_layout.setOnClickListener(onClick);
			settings_btn.setOnClickListener(onClick);
			box_btn.setOnClickListener(onClick);
			sync_btn.setOnClickListener(onClick);
			load_myprofile_num();
			load_myprofile_avatar();
			load_across_num();
		} else {
			if (onloginOut != null)
				onloginOut.loginOut();
		}
	}

	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each case records a stat key with Config and then opens its screen. Ids that are not
			// listed fall through to default and do nothing.
			switch (v.getId()) {
			case R.id.my_fav_btn_layout:
				Config.getInstance().addStat("my.fav");
				// The red dot is hidden as soon as the row is tapped; only a later profile
				// response can change the counts again.
				my_fav_btn_remind.setVisibility(View.GONE);
				Intent favIntent = new Intent();
				favIntent.setClass(mActivity, MyFavThreadActivity.class);
				mActivity.startActivity(favIntent);
				break;
			case R.id.my_thread_btn_layout:
				Config.getInstance().addStat("my.thread");
				my_thread_btn_remind.setVisibility(View.GONE);
				Intent myThreadIntent = new Intent();
				myThreadIntent.setClass(mActivity, MyThreadActivity.class);
				mActivity.startActivity(myThreadIntent);
				break;
			case R.id.my_msg_btn_layout: {
				Config.getInstance().addStat("my.msg");
				my_msg_btn_remind.setVisibility(View.GONE);
				Intent msgIntent = new Intent();
				msgIntent.setClass(mActivity, MyMessageActivity.class);
				// These extras hold the values from the last successful profile response, or 0 if
				// none has arrived.
				msgIntent.putExtra("newprompt", newprompt);
				msgIntent.putExtra("newpm", newpm);
				msgIntent.putExtra("newmypost", newmypost);
				mActivity.startActivity(msgIntent);
				break;
			}
			case R.id.settings_btn:
				Config.getInstance().addStat("my.setting");
				Intent settingIntent = new Intent();
				settingIntent.setClass(mActivity, SettingActivity.class);
				// Here the uid is passed as an int, but the profile case below passes it as a
				// String, so each receiving activity must read the matching type.
				settingIntent.putExtra("uid", ValvatoApp.getLoginUser().getUid());
				mActivity.startActivity(settingIntent);
				break;
			case R.id.user_base_profile_layout:
				Config.getInstance().addStat("my.pref");
				Intent profileIntent = new Intent();
				profileIntent.setClass(mActivity, ProfileActivity.class);
				profileIntent.putExtra("username", ValvatoApp.getLoginUser()
						.getUsername());
				profileIntent.putExtra("uid",
						String.valueOf(ValvatoApp.getLoginUser().getUid()));
				mActivity.startActivity(profileIntent);
				break;
			case R.id.box_btn:
				Config.getInstance().addStat("my.box");
				Intent boxIntent = new Intent();
				boxIntent.setClass(mActivity, BoxesActivity.class);
				mActivity.startActivity(boxIntent);
				break;
			case R.id.sync_btn:
				Config.getInstance().addStat("my.cross");
				// When the site has not enabled sync, a toast is shown instead of opening
				// SyncActivity.
				if (!Config.getInstance().mSiteInfo.mIsSync)
					CustomToast
							.getInstance(mActivity)
							.showToast(
									"亲，网站尚未启用此功能，请联系站长启用！");
				else {
					Intent acrossIntent = new Intent();
					acrossIntent.setClass(mActivity, SyncActivity.class);
					mActivity.startActivity(acrossIntent);
				}
				break; 
			default:
				break;
			}
		}
	};

}
