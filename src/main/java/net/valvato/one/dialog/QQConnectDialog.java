package net.valvato.one.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.net.URLDecoder;

import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.one.Config;
import net.valvato.one.model.dz.LoginModel;
import net.valvato.one.widget.CustomToast;
import net.valvato.one.widget.DWebView;
import net.valvato.one.widget.NavigationBar;
import net.ellabex.www.R;

import org.json.JSONException;
import org.json.JSONObject;

public class QQConnectDialog extends Dialog {
	private NavigationBar mNavigationBar; // 导航栏
	
	private BaseActivity context;
	
	/**
	 * 网站的根路径
	 */
	private String siteUrl = Config.getInstance().mSiteInfo.mSiteUrl;
	protected String startUrl;

	private View loading;
	private String bindUrl;
	
	private DWebView webview;
	private CookieManager cm;
	private String refererUrl = "Mobile_Android";

	public QQConnectDialog(BaseActivity activity) {
		super(activity, R.style.ResizableDialogTheme);
		context = activity;
	}
	
	public void loadUrl(String url){
		webview.loadUrl(url);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_dialog);
		mNavigationBar = (NavigationBar) findViewById(R.id.navigationbar);
		mNavigationBar.setOnLeftBtnClicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		}, 0, "返回");
		loading = findViewById(R.id.loading);
		webview = (DWebView)findViewById(R.id.custom_webview);
		webview._init(context);
		webview._initWebChromeClient();
		webview._initWebViewClient();
		cm = webview.getCookieManager();// 取得当前的cookiemanager 
		webview.setOnPageLoad(new DWebView.onPageLoad() {
			@Override
			public void pageStart(WebView paramWebView, String paramString) {
				loading.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void pageFinished(WebView paramWebView, String paramString) {
				loading.setVisibility(View.GONE);
			}
			
			@Override
			public void pageError() {
				loading.setVisibility(View.GONE);
			}
		});
		webview.clearCache(true);// 清除缓存
		webview._addJavascriptInterFace(this);// 为webview添加JS接口
		
			 startUrl = siteUrl+"/connect.php?mod=login&op=init&mobile=no&oauth_style=mobile&referer="+refererUrl;
			 
			 // All cookies are removed, so each login starts without an earlier session.
			 cm.removeAllCookie();//删除所有cookie
			 // 拦截 valvato:// 回调地址，处理登录结果
			 webview.setOnPageLoad(new DWebView.onPageLoad() {
				@Override
				public void pageStart(WebView paramWebView, String paramString) {
					if(paramString.lastIndexOf("valvato://") > -1){
						LoginModel user = null;
						String[] message = paramString.split("\\/\\/");
						message[2] = URLDecoder.decode(message[2]);
						if(message.length > 3){
							message[3] = URLDecoder.decode(message[3]);
						}
						DEBUG.d("oooo message[0]"+message[0] + "|" + "message[1]"+message[1] + "|" +"message[2]"+message[2]);
						
						
						if (message[1].contains("login_succeed")
								|| message[1].contains("register_succeed")) {
							JSONObject retObject;
							JSONObject loginObject = null;
							try {
								// A parse error is only printed; loginObject stays null, so the
								// flow goes on to the bind page.
								retObject = new JSONObject(message[3]);
								loginObject = retObject.optJSONObject("Variables");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (loginObject != null && !Tools.stringIsNullOrEmpty(
									loginObject.optString("auth")
							 ) && !loginObject.optString("auth").equals("null")) {
								user = new LoginModel(loginObject);
								if (onlogin != null) {
									onlogin.loginSuceess(user);
								}
								loading.setVisibility(View.GONE);
								dismiss();
							} else {
								// bindUrl is kept so that a later error result reloads the bind
								// page instead of the start page.
								bindUrl = siteUrl+"/api/mobile/index.php?module=connect&mobilemessage=1";
								loadUrl(bindUrl);
							}
						} else {
							DEBUG.i("oooo bind error");
							// Any other result shows the decoded message in an error toast.
							CustomToast.getInstance(context).show(message[2],CustomToast.TOAST_ICON_ERROR,3);

							loading.setVisibility(View.GONE);
							loadUrl(bindUrl != null ? bindUrl : startUrl);
						}
					}
				}
				@Override
				public void pageFinished(WebView paramWebView, String paramString) {
				}
				@Override
				public void pageError() {
				}
			}); 
	}
	
	private OnLogin onlogin = null;
	/**
	 * This class calls only loginSuceess, and only when a listener has been set.
	 */
	public interface OnLogin {
		void loginError();

		void loginSuceess(LoginModel loginModel);
	}

	public void setOnLogin(OnLogin listener) {
		onlogin = listener;
	}

	@Override
	public void show() {
		// On first display super.show runs onCreate, so loading and startUrl are set before this
		// line uses them.
		super.show();
		loading.setVisibility(View.GONE);
		loadUrl(startUrl);
	}
}
