/*
 * Holds app-wide settings: static screen metrics, version values and flags, plus one lazily
 * created Config that carries user, site and app info and the Context used for stat events.
 * initialize must run before addStat or before reading the metrics, version or site fields. It
 * fills them from the display metrics, string resources and the cache database, and any later
 * calls are ignored.
 */
package net.valvato.one;

import android.content.Context;
import android.util.DisplayMetrics;

import com.tencent.stat.StatService;

import net.valvato.framework.tools.Tools;
import net.valvato.one.app.AppInfo;
import net.valvato.one.app.SiteInfo;
import net.valvato.one.app.UserInfo;
import net.valvato.one.storage.CacheDBHelper;
import net.ellabex.www.R;

public class Config {

	/**
	 * 初始化,确认设定区域
	 */

	public static void initialize(Context context) {
		// Only the first call's Context is stored; later calls with another Context change
		// nothing.
		if (!isInitialized) {
			getInstance().mContext = context;
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// For example, a density of 2.0 means 1 dp equals 2 pixels; the width and height are
			// in raw pixels.
			DENSITY = dm.density;
			SCREEN_WIDTH = dm.widthPixels;
			SCREEN_HEIGHT = dm.heightPixels;
			VERSION_CODE = Tools.getVersionCode(context);
			VERSION_NAME = context.getString(R.string.version_name);
			Tools.setConfigIsShowPic();
			// Overrides the default true; the flag stays on only when the stored value is exactly
			// 1.
			NOTICE_CHECK = CacheDBHelper.getInstance().getNoticeCheck() == 1;
			getInstance().mSiteInfo.mSiteAppId = context.getString(R.string.site_id);
			getInstance().mSiteInfo.mSiteName = context.getString(R.string.app_name);
			getInstance().mSiteInfo.mSiteUrl = context.getString(R.string.site_url);
			getInstance().mSiteInfo.mPtlogin = context.getString(R.string.is_ptlogin);

			isInitialized = true;
		}
	}

	/**
	 * 获取Config 实例
	 * 
	 * @return Config
	 */
	public static synchronized Config getInstance() {

		// Synchronized so that concurrent first calls share a single instance.
		if (mInstance == null) {
			mInstance = new Config();
		}
		return mInstance;
	}

	// 屏幕密度
	public static float DENSITY;
	// App版本号
	public static int VERSION_CODE;
	// App版本名称
	public static String VERSION_NAME = "";
	// 屏幕宽度
	public static int SCREEN_WIDTH;
	// 屏幕高度
	public static int SCREEN_HEIGHT;
	// REST api 校验用签名
	public static String PRIVATE_KEY;
	// 第三方应用REST api 校验用签名
	public static String PLATRD_PRIVATE_KEY;
	// 通知检查开关
	public static boolean NOTICE_CHECK = true;
	// 通知检查时间间隔
	public static int POLLING_TIME_SLOT = 10;

	// App是否在前台
	public static boolean IS_APP_FOREGROUND;

	private static boolean isInitialized = false;

	private Context mContext;

	private static Config mInstance;

	public static final String CHAR_SET = "gbk";
	
	/**
	 * Private because of Instance
	 */
	private Config() {
	}

	public void addStat(String actionId) {
		// Uses the Context set by initialize and always records the value "OK" under the given
		// action id.
		StatService.trackCustomEvent(mContext, actionId, "OK");
	}

	public SiteInfo getSiteInfo() {
		return mSiteInfo;
	}

	// 用户信息
	public UserInfo mUserInfo = new UserInfo();
	// 用户站点信息
	public SiteInfo mSiteInfo = new SiteInfo();
	// 用户APP信息
	public AppInfo mAppInfo = new AppInfo();
}
