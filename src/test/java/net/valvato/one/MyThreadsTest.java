/*
 * Robolectric tests for the Mine page's favourite-threads and my-threads lists, run against the
 * local test server that the base test case controls. The static helpers are package-visible so
 * other tests can reuse them: reach the Mine tab, read a label, follow a click to the activity it
 * starts, and check that a list row opens a thread's detail page. Each test logs in, builds a list
 * activity either from the Mine page or directly, and waits for server data to appear. It then
 * checks counts, paging, refresh and failure messages, with mServer.forumDown and mServer.stop
 * making the server fail on demand.
 */
package net.valvato.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.ellabex.www.R;
import net.valvato.one.activity.MainActivity;
import net.valvato.one.activity.MyFavThreadActivity;
import net.valvato.one.activity.MyThreadActivity;
import net.valvato.one.activity.ThreadDetailActivity;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.widget.TabBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * My favourite threads and my threads, opened from the Mine page. The helpers serve the other tests too.
 */
public class MyThreadsTest extends AppTestCase {

    /** The main screen of the logged-in user on its Mine tab, once the counts have come. */
    static ActivityController<MainActivity> mine(String username, String password) throws Exception {
        // Logs in before MainActivity is built, so the main screen comes up for that user.
        login(username, password);
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabBar) main.get().findViewById(R.id.tabbar)).getChildAt(2).performClick();
        // The counts load asynchronously, so the wait holds until the thread count is no longer
        // "0". As a result, mine only suits users who have at least one thread.
        waitFor(() -> main.get().findViewById(R.id.my_thread_btn_num) != null && !text(main.get(), R.id.my_thread_btn_num).equals("0"));
        return main;
    }

    static String text(Activity activity, int id) {
        // Assumes the view with this id exists and is a TextView; otherwise the cast or getText
        // throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the view and sets up the activity that the click starts. */
    static Activity open(Activity from, View view) throws Exception {
        view.performClick();
        return started(from);
    }

    /** Taps row i of the screen's list: the activity that it starts, or null. */
    static Intent tap(Activity activity, ListView list, int i) {
        // performItemClick needs the row view, its position and its id. getChildAt indexes visible
        // children, so i matches the adapter position only while the list is scrolled to its top.
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        // getNextStartedActivity takes the launched intent off the shadow's queue, so a second
        // call does not see it again; it is null when nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertOpens(String tid, Intent intent) {
        // A null intent fails here with a NullPointerException rather than an assertion message.
        assertEquals(ThreadDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(tid, intent.getStringExtra("tid"));
    }

    @Test
    public void myFavourites() throws Exception {
        MainActivity main = mine("tester", "test123").get();
        assertEquals("1", text(main, R.id.my_fav_btn_num));
        final Activity fav = open(main, main.findViewById(R.id.my_fav_btn_layout));
        // The list fills asynchronously; waiting for a known subject ensures the first page is on
        // screen before the texts are checked.
        waitFor(() -> screen(fav.getWindow().getDecorView()).contains("一起来接龙吧"));
        assertTrue(screen(fav.getWindow().getDecorView()).containsAll(Arrays.asList("我的收藏", "tester 1小时前", "11")));
        // Row 0 is the one favourited thread, and tapping it must start the detail page for tid
        // 14.
        assertOpens("14", tap(fav, find(fav.getWindow().getDecorView(), ListView.class), 0));
    }

    @Test
    public void myThreads() throws Exception {
        ActivityController<MainActivity> main = mine("tester", "test123");
        assertEquals("13", text(main.get(), R.id.my_thread_btn_num));
        assertEquals("1", text(main.get(), R.id.my_msg_btn_num)); // the seed's new reply
        final Activity threads = open(main.get(), main.get().findViewById(R.id.my_thread_btn_layout));
        waitFor(() -> screen(threads.getWindow().getDecorView()).contains("手机怎么截图？"));
        ListView list = find(threads.getWindow().getDecorView(), ListView.class);
        assertEquals("我的帖子", text(threads, R.id.title));
        // The adapter count includes footer views such as the load-more row, so they are
        // subtracted to count threads only: 13 rows.
        assertEquals(13, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertOpens("16", tap(threads, list, 0)); // the newest first
        threads.finish();
        // Pausing and resuming MainActivity makes it read the counters again. The test then
        // expects the message count to fall to "0" and its remind badge to be gone.
        main.pause().resume();
        waitFor(() -> text(main.get(), R.id.my_msg_btn_num).equals("0"));
        assertEquals(View.GONE, main.get().findViewById(R.id.my_msg_btn_remind).getVisibility());
    }

    @Test
    public void emptyLists() throws Exception {
        login("moderator", "mod123", "1", "李梅");
        int[][] mine = {{2, 3}, {2, 9}, {3, 13}}; // the moderator's threads: fid, tid
        for (int[] thread : mine) {
            HashMap<String, Object> get = new HashMap<String, Object>();
            get.put("fid", thread[0]);
            HashMap<String, Object> post = new HashMap<String, Object>();
            // Each moderation request carries the logged-in user's formhash.
            post.put("formhash", ValvatoApp.getLoginUser().getFormHash());
            post.put("operations[]", "delete");
            // moderate[0] holds the tid, so each request deletes one thread in the forum given by
            // fid.
            post.put("moderate[0]", thread[1]);
            // All deletions are sent before either list activity exists, so both lists load after
            // the account has been emptied.
            ApiFactory.getInstance().getTopicAdminApi(false, false).syncRequest(get, post);
        }
        final Activity fav = Robolectric.buildActivity(MyFavThreadActivity.class).setup().get();
        final Activity threads = Robolectric.buildActivity(MyThreadActivity.class).setup().get();
        // Each list shows its own empty message when the server returns no rows.
        waitFor(() -> screen(fav.getWindow().getDecorView()).contains("您还没有收藏过帖子，多多收藏吧~"));
        waitFor(() -> screen(threads.getWindow().getDecorView()).contains("您还没有发过帖子，多多发帖吧～"));
    }

    @Test
    public void favouritePages() throws Exception {
        postAndFavourite(40); // 41 帖收藏，每页 20
        Activity fav = Robolectric.buildActivity(MyFavThreadActivity.class).setup().get();
        ListView list = find(fav.getWindow().getDecorView(), ListView.class);
        // The first page holds 20 of the 41 favourites.
        waitFor(() -> rows(list) == 20);
        loadMore(list, 41); // 满页之后还有下一页
        // pullDown needs the list at its top, hence the scroll to row 0 and the wait for it to
        // take effect.
        list.setSelection(0);
        waitFor(() -> list.getFirstVisiblePosition() == 0);
        pullDown(list);
        // The refresh replaces the rows with the first page again, so the count drops from 41 back
        // to 20.
        waitFor(() -> rows(list) == 20);
        loadMore(list, 41); // 刷新后接着第二页
    }

    @Test
    public void failedRefreshAndMore() throws Exception {
        postAndFavourite(40); // 53 个帖子，每页 50；41 帖收藏，每页 20
        Activity fav = Robolectric.buildActivity(MyFavThreadActivity.class).setup().get();
        Activity threads = Robolectric.buildActivity(MyThreadActivity.class).setup().get();
        ListView favs = find(fav.getWindow().getDecorView(), ListView.class);
        ListView mine = find(threads.getWindow().getDecorView(), ListView.class);
        // The favourites page is 20 rows and the thread page 50, so both lists start with a full
        // first page and more to load.
        waitFor(() -> rows(favs) == 20 && rows(mine) == 50);
        // 加载更多失败：点击重试，取回的还是下一页
        mServer.forumDown = true;
        favs.setSelection(favs.getCount() - 1);
        mine.setSelection(mine.getCount() - 1);
        waitFor(() -> screen(favs).contains("加载失败，点击重试") && screen(threads.getWindow().getDecorView()).contains("网络不给力，请点击重试"));
        mServer.forumDown = false;
        // The last child of the favourites list is its retry footer. The thread list's retry
        // target is the parent of info_text.
        favs.getChildAt(favs.getChildCount() - 1).performClick();
        ((View) threads.findViewById(R.id.info_text).getParent()).performClick();
        // With the server back, the retries bring all 41 favourites and all 53 threads, which
        // shows no page was skipped or repeated.
        waitFor(() -> rows(favs) == 41 && rows(mine) == 53);
        // 下拉刷新失败：收起“正在刷新”
        mServer.forumDown = true;
        for (ListView list : new ListView[] {favs, mine}) {
            list.setSelection(0);
            waitFor(() -> list.getFirstVisiblePosition() == 0);
            pullDown(list);
            // A failed refresh must take away the refreshing label rather than leave it showing.
            waitFor(() -> !screen(list.getRootView()).contains("正在刷新…"));
        }
    }

    @Test
    public void failedLoads() throws Exception {
        login("tester", "test123");
        // The server is stopped before either list is built, so the very first load fails.
        mServer.stop();
        final Activity fav = Robolectric.buildActivity(MyFavThreadActivity.class).setup().get();
        final Activity threads = Robolectric.buildActivity(MyThreadActivity.class).setup().get();
        waitFor(() -> screen(fav.getWindow().getDecorView()).contains("网络不给力，请点击重试"));
        waitFor(() -> screen(threads.getWindow().getDecorView()).contains("网络不给力，请点击重试"));
    }

    /** The tester posts n threads and favourites each one. */
    private static void postAndFavourite(int n) throws Exception {
        // postThreads returns the tids of the threads it created.
        List<String> tids = postThreads(n);
        HashMap<String, Object> post = new HashMap<String, Object>();
        // The same formhash body serves every favourite request; only the id in the query changes.
        post.put("formhash", ValvatoApp.getLoginUser().getFormHash());
        for (String tid : tids) {
            HashMap<String, Object> get = new HashMap<String, Object>();
            get.put("id", tid);
            ApiFactory.getInstance().getFavThreadApi(false, false).syncRequest(get, post);
        }
    }

    /** Scrolls to the end of the list, which loads the next pages, until the list has n rows. */
    private static void loadMore(ListView list, int n) throws Exception {
        // Selecting the last row reaches the end of the list, which asks for the next page.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> rows(list) == n);
    }
}
