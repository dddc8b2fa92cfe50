/*
 * Hosts the home screen: a three-tab bar whose selection swaps the fragment inside one container,
 * for hot threads, forum sections and a personal page. Each show method uses the same steps: it
 * detaches whatever fragment occupies the container, then adds the tab's fragment the first time
 * it is shown or reattaches the instance cached in mFragments afterwards, so each tab's fragment
 * is built once. Choosing the personal tab with no logged-in user opens the login screen and
 * registers a static callback that either shows the personal page or restores the earlier tab. On
 * creation it also requests site info and copies fields of the reply into Config and the cache
 * database. Exiting takes two back presses within three seconds.
 */
package net.valvato.one.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.one.Config;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.fragment.ForumFragment;
import net.valvato.one.fragment.MineFragment;
import net.valvato.one.fragment.ThreadFragment;
import net.valvato.one.listener.OnTabBarNewsListener;
import net.valvato.one.model.dz.CheckModel;
import net.valvato.one.model.dz.LoginModel;
import net.valvato.one.storage.CacheDBHelper;
import net.valvato.one.widget.CustomToast;
import net.valvato.one.widget.NavigationBar;
import net.valvato.one.widget.TabBar;
import net.ellabex.www.R;

public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener,
        OnTabBarNewsListener {
    private NavigationBar mNavigationBar;
    private TabBar mTabBar;
    private TabType mCurrentTabType;
    private TabType mOldTabType;
    /**
     * Holds 0 when there is no recent back press and 1 during the three seconds after the first
     * press.
     */
    private int mBackCount = 0;
    private FragmentManager mFragmentManager;
    /**
     * Sized by TAB_COUNT (3) and indexed by TabType.value(); a slot stays null until its tab is
     * first shown, then keeps that fragment for reuse.
     */
    private Fragment[] mFragments = new Fragment[TabType.TAB_COUNT.value()];

    private void initData() {
        mCurrentTabType = TabType.TAB_HOT;
        mFragmentManager = getSupportFragmentManager();
    }

    private void initNavigationBar() {
        mNavigationBar = (NavigationBar) findViewById(R.id.navigationbar);
    }

    private void initTabBar() {
        mTabBar = (TabBar) findViewById(R.id.tabbar);
        ArrayList<String> tabs = new ArrayList<String>();
        tabs.add("热帖");
        tabs.add("版块");
        tabs.add("我的");

        ArrayList<Integer> drawablesUnselected = new ArrayList<Integer>();
        drawablesUnselected.add(R.drawable.widget_tabbar_hot_btn_unselected);
        drawablesUnselected.add(R.drawable.widget_tabbar_section_btn_unselected);
        drawablesUnselected.add(R.drawable.widget_tabbar_mine_btn_unselected);

        ArrayList<Integer> drawablesSelected = new ArrayList<Integer>();
        drawablesSelected.add(R.drawable.widget_tabbar_hot_btn_selected);
        drawablesSelected.add(R.drawable.widget_tabbar_section_btn_selected);
        drawablesSelected.add(R.drawable.widget_tabbar_mine_btn_selected);

        mTabBar.setTabs(tabs, drawablesUnselected, drawablesSelected);
        mTabBar.setTabTextSize(getResources().getDimension(R.dimen.tab_text_size));
        mTabBar.setOnCheckedChangeListener(this);
        // initData must run first because this reads mCurrentTabType; it is already TAB_HOT, so if
        // the selection reaches onCheckedChanged the equality guard there skips it.
        mTabBar.setSelection(mCurrentTabType.value());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initData();
        // The navigation bar must exist before showHotFragment sets its title.
        initNavigationBar();
        initTabBar();
        showHotFragment();
        //获取站点信息
        ApiFactory.getInstance().getCheckApi(false, false).asyncRequest(null, myCheckListener);
    }

    @Override
    protected boolean onBackKeyEvent() {
        boolean backKeyEvent = true;
        if (0 == mBackCount) {
            mBackCount = 1;
            CustomToast.getInstance(this).showToast("再按一次退出");
            // Each first press schedules a fresh Timer task that returns the count to 0 after 3000
            // ms, so a second press only exits if it comes within that window.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mBackCount = 0;
                }
            }, 3000);
        } else if (1 == mBackCount) {
            // The inherited exit flag is set before the base handler runs, only on the confirming
            // second press.
            isExitApp = true;
            backKeyEvent = super.onBackKeyEvent();
        } else {
            backKeyEvent = super.onBackKeyEvent();
        }

        return backKeyEvent;
    }

    @Override
    protected void onLoadData() {

    }

    @Override
    protected void onLoadCancelled() {

    }

    @Override
    public void OnHotNews(int count) {

    }

    @Override
    public void OnSectionNews(int count) {

    }

    @Override
    public void OnMineNews(int count) {

    }

    @Override
    public void OnSyncNews(int count) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Re-selecting the current tab does nothing. Example: moving from hot (0) to sections (1)
        // records TAB_HOT as mOldTabType, logs the "board" stat and shows the section fragment.
        if (checkedId != mCurrentTabType.value()) {
            mOldTabType = mCurrentTabType;
            switch (checkedId) {
                case 0:
                    Config.getInstance().addStat("hotthread");
                    mCurrentTabType = TabType.TAB_HOT;
                    showHotFragment();
                    break;
                case 1:
                    Config.getInstance().addStat("board");
                    mCurrentTabType = TabType.TAB_SECTION;
                    showSectionFragment();
                    break;
                case 2:
                    Config.getInstance().addStat("my");
                    mCurrentTabType = TabType.TAB_MINE;
                    LoginModel user = ValvatoApp.getLoginUser();
                    // A uid below 1 is treated as not logged in.
                    if (user.getUid() < 1) {
                        // The callback is stored in a static field on LoginActivity, replacing any
                        // callback registered earlier, and it runs against this activity instance.
                        net.valvato.one.activity.LoginActivity.onlogin = new LoginActivity.OnLogin() {

                            @Override
                            public void loginSuceess() {
                                mCurrentTabType = TabType.TAB_MINE;
                                showMineFragment();
                            }

                            @Override
                            public void loginError() {
                                // mCurrentTabType stays TAB_MINE while login is pending, so
                                // reselecting the old tab differs from it and passes the guard in
                                // onCheckedChanged if the tab bar reports the change.
                                if(mOldTabType!=null){
                                    mTabBar.setSelection(mOldTabType.value());
                                }
                            }
                        };
                        Intent intent = new Intent();
                        intent.setClass(this, LoginActivity.class);
                        startActivity(intent);
                    } else {
                        mCurrentTabType = TabType.TAB_MINE;
                        showMineFragment();
                    }
                    break;
            }
        }
    }

    private void showHotFragment() {
        // The hot and section tabs show the navigation bar titled with the site name; the personal
        // tab hides it.
        mNavigationBar.setTitle(Config.getInstance().mSiteInfo.mSiteName);
        mNavigationBar.setVisibility(View.VISIBLE);

        FragmentTransaction ft = mFragmentManager.beginTransaction();

        Fragment newFragment;
        // Whatever fragment currently fills the container, possibly the same one about to be
        // attached, is detached first so only one tab's fragment is attached.
        Fragment oldFragment = mFragmentManager.findFragmentById(R.id.tag_container);
        if (null != oldFragment) {
            ft.detach(oldFragment);
        }

        if (null == mFragments[TabType.TAB_HOT.value()]) {
            newFragment = new ThreadFragment();
            mFragments[TabType.TAB_HOT.value()] = newFragment;
            // The fragment's toString() serves as its tag in the container.
            ft.add(R.id.tag_container, mFragments[TabType.TAB_HOT.value()],
                    mFragments[TabType.TAB_HOT.value()].toString());
        } else {
            ft.attach(mFragments[TabType.TAB_HOT.value()]);
        }
        // commitAllowingStateLoss does not throw when this runs after the activity state has been
        // saved (for example from the login callback), at the price of the change possibly not
        // being restored.
        ft.commitAllowingStateLoss();
    }

    private void showSectionFragment() {
        mNavigationBar.setTitle(Config.getInstance().mSiteInfo.mSiteName);
        mNavigationBar.setVisibility(View.VISIBLE);
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        Fragment newFragment;
        Fragment oldFragment = mFragmentManager.findFragmentById(R.id.tag_container);
        if (null != oldFragment) {
            ft.detach(oldFragment);
        }

        if (null == mFragments[TabType.TAB_SECTION.value()]) {
            newFragment = new ForumFragment();
            mFragments[TabType.TAB_SECTION.value()] = newFragment;
            ft.add(R.id.tag_container, mFragments[TabType.TAB_SECTION.value()],
                    mFragments[TabType.TAB_SECTION.value()].toString());
        } else {
            ft.attach(mFragments[TabType.TAB_SECTION.value()]);
        }
        ft.commitAllowingStateLoss();
    }

    private void showMineFragment() {
        mNavigationBar.setVisibility(View.GONE);
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        Fragment newFragment;
        Fragment oldFragment = mFragmentManager.findFragmentById(R.id.tag_container);
        if (null != oldFragment) {
            ft.detach(oldFragment);
        }
        if (null == mFragments[TabType.TAB_MINE.value()]) {
            // The logout callback is registered only when the personal fragment is first created;
            // logging out selects the hot tab.
            MineFragment.onloginOut = new MineFragment.OnLoginOut() {
                @Override
                public void loginOut() {
                    mTabBar.setSelection(TabType.TAB_HOT.value());
                }
            };
            newFragment = MineFragment.newInstance(this);
            mFragments[TabType.TAB_MINE.value()] = newFragment;
            ft.add(R.id.tag_container, mFragments[TabType.TAB_MINE.value()],
                    mFragments[TabType.TAB_MINE.value()].toString());
        } else {
            ft.attach(mFragments[TabType.TAB_MINE.value()]);
        }
        ft.commitAllowingStateLoss();
    }

    private AsyncListener<CheckModel> myCheckListener = new AsyncListener<CheckModel>() {
        // A null result is ignored, and cached and network results are treated alike: both are
        // saved and copied into the shared site info.
        public void onSucceed(net.valvato.one.model.dz.CheckModel datas, boolean fromCache) {

            if (datas != null) {
                CacheDBHelper.getInstance().saveCheckModel(datas);
                Config.getInstance().mSiteInfo.mSiteCharset = datas.getCharset();
                Config.getInstance().mSiteInfo.mUcenterurl = datas.getUCenterurl();
                Config.getInstance().mSiteInfo.mQQConnect = datas.getQQConnect();
                Config.getInstance().mSiteInfo.mDiscuzversion = datas.getDiscuzversion();
            }
        }

        @Override
        public void onProgressUpdate(CheckModel progress, boolean fromCache) {
        }

        @Override
        public void onFailed(String errorMsg) {
        }

    };

    /**
     * Each value doubles as the tab bar position and the index into mFragments; TAB_COUNT is only
     * the tab count.
     */
    private enum TabType {
        TAB_HOT(0), TAB_SECTION(1), TAB_MINE(2), TAB_COUNT(3);

        private int value = 0;

        private TabType(int value) {
            this.value = value;
        }

        /**
         * Maps a position back to its constant and returns null for any value outside 0 to 3.
         */
        public static MainActivity.TabType valueOf(int value) {
            MainActivity.TabType tabType;
            switch (value) {
                case 0:
                    tabType = TAB_HOT;
                    break;
                case 1:
                    tabType = TAB_SECTION;
                    break;
                case 2:
                    tabType = TAB_MINE;
                    break;
                case 3:
                    tabType = TAB_COUNT;
                    break;
                default:
                    tabType = null;
                    break;
            }

            return tabType;
        }

        public int value() {
            return this.value;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the section tab runs showSectionFragment again, which detaches and
        // reattaches the cached section fragment in one transaction.
        if (mCurrentTabType.value() == TabType.TAB_SECTION.value()) {
            showSectionFragment();
        }
    }

}
