/*
 * Login screen: it checks the username and password fields, posts them through the login API and,
 * on success, stores the user in the cache database and app state, calls the static onlogin
 * listener and closes. Register and QQ dialogs (the pt variant when the site's ptlogin setting is
 * "1") are other routes, and each of them also sets the login user and closes on success. When the
 * server rejects a login with an invalid seccode or security-question message, checkVcode fetches
 * a form hash and verification info and, when needed, opens VscodeActivity, whose callback retries
 * the login with the verification fields. The form is locked while a request runs and handed back
 * through setClickable(true) on failure paths.
 */
package net.valvato.one.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.one.Config;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.api.dz.LoginSecureApi;
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.dialog.QQConnectDialog;
import net.valvato.one.dialog.QQPtConnectDialog;
import net.valvato.one.dialog.RegisterDialog;
import net.valvato.one.model.dz.LoginModel;
import net.valvato.one.model.dz.LoginSecureModel;
import net.valvato.one.storage.CacheDBHelper;
import net.valvato.one.widget.CustomToast;
import net.valvato.one.widget.NavigationBar;
import net.valvato.one.widget.SelectList;
import net.ellabex.www.R;

public class LoginActivity extends BaseActivity {

	private NavigationBar mNavigationBar;
	private EditText mUsername;
	private EditText mPassword;
	private Button mLogin;
	private View mRegister;
	/**
	 * When true, every LoginTask adds submodule=checkpost to its query parameters; it is set only
	 * through setCheckPost.
	 */
	private boolean submodule_checkpost = false;
	/**
	 * Index chosen in the security question list; 0 means no question, and only values above 0 add
	 * questionid and answer to the login post.
	 */
	private int login_question_selected = 0;
	private TextView mQuestion;

	/**
	 * Static listener that callers set before starting this screen; loginError is called when the
	 * user backs out, loginSuceess on each successful route. Being static, it stays set after this
	 * activity finishes.
	 */
	public static OnLogin onlogin;

	/**
	 * Captured on each login click; LoginTask reads them when it is constructed, so retries after
	 * verification reuse the same credentials.
	 */
	private String loginusername;
	private String loginpassword;

	public static interface OnLogin {
		void loginSuceess();

		void loginError();
	}

