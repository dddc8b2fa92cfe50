/*
 * Supplies shared behaviour for the app's screens: a static handle to the latest created activity,
 * loading, empty and error overlays placed inside a chosen container, and routing of the back key
 * and activity results to listeners that can be swapped. Back presses go first to the listener a
 * fragment registers, and reach onBackKeyEvent only when that listener does not consume them.
 * showEmpty and showError build a new InfoPage each time and wire its click to the subclass's
 * onLoadData, so tapping the message retries the load. onPause and onResume keep the global
 * foreground flag and StatService in step.
 */
package net.valvato.framework.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.stat.StatService;

import net.valvato.framework.ui.listener.OnFragmentKeyDownListener;
import net.valvato.framework.ui.widget.InfoPage;
import net.valvato.framework.ui.widget.Loading;
import net.valvato.one.Config;
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.widget.NavigationBar;
import net.ellabex.www.R;

public abstract class BaseActivity extends FragmentActivity {

    protected FragmentManager mFragmentManager;
    /**
     * When true, onDestroy also calls the application's onTerminate.
     */
    protected boolean isExitApp = false;
    protected NavigationBar mNavigationBar;

    protected Loading mLoading;
    private InfoPage mInfoPage;
    /**
     * Set by BaseFragment in its onResume; each registration replaces the earlier one.
     */
    private OnFragmentKeyDownListener mOnFragmentKeyDownListener;
    private PreferenceManager.OnActivityResultListener mOnActivityResultListener;
    /**
     * Points at the activity whose onCreate ran last; onDestroy clears it only while it still
     * points at that activity, so destroying an older screen does not wipe a newer one.
     */
    private static BaseActivity mInstance;

    public enum LoadActionType {
        FirstLoad,
        HeadRefresh,
        FooterLoad,
        ClickRefresh,
    }

    public static BaseActivity getInstance() {
        return mInstance;
    }

    /**
     * Hides the current info page before replacing it, so the old message is not left on screen
     * once mInfoPage points elsewhere.
     */
    private void setNewInfoPage(int layout_id) {
        hideError();
        mInfoPage = new InfoPage(this, (ViewGroup) findViewById(layout_id));
    }

    public void dismissLoading() {
        if (mLoading == null) {
            return;
        }
        mLoading.dismissLoading();
    }

    public PreferenceManager.OnActivityResultListener getOnActivityResultListener() {
        return mOnActivityResultListener;
    }

    /**
     * Empty and error messages share the one mInfoPage, so this method and hideError both hide
     * whichever message is current.
     */
    protected void hideEmpty() {
        if (mInfoPage == null) {
            return;
        }
        mInfoPage.hideInfo();
    }

    protected void hideError() {
        if (mInfoPage == null) {
            return;
        }
        mInfoPage.hideInfo();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The listener sees the result before the framework's own handling runs.
        if (mOnActivityResultListener != null) {
            mOnActivityResultListener.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Subclasses may override this to change the back action, returning whether they consumed the
     * key.
     */
    protected boolean onBackKeyEvent() {
        if (isExitApp) {
            finish();
        } else {
            finish();
        }
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both fields are set before super.onCreate, which is where saved fragments are restored.
        mFragmentManager = getSupportFragmentManager();
        mInstance = this;
        super.onCreate(savedInstanceState);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mInstance == this) {
            mInstance = null;
        }
        if (isExitApp) {
            ValvatoApp.getInstance().onTerminate();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back goes to the fragment listener first and to onBackKeyEvent only if that declines;
        // since the default onBackKeyEvent returns true, super.onKeyDown sees back only when an
        // override returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            boolean handled = false;

            if (mOnFragmentKeyDownListener != null) {
                handled = mOnFragmentKeyDownListener.onBackKeyDown();
            }

            if (!handled) {
                handled = onBackKeyEvent();
            }

            return handled ? handled : super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    protected abstract void onLoadCancelled();

    protected abstract void onLoadData();

    @Override
    protected void onPause() {
        super.onPause();
        // During a switch between two screens the outgoing onPause runs before the incoming
        // onResume, so the flag ends up true.
        Config.IS_APP_FOREGROUND = false;
        StatService.onPause(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        Config.IS_APP_FOREGROUND = true;
        StatService.onResume(this);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    public void setOnActivityResultListener(PreferenceManager.OnActivityResultListener onActivityResultListener) {
        mOnActivityResultListener = onActivityResultListener;
    }

    public void setOnFragmentKeyDownListener(OnFragmentKeyDownListener listener) {
        mOnFragmentKeyDownListener = listener;
    }

    protected void setOnInfoClickListener(View.OnClickListener onClickListener) {
        if (mInfoPage == null) {
            return;
        }
        mInfoPage.setOnClickListener(onClickListener);
    }


    protected void showEmpty() {
        showEmpty(null, 0, 0);
    }

    protected void showEmpty(String text, int icon_id, int layout_id) {
        // A layout_id of 0 selects activity_base_layout and an icon_id of 0 selects
        // icon_loading_failed; for example, showEmpty() passes 0 and 0 and so gets both defaults.
        int layout = layout_id == 0 ? R.id.activity_base_layout : layout_id;
        setNewInfoPage(layout);
        String infoText = text == null ? getString(R.string.default_empty_text) : text;
        if (mInfoPage == null) {
            return;
        }
        int icon = icon_id == 0 ? R.drawable.icon_loading_failed : icon_id;
        mInfoPage.showInfo(infoText, icon);

        // Tapping the message starts a new load through the subclass and then hides the message.
        setOnInfoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoadData();
                hideEmpty();
            }
        });
    }

    protected void showError() {
        showError(null);
    }

    protected void showError(int layout_id) {
        showError(null, layout_id);
    }

    protected void showError(String text) {
        showError(text, R.id.activity_base_layout);
    }


    protected void showError(String text, int layout_id) {
        // layout_id is used as given here; only the one-argument overloads fill in
        // activity_base_layout.
        setNewInfoPage(layout_id);
        String infoText = text == null ? getString(R.string.default_error_text) : text;
        if (mInfoPage == null) {
            return;
        }
        mInfoPage.showInfo(infoText, R.drawable.icon_loading_failed);

        setOnInfoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoadData();
                hideError();
            }
        });

    }

    public void showLoading(String text) {
        showLoading(text, R.id.activity_base_layout);
    }

    public void showLoading(String text, int layout_id) {
        // The previous spinner is dismissed before mLoading is replaced, so it is not left
        // showing.
        dismissLoading();
        mLoading = new Loading(this, (ViewGroup) findViewById(layout_id));
        String loadText = text == null ? getString(R.string.loading_text) : text;
        mLoading.showLoading(loadText);
    }

    /*
    *显示头部导航栏的文字
     */
    public void updateNavigationBarTitle(String title) {
        // Relies on a subclass having assigned mNavigationBar, since this class never assigns it.
        mNavigationBar.setTitle(title);
    }

}
