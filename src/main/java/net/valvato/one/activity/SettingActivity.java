/*
 * Shows the settings screen for the uid passed in the intent. init wires up the navigation bar,
 * the thread-sort label, feedback, the image-mode and notice switches, cache clearing and the
 * bottom button. Each switch change is written to CacheDBHelper and copied into a Config field so
 * that both agree. buttonStatus turns the bottom button into a logout button when the uid matches
 * the logged-in user. Otherwise it becomes a message button that sends guests to login.
 */
package net.valvato.one.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.valvato.framework.tools.ImageLoader;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.one.Config;
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.storage.CacheDBHelper;
import net.valvato.one.widget.CustomToast;
import net.valvato.one.widget.NavigationBar;
import net.valvato.one.widget.SwitchView;
import net.ellabex.www.R;

public class SettingActivity extends BaseActivity {

	public static interface OnSettingChangeListener {
		void onSettingChanged();
	}

	private TextView thread_sort_show;
	private NavigationBar mNavigationBar;
	private int mUid;
	private Button logout_btn;

	/**
	 * Re-reads the stored sort order into its label when notified.
	 */
	OnSettingChangeListener onSettingChangeListener = new OnSettingChangeListener() {
		@Override
		public void onSettingChanged() {
			refreshView();
		}
	};

	private void buttonStatus() {
		// Captured once per call. loginSuceess calls buttonStatus again, so the button is rebound
		// with the new uid.
		final int uid = ValvatoApp.getLoginUser().getUid();
		// Matching uids mean this is the user's own settings, so the button logs out.
		if (mUid == uid) {
			logout_btn.setText("退出帐号");
			logout_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_logoutConfirm();

				}
			});
		} else {
			// Hidden here, but init sets it visible as soon as buttonStatus returns.
			logout_btn.setVisibility(View.GONE);
			logout_btn.setText("发送私信");
			logout_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only guests get a response; for a logged-in uid this handler does nothing.
					if (uid < 1) {
						CustomToast.getInstance(ValvatoApp.getInstance()).show("对不起您没有登录", CustomToast.TOAST_ICON_ERROR, 3);
						LoginActivity.onlogin = new LoginActivity.OnLogin() {
							@Override
							public void loginSuceess() {
								// Rebinding after login turns the button into logout if the new
								// user matches mUid.
								buttonStatus();
								if (mUid == ValvatoApp.getLoginUser().getUid()) {
									CustomToast.getInstance(SettingActivity.this).show("抱歉，您不能给自己发短消息", CustomToast.TOAST_ICON_ERROR, 3);
								}
							}

							@Override
							public void loginError() {
							}
						};
						Intent intent = new Intent();
						intent.setClass(SettingActivity.this, LoginActivity.class);
						startActivity(intent);
					}
				}
			});
		}
	}

	private void refreshView() {
		String thread_sort = CacheDBHelper.getInstance().getValue("thread_sort");
		// A missing value or "dateline_sort" shows publish-time order; any other stored value
		// shows reply-time order.
		if (Tools.stringIsNullOrEmpty(thread_sort) || thread_sort.equals("dateline_sort")) {
			thread_sort_show.setText("按发布时间排序");
		} else {
			thread_sort_show.setText("按回复时间排序");
		}
	}

	public void _logoutConfirm() {
		new AlertDialog.Builder(this).setTitle("系统提示").setMessage("注销登录吗？").setIcon(R.drawable.ic_launcher).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Resets to a guest and clears the static login callback, so a callback left by an
				// earlier screen cannot run after the next login. It then opens login and closes
				// settings.
				ValvatoApp.initGuestUser();
				CustomToast.getInstance(ValvatoApp.getInstance()).show("成功退出账号", CustomToast.TOAST_ICON_SUCCESS, 3);
				LoginActivity.onlogin = null;
				Intent intent = new Intent();
				intent.setClass(SettingActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}

	protected void init() {
		mNavigationBar = (NavigationBar) findViewById(R.id.navigationbar);
		mNavigationBar.setTitle("设置");
		mNavigationBar.setOnLeftBtnClicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}, 0, "返回");
		thread_sort_show = (TextView) findViewById(R.id.thread_sort_show);
		refreshView();
		findViewById(R.id.feedback_group).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SettingActivity.this, FeedbackActivity.class);
				startActivity(intent);
			}
		});
		final SwitchView image_mode_show = (SwitchView) findViewById(R.id.image_mode_show);
		image_mode_show.setOnChangedListener(new SwitchView.OnChangedListener() {
			@Override
			public void OnChanged(SwitchView v, boolean ischecked) {
				image_mode_show.setChecked(ischecked);
				// The stored value is inverted: checked saves 0, unchecked saves 1, while the
				// Config flag takes the checked state as it is.
				CacheDBHelper.getInstance().savePicMod(ischecked ? 0 : 1);
				Config.getInstance().mAppInfo.m2g3gNoImage = ischecked;
			}
		});
		// The starting state comes from the Config flag, not from the stored value.
		image_mode_show.setChecked(Config.getInstance().mAppInfo.m2g3gNoImage);
		final SwitchView notice_check = (SwitchView) findViewById(R.id.notice_check);
		notice_check.setOnChangedListener(new SwitchView.OnChangedListener() {
			@Override
			public void OnChanged(SwitchView v, boolean ischecked) {
				notice_check.setChecked(ischecked);
				// Unlike image mode, checked saves 1 here, and 1 is read back as on.
				CacheDBHelper.getInstance().saveNoticeCheck(ischecked ? 1 : 0);
				Config.NOTICE_CHECK = ischecked;
			}
		});
		notice_check.setChecked(CacheDBHelper.getInstance().getNoticeCheck() == 1);

		findViewById(R.id.clear_cache_group).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SettingActivity.this).setTitle("系统提示").setMessage("清除缓存吗？").setIcon(R.drawable.ic_launcher).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (SettingActivity.this != null) {
							// Clears only the image cache; the settings kept in CacheDBHelper
							// stay.
							ImageLoader.cleanImageCache(SettingActivity.this);
							CustomToast.getInstance(SettingActivity.this).show("清除缓存成功!", CustomToast.TOAST_ICON_SUCCESS, 3);
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
			}
		});
		logout_btn = (Button) findViewById(R.id.logout);
		buttonStatus();
		// The button is visible in both branches, which also undoes the hide in the message
		// branch.
		logout_btn.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init, because init looks up its views.
		setContentView(R.layout.activity_setting);
		// Bundle.getInt returns 0 when the key is missing, which would match a logged-in uid of 0.
		mUid = getIntent().getExtras().getInt("uid");
		init();
	}

	@Override
	protected void onLoadData() {
	}

	@Override
	protected void onLoadCancelled() {
	}

}