	private View.OnClickListener loginclick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Config.getInstance().addStat("my.login");
			Tools.hideSoftInput(LoginActivity.this, mUsername);
			loginusername = mUsername.getText().toString();
			loginpassword = mPassword.getText().toString();
			// The username is checked first, so when both fields are empty only the username toast
			// appears.
			if (loginusername.equals("") || loginpassword.equals("")) {
				if (loginusername.equals("")) {
					CustomToast.getInstance(LoginActivity.this).show("用户名不能为空!",
							CustomToast.TOAST_ICON_ERROR, 3);
				} else if (loginpassword.equals("")) {
					CustomToast.getInstance(LoginActivity.this).show("密码不能为空!",
							CustomToast.TOAST_ICON_ERROR, 3);
				}
			} else {
				if (Config.getInstance().mAppInfo.isNetworkAvaliable()) {
					mUsername.setFocusable(false);
					mPassword.setFocusable(false);
					mLogin.setClickable(false);
					showLoading("登录中");
					// The first attempt carries no extra parameters; the verification round starts
					// only after the server answers with an invalid seccode or secqaa message.
					new LoginTask(null, submodule_checkpost).execute();
				} else {
					CustomToast.getInstance(LoginActivity.this).show(
							"请您连接网络后重试!", CustomToast.TOAST_ICON_ERROR,
							3);
				}
			}

		}

	};

	private void initNavigationBar() {
		mNavigationBar = (NavigationBar) findViewById(R.id.navigationbar);
		mNavigationBar.setTitle("登录");
		mNavigationBar.setOnLeftBtnClicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving through the navigation bar counts as a failed login for the listener.
				if (onlogin != null) {
					onlogin.loginError();
				}
				finish();
			}
		}, 0, "返回");
	}

	private void initContentUI() {
		mUsername = (EditText) findViewById(R.id.username);
		mPassword = (EditText) findViewById(R.id.password);
		mLogin = (Button) findViewById(R.id.login);
		mLogin.setOnClickListener(loginclick);
		RelativeLayout qqbox = (RelativeLayout) findViewById(R.id.qq_login_box);
		View qqlogintext = findViewById(R.id.qqlogin_text);
		// The QQ entry is hidden only when neither QQ Connect nor pt login is enabled for the
		// site.
		if (!Config.getInstance().mSiteInfo.isQQConnect()
				&& !Config.getInstance().mSiteInfo.getPtlogin().equals("1")) {
			qqbox.setVisibility(RelativeLayout.GONE);
			qqlogintext.setVisibility(RelativeLayout.GONE);
		}
		// With pt login the password panel is made INVISIBLE rather than GONE, so it keeps its
		// layout space while the QQ box stays the usable route.
		if (Config.getInstance().mSiteInfo.getPtlogin().equals("1")) {
			RelativeLayout lp = (RelativeLayout) findViewById(R.id.login_panel);
			View lt = findViewById(R.id.qqlogin_text);
			lp.setVisibility(RelativeLayout.INVISIBLE);
			lt.setVisibility(RelativeLayout.INVISIBLE);
		}
		mRegister = findViewById(R.id.register);
		mRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				RegisterDialog rd = new RegisterDialog(LoginActivity.this);
				rd.setOnLogin(new RegisterDialog.OnLogin() {

					@Override
					public void loginSuceess(LoginModel loginResult) {
						// 登陆成功后，同时让父窗口也关闭,返回成功登陆
						if (onlogin != null) {
							// The register dialog's success closes this screen as well, after the
							// listener and app state are updated.
							onlogin.loginSuceess();
						}
						ValvatoApp.setLoginUser(loginResult);
						finish();
					}

					@Override
					public void loginError() {
						if (onlogin != null) {
							onlogin.loginError();
						}
					}
				});
				rd.show();
			}
		});

		final View answer = this.findViewById(R.id.answer);
		mQuestion = (TextView) this.findViewById(R.id.question);
		mQuestion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Padding is two thirds of the dimension, truncated to int: a 31px dimension gives
				// 31 / 1.5 = 20.67, stored as 20.
				int padding = (int) (LoginActivity.this.getResources()
						.getDimensionPixelSize(R.dimen.login_question_padding_left) / 1.5);
				mQuestion
						.setBackgroundDrawable(LoginActivity.this.getResources()
								.getDrawable(R.drawable.iphone_more_bg_medium));
				mQuestion.setPadding(padding, 0, padding, 0);
				final ArrayList<String> quTitles = new ArrayList<String>();
				ArrayList<String> quIds = new ArrayList<String>();
				// Eight entries are built from the string resources security_question_0 to
				// security_question_7, with the values "0" to "7", so the selected value maps
				// straight to login_question_selected.
				for (int i = 0; i < 8; i++) {
					quTitles.add(Tools.getStringByName(LoginActivity.this,
							"security_question_" + i));
					quIds.add(i + "");
				}
				final SelectList questionselecter = new SelectList(
						LoginActivity.this,
						LoginActivity.this
								.findViewById(R.id.RelativeLayout_textbox),
						mQuestion, quTitles, quIds);
				questionselecter.popupWindowShowing();
				questionselecter.setOnSelected(new SelectList.DeleteData() {
					@Override
					public void deletePosition(int position) {
					}

					@Override
					public void selected(int position) {
						mQuestion.setText(questionselecter.data.get(position));
						// A value above 0 shows the answer field with the medium background; 0
						// hides it and uses the bottom background, which matches a box with
						// nothing below it.
						login_question_selected = Integer.parseInt(questionselecter
								.getSelectedValue());

						// 设置背景
						if (login_question_selected > 0) {
							answer.setVisibility(View.VISIBLE);
							mQuestion
									.setBackgroundDrawable(LoginActivity.this
											.getResources()
											.getDrawable(
													R.drawable.iphone_more_bg_medium));
						} else {
							answer.setVisibility(View.GONE);
							mQuestion
									.setBackgroundDrawable(LoginActivity.this
											.getResources()
											.getDrawable(
													R.drawable.iphone_more_bg_bottom));
						}
						mQuestion.setPadding(padding, 0, padding, 0);
					}
				});
			}

		});

		View qqloginbox = findViewById(R.id.qq_login_box);
		qqloginbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean ptlogin = Config.getInstance().mSiteInfo.getPtlogin()
						.equals("1") ? true : false;
				if (ptlogin) {
					QQPtConnectDialog qqd = new QQPtConnectDialog(
							LoginActivity.this);
					// The pt dialog always runs in checkpost mode, whatever submodule_checkpost
					// holds.
					qqd.setCheckPost(true);
					qqd.setOnLogin(new QQPtConnectDialog.OnLogin() {

						@Override
						public void loginSuceess(LoginModel loginResult) {
							ValvatoApp.setLoginUser(loginResult);
							if (onlogin != null) {
								onlogin.loginSuceess();
							}
							CustomToast.getInstance(LoginActivity.this).show(
									"欢迎回来! " + loginResult.getUsername(),
									CustomToast.TOAST_ICON_SUCCESS,
									3);
							finish();
						}

						// A pt login failure shows no toast and does not call onlogin, so the
						// screen stays open for another try.
						@Override
						public void loginError() {
						}
					});
					qqd.show();
				} else {
					QQConnectDialog qcd = new QQConnectDialog(
							LoginActivity.this);
					qcd.setOnLogin(new QQConnectDialog.OnLogin() {

						@Override
						public void loginSuceess(LoginModel loginResult) {
							// 登陆成功后，同时让父窗口也关闭,返回成功登陆
							if (onlogin != null) {
								onlogin.loginSuceess();
							}
							ValvatoApp.setLoginUser(loginResult);
							CustomToast.getInstance(LoginActivity.this).show(
									"欢迎回来! " + loginResult.getUsername(),
									CustomToast.TOAST_ICON_SUCCESS,
									3);
							finish();
						}

						@Override
						public void loginError() {
							CustomToast.getInstance(LoginActivity.this).show(
									"QQ登录失败", CustomToast.TOAST_ICON_INFO,
									3);
						}
					});
					qcd.show();
				}
			}

		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		CookieSyncManager.createInstance(this); // 加载cookies
		initNavigationBar();
		initContentUI();
	}

	public void setCheckPost(boolean checkPost) {
		submodule_checkpost = checkPost;
	}

	/**
	 * Set by checkVcode() and cleared when the verification screen reports an error or after one
	 * failed login response; while it is true, a failed login response shows its message.
	 */
	private boolean checkVcode = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key is handled like the navigation back button: the listener gets
		// loginError and the screen closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (onlogin != null) {
				onlogin.loginError();
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onLoadCancelled() {

	}

	@Override
	protected void onLoadData() {

	}

	/**
	 * Used on the failure paths to hand the fields and the button back to the user, or to lock
	 * them with false.
	 */
	public void setClickable(boolean flag) {
		mUsername.setFocusableInTouchMode(flag);
		mUsername.setClickable(flag);
		mPassword.setFocusableInTouchMode(flag);
		mPassword.setClickable(flag);
		mLogin.setClickable(flag);
	}

	/**
	 * Starts a verification round: it requests login security info with type=login, secversion=3
	 * and force=1, and checkVodeTaskListener decides whether a captcha or question screen is
	 * needed before logging in again.
	 */
	public void checkVcode() {
		checkVcode = true;
		LoginSecureApi api = ApiFactory.getInstance().getLoginSecureApi(false,
				false);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("type", "login");
		params.put("debug", "1");
		params.put("secversion", "3");
		params.put("force", "1");
		api.asyncRequest(params, checkVodeTaskListener, true);
	}

	private AsyncListener<LoginSecureModel> checkVodeTaskListener = new AsyncListener<LoginSecureModel>() {

		@Override
		public void onProgressUpdate(LoginSecureModel progress, boolean cache) {
		}

		@Override
		public void onFailed(String message) {
			setClickable(true);
			CustomToast.getInstance(LoginActivity.this).show("网络不给力!",
					CustomToast.TOAST_ICON_INFO, 3);
		}

		@Override
		public void onSucceed(final LoginSecureModel result, boolean cache) {
			// With no result or no message, the login is retried directly without verification
			// fields.
			if (result != null && result.getMsg() != null) {
				try {
					// The form hash and cookie prefix go onto the current login user, where the
					// next LoginTask constructor picks up the form hash. Any exception in this
					// block unlocks the form and shows the network toast.
					LoginModel LoginInfo = ValvatoApp.getLoginUser();
					LoginInfo.setFormHash(result.getFormhash());
					LoginInfo.setCookiepre(result.getCookiepre());
					DEBUG.d("==============COOKIE PRE=============="
							+ result.getCookiepre());
					DEBUG.d("==============VCODE URL=============="
							+ result.getSeccodeurl());
					// With neither a captcha URL nor a question to answer, the login is retried at
					// once with no verification fields.
					if (result.getSeccodeurl().equals("")
							&& result.getSecqaa().equals("")) {
						// 不需要验证码
						new LoginTask(null, submodule_checkpost).execute();
					} else {
						// 请求验证码
						Intent intent = new Intent();
						intent.setClass(LoginActivity.this, VscodeActivity.class);
						intent.putExtra("seccodeurl", result.getSeccodeurl());
						intent.putExtra("secqaa", result.getSecqaa());
						// Static callback assigned before the activity starts; VscodeActivity
						// reports the user's input through it.
						VscodeActivity.onvcode = new VscodeActivity.onVcode() {
							@Override
							public void VcodeError() {
								checkVcode = false;
								setClickable(true);
							}

							@Override
							public void VcodeSuceess(String seccode,
									String secanswer) {
								HashMap<String, Object> params = new HashMap<String, Object>();
								// A non-empty sechash is sent under three keys: sechash,
								// seccodehash and secqaahash.
								if (!result.getSechash().equals("")) {
									params.put("sechash", result.getSechash());
									params.put("seccodehash",
											result.getSechash());
									params.put("secqaahash",
											result.getSechash());
								}

								// Only non-empty entries are added, so answering just one of the
								// two checks sends just that field.
								if (!seccode.equals("")) {
									params.put("seccodeverify", seccode);
								}
								if (!secanswer.equals("")) {
									params.put("secanswer", secanswer);
								}
								DEBUG.d("===========seccodeverify=========" + seccode + "======secanswer=====" + secanswer);
								new LoginTask(params, submodule_checkpost)
										.execute();
							}
						};
						startActivity(intent);
					}
				} catch (Exception e) {
					setClickable(true);
					CustomToast.getInstance(LoginActivity.this).show("网络不给力!",
							CustomToast.TOAST_ICON_INFO, 3);
				}
			} else {
				new LoginTask(null, submodule_checkpost).execute();
			}
		}

	};

	private class LoginTask {

		private HashMap<String, Object> paramsList = null;
		private HashMap<String, Object> postparams = null;

		/**
		 * @param data
		 *            附加的请求参数，可为 null
		 * @param checkpost
		 *            是否加入 submodule=checkpost
		 */
		public LoginTask(HashMap<String, Object> data, boolean checkpost) {
			// A map passed in is filled in place with the login fields rather than copied.
			paramsList = data;
			if (paramsList == null) {
				paramsList = new HashMap<String, Object>();
			}
			// These go as request parameters, while the credentials, form hash and question answer
			// go in postparams.
			paramsList.put("loginsubmit", "yes");
			paramsList.put("loginfield", "auto");
			if (checkpost)
				paramsList.put("submodule", "checkpost");
			postparams = new HashMap<String, Object>();
			postparams.put("username", loginusername);
			postparams.put("password", loginpassword);
			LoginModel LoginInfo = ValvatoApp.getLoginUser();
			// The form hash is sent only when the login user holds a non-empty one, as set by a
			// successful checkVcode response.
			if (!LoginInfo.getFormHash().equals("")) {
				postparams.put("formhash", LoginInfo.getFormHash());
			}
			if (login_question_selected > 0) {
				postparams.put("questionid",
						String.valueOf(login_question_selected));
				// The answer text is read when the task is constructed, so later edits to the
				// field do not affect this attempt.
				postparams.put("answer",
						((EditText) LoginActivity.this.findViewById(R.id.answer))
								.getText().toString());
			}
		}

		public void execute() {
			AsyncListener<LoginModel> listener = new AsyncListener<LoginModel>() {

				@Override
				public void onProgressUpdate(LoginModel progress, boolean cache) {
				}

				@Override
				public void onFailed(String message) {
					dismissLoading();
					setClickable(true);
					CustomToast.getInstance(LoginActivity.this).show(message,
							CustomToast.TOAST_ICON_INFO, 3);
				}

				@Override
				public void onSucceed(LoginModel result, boolean cache) {
					dismissLoading();
					DEBUG.d("login result:" + result);
					// A response without res only unlocks the form and shows no message.
					if (result.getRes() != null) {
						// Success is decided by messageval containing "succeed"; any other value
						// takes the failure branch below.
						if (result.getMessageval().contains("succeed")) {
							CacheDBHelper.getInstance().saveLoginUser(
									result);
							ValvatoApp.setLoginUser(result);
							if (onlogin != null) {
								onlogin.loginSuceess();
							}
							CustomToast.getInstance(LoginActivity.this)
									.show("欢迎回来! " + result.getUsername(),
											CustomToast.TOAST_ICON_SUCCESS,
											3);
							finish();
						} else {
							DEBUG.d("======checkVcode====="+checkVcode);
							if (checkVcode) {
								CustomToast.getInstance(LoginActivity.this)
										.show(result.getMessagestr(),
												CustomToast.TOAST_ICON_INFO,
												3);
								checkVcode = false;
							}
							// An invalid seccode or question answer starts a new verification
							// round instead of unlocking the form; any other failure shows the
							// server message and unlocks.
							if (result.getMessageval().equals(
									"submit_secqaa_invalid")
									|| result.getMessageval().equals(
											"submit_seccode_invalid")) {
								checkVcode();
							} else {
								CustomToast.getInstance(LoginActivity.this)
										.show(result.getMessagestr(),
												CustomToast.TOAST_ICON_INFO,
												3);
								setClickable(true);
							}
						}
					} else {
						setClickable(true);
					}
				}
			};
			// A login API object is fetched for each attempt, and the query and post maps are
			// passed separately.
			ApiFactory.getInstance().getLoginApi(false,
					false).asyncRequest(paramsList, postparams, listener);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Because every close path goes through finish, each one plays the slide-out-to-bottom
		// animation.
		overridePendingTransition(R.anim.slide_static,
				R.anim.slide_out_to_bottom);
	}
}
