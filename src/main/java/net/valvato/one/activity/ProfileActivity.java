/*
 * Shows a user's profile, taking the uid and username from the launching intent. init builds the
 * navigation bar and the avatar view, then calls load_myprofile, which starts an async profile
 * request and a forced avatar load. profileListener copies the returned profile map and
 * extra-credit map into fields and runs profile_ui_runnable on the UI thread. That runnable fills
 * the text views and builds one row for total credits plus one row per extra credit. The chat
 * button opens a message dialog for another user, sending guests through LoginActivity first.
 */
package net.valvato.one.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.tools.ImageLoader;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.one.Config;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.api.dz.ProfileApi;
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.fragment.MyMsgBoxFragment;
import net.valvato.one.model.dz.ProfileModel;
import net.valvato.one.widget.CustomToast;
import net.valvato.one.widget.NavigationBar;
import net.ellabex.www.R;

public class ProfileActivity extends BaseActivity{
	private NavigationBar mNavigationBar;
	/**
	 * -1 means no usable uid was passed; the avatar URL then falls back to the logged-in user's
	 * uid and the chat button stays hidden.
	 */
	private int mUid = -1;
	private String mUsername;
	/**
	 * Written by profileListener and read only by profile_ui_runnable, which runs after the fields
	 * are set.
	 */
	private HashMap<String, String> myprofiledata = null;
	/**
	 * Each value holds "title", "count" and "unit" entries, which become one credit row.
	 */
	private HashMap<String, HashMap<String, String>> extcreditList = null;
	private ImageView avatar_view = null; 
	private Button chatBtn = null;  

