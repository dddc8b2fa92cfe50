package net.valvato.one.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;

import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.fragment.BaseFullScreenDialogFragment;
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.fragment.MyPrivateMsgFragment;
import net.valvato.one.fragment.MyPublicMsgFragment;
import net.valvato.one.fragment.MyRemindFragment;
import net.valvato.one.model.dz.LoginModel;
import net.valvato.one.receiver.MyRemindReceiver;
import net.valvato.one.storage.CacheDBHelper;
import net.valvato.one.widget.MyMsgNavbar;
import net.valvato.one.widget.NavigationBar;
import net.ellabex.www.R;

/**
 * Replies, announcements and private messages, shown in a ViewPager. The sub navbar and the pager
 * follow each other in both directions.
 */
public class MyMessageActivity extends BaseActivity implements
        RadioGroup.OnCheckedChangeListener, MyRemindReceiver.RefreshUI {

    private MyPagerAdapter mAdapter;
    private MyMsgNavbar mSubNavbar;
    private NavigationBar mNavigationBar;
    private ViewPager mContentPager;
    private MyRemindReceiver receiver;
    private MyMsgNavbar.MyNavbarModel[] items;
    private int newprompt;
    private int mContentPagerPosition;

    public int getContentPagerPosition() {
        return mContentPagerPosition;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // checkedId is used as the page index, so the navbar ids must equal positions 0 to 2.
        mContentPager.setCurrentItem(checkedId, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_message);
        Bundle b = getIntent().getExtras();
        b.getInt("newprompt");
        // Missing keys read as 0. selectTab picks the initial navbar tab. newpm and newmypost
        // above 0 mark their tabs as having news.
        int selectTab = b.getInt("selectTab");
        int newpm = b.getInt("newpm");
        int newmypost = b.getInt("newmypost");


        mContentPager = (ViewPager) findViewById(R.id.content_pager);
        mNavigationBar = (NavigationBar) findViewById(R.id.navigationbar);
        mNavigationBar.setTitle("消息");
        mNavigationBar.setOnLeftBtnClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, 0, "返回");
        mSubNavbar = (MyMsgNavbar) findViewById(R.id.my_sub_navbar);
        mSubNavbar.setTitleTextSize(getResources().getDimension(R.dimen.my_nav_bar_text_size));
        mSubNavbar.setTitleTextIndicatorSize(getResources().getDimension(R.dimen.my_nav_bar_text_size));
        mSubNavbar.setTitleTextColor(getResources().getColor(R.color.info_page_text_color));
        mSubNavbar.setTitleIndicatorColor(getResources().getColor(R.color.black));
        items = new MyMsgNavbar.MyNavbarModel[]{
                new MyMsgNavbar.MyNavbarModel(R.drawable.two_tab_bg, R.drawable.two_tab_bg, "回复", newmypost>0),
                new MyMsgNavbar.MyNavbarModel(R.drawable.two_tab_bg, R.drawable.two_tab_bg, "公告", false),
                new MyMsgNavbar.MyNavbarModel(R.drawable.two_tab_bg, R.drawable.two_tab_bg, "私信", newpm>0), };
        mSubNavbar.setTitleItems(items);
        mSubNavbar.setOnCheckedChangeListener(this);
        mSubNavbar.setSelection(selectTab);
        mAdapter = new MyPagerAdapter(getSupportFragmentManager());
        mContentPager.setAdapter(mAdapter);
        mContentPager.setOnPageChangeListener(mOnPageChangeListener);
        LoginModel login = ValvatoApp.getLoginUser();
        // Opening this screen clears the unread private message count, both in memory and in the
        // cache database.
        login.setNewPm(0);
        ValvatoApp.setLoginUser(login);
        CacheDBHelper.getInstance().saveLoginUser(login);
        // onDestroy unregisters this receiver from the application instance.
        receiver = MyRemindReceiver.registerReceiver(this);
    }

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Mirrors swipes into the sub navbar. mContentPagerPosition stays 0 until the first
            // page change.
            mSubNavbar.setSelection(position, true);
            mContentPagerPosition = position;
        }
    };

    @Override
    protected void onLoadData() {

    }

    @Override
    protected void onLoadCancelled() {

    }

    public class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * Must match the order of items: replies 0, announcements 1, private messages 2.
         */
        private final int MY_REMIND = 0;
        private final int MY_PUBLIC = 1;
        private final int MY_PRIVATE = 2;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Follows items. A new tab also needs a case in getItem, or that page gets a null
            // fragment.
            return items.length;
        }

        @Override
        public Fragment getItem(int position) {
            BaseFullScreenDialogFragment fragment = null;
            // FragmentPagerAdapter calls this only when it has no fragment stored for the
            // position.
            switch (position) {
                case MY_REMIND:
                    fragment = MyRemindFragment
                            .newInstance(MyMessageActivity.this);
                    break;
                case MY_PUBLIC:
                    fragment = MyPublicMsgFragment
                            .newInstance(MyMessageActivity.this);
                    break;
                case MY_PRIVATE:
                    fragment = MyPrivateMsgFragment
                            .newInstance(MyMessageActivity.this);
                    break;
                default:
                    break;
            }
            return fragment;
        }

        public MyMsgNavbar.MyNavbarModel getPageItem(int position) {
            return items[position];
        }
    }

    @Override
    public void refreshRemindUI() {
        mSubNavbar.setNavbarHasNews(0);
    }

    @Override
    public void onDestroy() {
        // Null when registration returned no receiver, in which case there is nothing to
        // unregister.
        if (receiver != null) {
            ValvatoApp.getInstance().unregisterReceiver(receiver);
        }
        mNavigationBar = null;
        mSubNavbar = null;
        mAdapter = null;
        mContentPager = null;
        super.onDestroy();
    }
}
