/*
 * Application entry point that sets up storage, configuration, the HTTP state listener,
 * connectivity tracking and the polling service at start, and holds the process-wide login user.
 * getLoginUser loads that user lazily from the cache database and falls back to a saved guest
 * user. setLoginUser and initGuestUser also copy the chosen user into Config's UserInfo, so
 * request parameters follow it.
 */
package net.valvato.one.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.stat.StatService;

import net.valvato.framework.http.HttpClient;
import net.valvato.framework.http.HttpConnStateListener;
import net.valvato.one.Config;
import net.valvato.one.model.dz.LoginModel;
import net.valvato.one.service.PullingService;
import net.valvato.one.service.PullingUtils;
import net.valvato.one.storage.CacheDBHelper;
import net.valvato.one.storage.Database;

public class ValvatoApp extends Application implements HttpConnStateListener {

    private static ValvatoApp mInstance;

    private static LoginModel mloginUser = null;

    /**
     * Keeps Config's network state current: a connected WIFI or MOBILE network sets the matching
     * state, no connected network sets NET_INVALID, and a connected network of any other type
     * leaves the previous state as it was.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connManager =
                        (ConnectivityManager) ValvatoApp.getInstance().getSystemService(
                                Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();

                if (activeNetInfo != null && activeNetInfo.isConnected()) {
                    String type = activeNetInfo.getTypeName();
                    if (type.equalsIgnoreCase("WIFI")) {
                        Config.getInstance().mAppInfo.mNetworkState = AppInfo.NetworkState.NET_WIFI;
                    } else if (type.equalsIgnoreCase("MOBILE")) {
                        Config.getInstance().mAppInfo.mNetworkState = AppInfo.NetworkState.NET_2G3G;
                    }
                } else {
                    Config.getInstance().mAppInfo.mNetworkState = AppInfo.NetworkState.NET_INVALID;
                }
            }
        };
    };

    /**
     * Null until onCreate has run.
     */
    public static ValvatoApp getInstance() {
        return mInstance;
    }

    /**
     * Only calls made while no user is held read the database; later calls return the held model.
     */
    public static LoginModel getLoginUser() {
        if (mloginUser == null) {
            mloginUser = CacheDBHelper.getInstance().getLoginUser();
            if (mloginUser == null) {
                initGuestUser();
            }
        }
        return mloginUser;
    }

    public static void initGuestUser() {
        // The guest has uid 0, cleared login cookies and no moderator flag. It is saved so that
        // later starts load it from the cache, and it is loaded into UserInfo, which then reports
        // not logged in.
        mloginUser = new LoginModel();
        mloginUser.setUid(0);
        mloginUser.setUsername("");
        mloginUser.setGroupid(7);
        mloginUser.clearLoginCookie();
        mloginUser.setIsModerator(false);
        CacheDBHelper.getInstance().saveLoginUser(mloginUser);
        Config.getInstance().mUserInfo.LoadUserInfo(mloginUser);
    }

    public static void setLoginUser(LoginModel loginUser) {
        // Unlike initGuestUser, this writes nothing to the cache database.
        mloginUser = loginUser;
        Config.getInstance().mUserInfo.LoadUserInfo(mloginUser);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, because later code such as the connectivity receiver reaches the application
        // through getInstance.
        mInstance = this;

        StatService.trackCustomEvent(this, "onCreate", "");

        // Database and Config are set up before the listener and receiver are registered, so the
        // receiver's writes to Config find it initialised.
        Database.createDB(this);

        Config.initialize(this);

        HttpClient.getInstance().setHttpConnStateListener(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, intentFilter);

        PullingUtils.startPullingService(this, 300, PullingService.class, PullingService.ACTION);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onDownloadFinish(String path, long totalSize) {
    }

    @Override
    public void onConnectionFailed() {

    }

    @Override
    public void onRequestFinish() {

    }

    public void sendPollingService() {
    }

    public void stopPollingService() {
    }
}