	protected void init() {
		setContentView(R.layout.fragment_profile);
		mNavigationBar = (NavigationBar) findViewById(R.id.navigationbar);
		mNavigationBar.setTitle("个人信息");
		mNavigationBar = (NavigationBar) findViewById(R.id.navigationbar);
		mNavigationBar.setOnLeftBtnClicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}, 0, "返回");
		avatar_view = (ImageView) findViewById(R.id.tab_index_more_profile_avatar);
		load_myprofile();
		chatBtn = (Button)findViewById(R.id.chatBtn);
		chatBtn.setVisibility(View.GONE);
		// For example, mUid 12 with login uid 7 shows the button, while mUid -1 or mUid 7 leaves
		// it hidden.
		if(mUid > 0 && mUid != ValvatoApp.getLoginUser().getUid()){
			chatBtn.setVisibility(View.VISIBLE);
			chatBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chatBtnStatus();
				}
			});
		}
	}

	/**
	 * 未登录时先跳转登录，登录成功后再打开私信窗口。
	 */
	private void chatBtnStatus() {
		// A uid below 1 means a guest. The static LoginActivity callback is set before the login
		// screen starts, so it runs once that login succeeds.
		if(ValvatoApp.getLoginUser().getUid()<1){
			CustomToast.getInstance(ValvatoApp.getInstance()).show("对不起您没有登录", CustomToast.TOAST_ICON_ERROR, 3);
			LoginActivity.onlogin = new LoginActivity.OnLogin() {
				@Override
				public void loginSuceess() {
					// Compares against the uid after login, because the user may have logged in as
					// the owner of this profile.
					if(mUid == ValvatoApp.getLoginUser().getUid()){
						CustomToast.getInstance(ProfileActivity.this).show("抱歉，您不能给自己发短消息", CustomToast.TOAST_ICON_ERROR, 3);
					}else{
						goToSmsNewMessage();
					}
				}
				@Override
				public void loginError() {}
			};
			Intent intent = new Intent();
			intent.setClass(ProfileActivity.this, LoginActivity.class);
			startActivity(intent);
		}else{
			goToSmsNewMessage();
		}
	}
	
	private void goToSmsNewMessage(){
		// The dialog is shown through the fragment manager under its class name as the tag.
		MyMsgBoxFragment fragment = MyMsgBoxFragment.newInstance(ProfileActivity.this,String.valueOf(mUid), mUsername, "0");
		fragment.show(getSupportFragmentManager(), MyMsgBoxFragment.class.getName());
	}

	private AsyncListener<ProfileModel> profileListener = new AsyncListener<ProfileModel>() {
		@Override
		public void onProgressUpdate(ProfileModel data, boolean isCache) {}
		@Override
		public void onFailed(String msg) {
			// Hides the spinner first so a failed request does not leave the screen blocked.
			dismissLoading();
			CustomToast.getInstance(ProfileActivity.this).show("网络不给力!", CustomToast.TOAST_ICON_INFO, 3);
		}

		@Override
		public void onSucceed(ProfileModel data, boolean isCache) {
			dismissLoading();
			// Only responses with non-null message text are applied; otherwise the spinner is
			// dismissed and the views keep their layout defaults.
			if(data != null && data.getMsg() != null){
				myprofiledata = data.getMyProfile();
				extcreditList = data.getExtCredits();
				// runOnUiThread runs the runnable at once when already on the UI thread, otherwise
				// it posts it there.
				runOnUiThread(profile_ui_runnable);
			}
		}
	};
	
	private void load_myprofile(){
		showLoading(null);
		ProfileApi profileApi = ApiFactory.getInstance().getProfileApi(false, false);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uid", mUid);
		profileApi.asyncRequest(params, profileListener);
		// The default icon is shown straight away and rounded the same way as the loaded avatar,
		// so both look alike.
		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.user_icon);
		avatar_view.setImageBitmap(Tools.roundCorner(b, 8));
		// With mUid 42 this appends "/avatar.php?uid=42&size=middle" to the UCenter base URL; with
		// mUid -1 the logged-in uid is used instead.
		String url = Config.getInstance().getSiteInfo().getUCenterUrl()+"/avatar.php?uid="+(mUid>0?mUid:ValvatoApp.getLoginUser().getUid())+"&size=middle";
		ImageLoader.loadImageForce(ValvatoApp.getInstance(), url, avatar_view, imageLoaderListener);
	}
	
	private ImageLoader.ImageLoaderListener imageLoaderListener = new ImageLoader.ImageLoaderListener() {
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
			// A null bitmap keeps the default icon already set.
			if (loadedBitmap != null) {
				((ImageView) view).setImageBitmap(Tools.roundCorner(loadedBitmap, 8));
			}
		}
	};
	
	public Runnable profile_ui_runnable = new Runnable() {
		@Override
		public void run() {
			if(myprofiledata != null){
				TextView username = (TextView)findViewById(R.id.tab_index_more_profile_username_uid);
				TextView grouptitle = (TextView)findViewById(R.id.tab_index_more_profile_grouptitle);
				TextView regdate = (TextView)findViewById(R.id.tab_index_more_profile_regdate);
				TextView oltime = (TextView)findViewById(R.id.tab_index_more_profile_oltime);
				TextView lastactivity = (TextView)findViewById(R.id.tab_index_more_profile_lastactivity);
				TextView lastpost = (TextView)findViewById(R.id.tab_index_more_profile_lastpost);
				username.setText(myprofiledata.get("username"));
				// Also hides chat when the returned profile belongs to the logged-in user, which
				// the check in init may not have caught.
				if(Integer.valueOf(myprofiledata.get("uid"))==ValvatoApp.getLoginUser().getUid()){
					chatBtn.setVisibility(View.GONE);
				}
				// Only the group title is parsed as HTML; the other fields are set as plain text.
				grouptitle.setText(Html.fromHtml(myprofiledata.get("grouptitle")));
				regdate.setText(myprofiledata.get("regdate"));
				oltime.setText(myprofiledata.get("oltime")+"小时");
				lastactivity.setText(myprofiledata.get("lastactivity"));
				lastpost.setText(myprofiledata.get("lastpost"));
				LinearLayout layout = (LinearLayout)findViewById(R.id.tab_index_more_profile_other);
				// Clearing first keeps rows from doubling if the runnable runs again.
				layout.removeAllViews();
				Drawable top = ValvatoApp.getInstance().getResources().getDrawable(R.drawable.iphone_more_bg_top);
				Drawable bottom = ValvatoApp.getInstance().getResources().getDrawable(R.drawable.iphone_more_bg_bottom);
				RelativeLayout info = (RelativeLayout) getLayoutInflater().inflate(R.layout.profile_dialog_extra_info, null);
					((TextView)info.findViewById(R.id.profile_name)).setText("积分:");
					((TextView)info.findViewById(R.id.profile_value)).setText(myprofiledata.get("credits"));
					// The total-credits row always gets the top background, whether or not extra
					// credits exist.
					info.setBackgroundDrawable(top);
				layout.addView(info, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				if(extcreditList != null){
					// index starts at 1 so that it equals the size on the last entry; with 3
					// entries only the third gets the bottom background, and the middle rows keep
					// the layout's own background.
					int index = 1;
					int extcreditnum = extcreditList.size();
					// Rows follow HashMap iteration order, not any order from the server.
					for (Map.Entry<String, HashMap<String, String>> e : extcreditList.entrySet()) {
						RelativeLayout infoinner = (RelativeLayout) getLayoutInflater().inflate(R.layout.profile_dialog_extra_info, null);
						((TextView)infoinner.findViewById(R.id.profile_name)).setText(e.getValue().get("title")+":");
						((TextView)infoinner.findViewById(R.id.profile_value)).setText(e.getValue().get("count")+e.getValue().get("unit"));
						if(extcreditnum == index){
							infoinner.setBackgroundDrawable(bottom);
						}
						layout.addView(infoinner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						index++;
					}	
				}
				
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// The uid extra is a string; when it is null or empty, mUid stays -1.
		if(!Tools.stringIsNullOrEmpty(extras.getString("uid"))){
			mUid = Integer.valueOf(extras.getString("uid"));
		}
		mUsername = extras.getString("username");
		// init has to run after the extras are read, because load_myprofile and the chat button
		// check both use mUid.
		init();
	}

	@Override
	protected void onLoadData() {}

	@Override
	protected void onLoadCancelled() {}

}
