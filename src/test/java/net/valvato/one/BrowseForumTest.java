/*
 * Drives MainActivity's hot-thread and forum tabs, ForumDetailActivity, SubForumActivity and
 * ForumToplistActivity under Robolectric against the ForumServer of each test, reading what they
 * show through screen. Screens are reached as a user would: openForum switches MainActivity to its
 * second tab, taps the forum's row with tap, builds the activity that tap started, then waits for
 * a known thread title. delete sends a moderator's delete request straight through TopicAdminApi,
 * so a later pull-down or reload must show the server's new state; it logs in as the moderator,
 * who stays logged in for the rest of the test. Failure cases stop the server and start a new one
 * on the same port, which comes up seeded afresh, so threads posted before must be posted again.
 */
package net.valvato.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.one.activity.ForumDetailActivity;
import net.valvato.one.activity.ForumToplistActivity;
import net.valvato.one.activity.MainActivity;
import net.valvato.one.activity.SubForumActivity;
import net.valvato.one.activity.ThreadDetailActivity;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.app.ValvatoApp;
import net.ellabex.www.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ForumServer;

/**
 * Browsing the forum: hot threads, the forum index, a forum's page with its sub-forums and sticky threads,
 * favouriting a forum and a moderator's deleting of threads.
 */
public class BrowseForumTest extends AppTestCase {

    @Test
    public void hotThreads() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        waitFor(() -> screen(root).contains("一起来接龙吧"));
        List<String> shown = screen(root);
        int row = shown.indexOf("一起来接龙吧");
        // The two texts after the title are read by position, so the row's view order decides
        // these asserts.
        assertTrue(shown.get(row + 1).startsWith("tester 2"));
        assertEquals("11", shown.get(row + 2));
        // 版主删掉了它，下拉刷新后列表不再有它
        delete("3", "14");
        // pullDown drags the PullToRefreshView found in the tree; the wait runs until the
        // refreshed list no longer holds thread 14, while other threads remain.
        pullDown(find(root, PullToRefreshView.class));
        waitFor(() -> !screen(root).contains("一起来接龙吧"));
        assertTrue(screen(root).contains("请问怎么修改头像？"));
    }

    /** 热帖翻页失败：“加载更多”处可点击重试，重试翻的还是那一页 */
    @Test
    public void hotThreadsFailedPageRetried() throws Exception {
        postThreads(35); // 共两页
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        ListView list = find(root, ListView.class);
        // 51 entries are fifty threads on the first page plus the footer.
        waitFor(() -> list.getCount() == 51);
        // With the server stopped, scrolling to the footer makes the page-two request fail and the
        // footer turns into the retry text.
        mServer.stop();
        scrollToEnd(list);
        waitFor(() -> screen(root).contains("加载失败，点击重试"));
        // The new server is seeded afresh, so the threads are posted again to give page two
        // something to return.
        mServer = ForumServer.start(8765);
        postThreads(35);
        // After scrolling to the end the footer is the last child; 51 rows after its click show
        // page two was added to page one, not page one loaded again.
        list.getChildAt(list.getChildCount() - 1).performClick();
        waitFor(() -> rows(list) > 50);
        assertEquals(51, rows(list));
    }

    @Test
    public void forumIndex() throws Exception {
        login("tester", "test123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        ((ViewGroup) main.findViewById(R.id.tabbar)).getChildAt(1).performClick();
        // Waiting for both texts makes sure the logged-in user's favourites and the full index
        // have loaded before positions are read.
        waitFor(() -> screen(root).contains("收藏版块") && screen(root).contains("站务"));
        List<String> shown = screen(root);
        // Rows right after the favourites header and after the 综合讨论区 group header are checked by
        // position.
        assertEquals("灌水乐园", shown.get(shown.indexOf("收藏版块") + 1));
        assertEquals("综合讨论区", shown.get(shown.indexOf("收藏版块") + 2));
        assertEquals("新手报到", shown.get(shown.indexOf("综合讨论区") + 1));
        ListView list = find(root, ListView.class);
        // Tapping a group header starts nothing, while a forum row starts ForumDetailActivity.
        tap(list, "综合讨论区");
        assertNull(shadowOf(main).getNextStartedActivity());
        tap(list, "新手报到");
        ForumDetailActivity forum = (ForumDetailActivity) started(main);
        waitFor(() -> screen(forum.getWindow().getDecorView()).contains("新人报到，请多指教"));
        assertTrue(screen(forum.getWindow().getDecorView()).contains("新手报到"));
    }

    @Test
    public void forumPage() throws Exception {
        ForumDetailActivity forum = openForum("新手报到", "新人报到，请多指教");
        View root = forum.getWindow().getDecorView();
        List<String> shown = screen(root);
        // Index 1 of the screen texts is the forum name in the title bar.
        assertEquals("新手报到", shown.get(1));
        // A forum without sub-forums shows button_top_match and hides button_sub.
        assertTrue(forum.findViewById(R.id.button_top_match).isShown());
        assertFalse(forum.findViewById(R.id.button_sub).isShown());
        ListView list = find(root, ListView.class);
        // Ten rows fill the first page, matching a page size of ten.
        assertEquals(10, list.getAdapter().getCount() - 2); // 列表头和“加载更多”之外
        scrollToEnd(list);
        // 13 is 1 header + 10 rows + 2 rows of page two.
        waitFor(() -> list.getAdapter().getCount() == 13); // 第二页的两帖，“加载更多”已去掉
        assertEquals(0, list.getFooterViewsCount());
        // Scrolling again brings the oldest thread into view, since tap only searches the list's
        // shown children.
        scrollToEnd(list);
        tap(list, "大家好，我是新人");
        assertEquals("1", shadowOf(forum).getNextStartedActivity().getStringExtra("tid"));
    }

    @Test
    public void subForums() throws Exception {
        ForumDetailActivity forum = openForum("灌水乐园", "一起来接龙吧");
        // This forum has sub-forums, so its page shows the sub-forum button that opens
        // SubForumActivity.
        assertTrue(screen(forum.getWindow().getDecorView()).contains("子版块"));
        forum.findViewById(R.id.button_sub).performClick();
        SubForumActivity subs = (SubForumActivity) started(forum);
        View root = subs.getWindow().getDecorView();
        waitFor(() -> screen(root).contains("摄影天地"));
        tap((ListView) subs.findViewById(R.id.listview_subs), "摄影天地");
        ForumDetailActivity sub = (ForumDetailActivity) started(subs);
        waitFor(() -> screen(sub.getWindow().getDecorView()).contains("晒晒今天拍的晚霞"));
        assertTrue(screen(sub.getWindow().getDecorView()).contains("摄影天地"));
    }

    @Test
    public void stickyThreads() throws Exception {
        ForumDetailActivity forum = openForum("灌水乐园", "一起来接龙吧");
        View redPoint = forum.findViewById(R.id.button_top).findViewById(R.id.top_button_redpoint);
        // The red point inside button_top only shows once the sticky-thread check answers;
        // clicking the button must hide it before the list opens.
        waitFor(() -> redPoint.isShown());
        forum.findViewById(R.id.button_top).performClick();
        assertFalse(redPoint.isShown());
        ForumToplistActivity top = (ForumToplistActivity) started(forum);
        View root = top.getWindow().getDecorView();
        waitFor(() -> screen(root).contains("【版规】灌水乐园发帖须知"));
        tap(find(root, ListView.class), "【版规】灌水乐园发帖须知");
        Intent intent = shadowOf(top).getNextStartedActivity();
        assertEquals(ThreadDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The sticky thread's id travels as a string extra.
        assertEquals("13", intent.getStringExtra("tid"));
        // 版规帖被删了：下拉刷新后列表不再有它
        delete("3", "13");
        pullDown(find(root, ListView.class));
        // With its only sticky thread deleted, the refreshed list shows its empty text.
        waitFor(() -> screen(root).contains("无任何数据"));
        assertFalse(screen(root).contains("【版规】灌水乐园发帖须知"));
    }

    @Test
    public void failedRefreshes() throws Exception {
        // The two extra arguments are the security question id and answer that the moderator's
        // login sends.
        login("moderator", "mod123", "1", "李梅");
        ForumDetailActivity forum = openForum("灌水乐园", "一起来接龙吧");
        forum.findViewById(R.id.button_top).performClick();
        ForumToplistActivity top = (ForumToplistActivity) started(forum);
        waitFor(() -> screen(top.getWindow().getDecorView()).contains("【版规】灌水乐园发帖须知"));
        mServer.stop();
        // Both screens are pulled down with the server stopped; each wait passes once the
        // refreshing text goes, so a failed refresh must end the refreshing state.
        for (Activity activity : new Activity[] {forum, top}) {
            View root = activity.getWindow().getDecorView();
            pullDown(find(root, ListView.class));
            waitFor(() -> !screen(root).contains("正在刷新…"));
        }
        // 版块没有加载成功时，版主打开“删除”
        ForumDetailActivity failed = Robolectric.buildActivity(ForumDetailActivity.class,
                new Intent().putExtra("fid", "2")).setup().get();
        // This forum screen never loaded, so it shows the retry page.
        waitFor(() -> screen(failed.getWindow().getDecorView()).contains("网络不给力，请点击重试"));
        // Item 1 of the moderator's menu is delete; choosing it on a failed page must leave the
        // error page shown and not throw.
        moreMenu(failed).performItemClick(null, 1, 1);
        assertTrue(screen(failed.getWindow().getDecorView()).contains("网络不给力，请点击重试"));
    }

    @Test
    public void favouriteForum() throws Exception {
        login("tester", "test123");
        // The controller is kept so MainActivity can be paused and resumed once the forum screen
        // closes.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ForumDetailActivity forum = openForum(main.get(), "新手报到", "新人报到，请多指教");
        ListView menu = moreMenu(forum);
        assertEquals(1, menu.getAdapter().getCount()); // 普通用户没有“删除”
        assertEquals("收藏版块", menu.getAdapter().getItem(0));
        // The first pick favourites the forum; the second, from a newly opened menu, gets the
        // server's duplicate answer.
        menu.performItemClick(null, 0, 0);
        waitFor(() -> "版块收藏成功".equals(toast()));
        moreMenu(forum).performItemClick(null, 0, 0);
        waitFor(() -> "抱歉，您已收藏，请勿重复收藏".equals(toast()));
        // 返回主界面，版块页重新加载
        forum.finish();
        main.pause().resume();
        View root = main.get().getWindow().getDecorView();
        // Resuming MainActivity must reload the forum index, after which 新手报到 sits right below the
        // favourites header.
        waitFor(() -> screen(root).indexOf("新手报到") == screen(root).indexOf("收藏版块") + 1);
    }

    @Test
    public void moderatorDelete() throws Exception {
        login("moderator", "mod123", "1", "李梅");
        ForumDetailActivity forum = openForum("新手报到", "新人报到，请多指教");
        View root = forum.getWindow().getDecorView();
        ListView menu = moreMenu(forum);
        // Delete comes after the favourite entry; choosing it shows the edit bar, and each tapped
        // row then counts as selected.
        assertEquals("删除", menu.getAdapter().getItem(1));
        menu.performItemClick(null, 1, 1);
        assertTrue(forum.findViewById(R.id.thread_edit_bar).isShown());
        // Searching from main_container instead of the decor view limits find to the forum's own
        // list.
        ListView list = find(forum.findViewById(R.id.main_container), ListView.class);
        tap(list, "新人报到，请多指教");
        tap(list, "手机客户端很好用");
        assertEquals("[已选择:, 2, 删除]", screen(forum.findViewById(R.id.thread_edit_bar)).toString());
        forum.findViewById(R.id.delete_thread_btn).performClick();
        // After the server confirms, the list reloads: a thread from further down shows, the
        // deleted ones are gone and the edit bar is hidden again.
        waitFor(() -> "管理操作成功".equals(toast()));
        waitFor(() -> screen(root).contains("推荐几本好书"));
        assertFalse(screen(root).contains("新人报到，请多指教"));
        assertFalse(screen(root).contains("手机客户端很好用"));
        assertFalse(forum.findViewById(R.id.thread_edit_bar).isShown());
    }

    @Test
    public void failedLoadShowsErrorPageAndTapRetries() throws Exception {
        // Both screens open with no server, so each must show the network error page.
        mServer.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ForumDetailActivity forum = Robolectric.buildActivity(ForumDetailActivity.class,
                new Intent().putExtra("fid", "2")).setup().get();
        for (Activity activity : new Activity[] {main, forum}) {
            waitFor(() -> screen(activity.getWindow().getDecorView()).contains("网络不给力，请点击重试"));
        }
        // The clickable error area is the parent of info_text; clicking it on each screen retries
        // against the restarted server.
        mServer = ForumServer.start(8765);
        ((View) main.findViewById(R.id.info_text).getParent()).performClick();
        ((View) forum.findViewById(R.id.info_text).getParent()).performClick();
        waitFor(() -> screen(main.getWindow().getDecorView()).contains("一起来接龙吧"));
        waitFor(() -> screen(forum.getWindow().getDecorView()).contains("新人报到，请多指教"));
        assertFalse(screen(main.getWindow().getDecorView()).contains("网络不给力，请点击重试"));
        assertFalse(screen(forum.getWindow().getDecorView()).contains("网络不给力，请点击重试"));
    }

    @Test
    public void pagingStopsAtLastPage() throws Exception {
        // 恰好一页 (tpp 10)：不显示“加载更多”
        delete("2", "1", "2");
        ForumDetailActivity forum = openForum("新手报到", "新人报到，请多指教");
        ListView list = find(forum.getWindow().getDecorView(), ListView.class);
        // Deleting two threads leaves exactly ten, so the adapter holds one header and ten rows,
        // with no footer.
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(10, list.getAdapter().getCount() - 1);
        // 没有帖子的版块
        ForumDetailActivity empty = openForum("站务公告", "无任何数据");
        assertTrue(empty.findViewById(R.id.button_top_match).isShown());
    }

    @Test
    public void stickyRedPoint() throws Exception {
        // 看过的置顶帖不变：不显示红点
        ForumToplistActivity top = Robolectric.buildActivity(ForumToplistActivity.class,
                new Intent().putExtra("fid", "3")).setup().get();
        // Opening the sticky list first records its threads as seen, so the forum opened next
        // finds no change.
        waitFor(() -> screen(top.getWindow().getDecorView()).contains("【版规】灌水乐园发帖须知"));
        ForumDetailActivity seen = openForum("灌水乐园", "一起来接龙吧");
        // settle lets the sticky-thread check answer before asserting the red point stays hidden;
        // waitFor cannot wait for something that must not happen.
        settle();
        assertFalse(seen.findViewById(R.id.button_top).findViewById(R.id.top_button_redpoint).isShown());
        // 没有置顶帖的版块
        ForumDetailActivity none = openForum("新手报到", "新人报到，请多指教");
        settle();
        // A forum without sticky threads uses the other layout's red point, which must stay hidden
        // too.
        assertFalse(none.findViewById(R.id.top_button_redpoint_match).isShown());
        // 置顶帖变了 (被删)：显示红点
        delete("3", "13");
        ForumDetailActivity changed = openForum("灌水乐园", "一起来接龙吧");
        View redPoint = changed.findViewById(R.id.button_top).findViewById(R.id.top_button_redpoint);
        waitFor(() -> redPoint.isShown());
    }

    @Test
    public void forumIndexOfGuest() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        ((ViewGroup) main.findViewById(R.id.tabbar)).getChildAt(1).performClick();
        waitFor(() -> screen(root).contains("站务"));
        List<String> shown = screen(root);
        assertFalse(shown.contains("收藏版块"));
        // A guest has no favourites group, so 综合讨论区 follows the 我的 entry directly.
        assertEquals("综合讨论区", shown.get(shown.indexOf("我的") + 1));
    }

    /** The moderator deletes the threads of the forum, as ForumDetailActivity asks it. */
    private static void delete(String fid, String... tids) throws Exception {
        // The moderator stays logged in after this returns, and formhash comes from that login.
        login("moderator", "mod123", "1", "李梅");
        HashMap<String, Object> post = new HashMap<String, Object>();
        post.put("fid", fid);
        post.put("operations[]", "delete");
        post.put("formhash", ValvatoApp.getLoginUser().getFormHash());
        // Index i from 0 numbers the fields, so tids 1 and 2 give moderate[0]=1 and moderate[1]=2.
        for (int i = 0; i < tids.length; i++) {
            post.put("moderate[" + i + "]", tids[i]);
        }
        ApiFactory.getInstance().getTopicAdminApi(false, false).syncRequest(new HashMap<String, Object>(), post);
    }

    /** MainActivity, the 版块 tab, then the forum of that name, shown until the text appears. */
    private static ForumDetailActivity openForum(String name, String text) throws Exception {
        // Builds a fresh MainActivity each call, so every forum opened this way has its own main
        // screen.
        return openForum(Robolectric.buildActivity(MainActivity.class).setup().get(), name, text);
    }

    private static ForumDetailActivity openForum(MainActivity main, String name, String text) throws Exception {
        View root = main.getWindow().getDecorView();
        ((ViewGroup) main.findViewById(R.id.tabbar)).getChildAt(1).performClick();
        // 站务 is used as the sign that the forum index has loaded.
        waitFor(() -> screen(root).contains("站务"));
        tap(find(root, ListView.class), name);
        // started builds the activity from the intent that the tap made MainActivity start.
        ForumDetailActivity forum = (ForumDetailActivity) started(main);
        waitFor(() -> screen(forum.getWindow().getDecorView()).contains(text));
        return forum;
    }

    private static ListView moreMenu(Activity activity) {
        activity.findViewById(R.id.more_btn).performClick();
        // The menu's ListView is taken from the latest popup the application shadow recorded, so a
        // menu opened earlier is not returned.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return (ListView) popup.getContentView().findViewById(R.id.lv_dialog);
    }

    /** Taps the shown row of the list that holds the text. */
    private static void tap(ListView list, String text) {
        // Only children now laid out are searched; the position is the first visible position plus
        // the child index, so child 2 with first visible 5 is position 7.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (screen(list.getChildAt(i)).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // A row not on screen fails with the texts that are shown.
        throw new AssertionError(text + " not in " + screen(list));
    }

    /** Lets the requests still under way answer. */
    private static void settle() throws Exception {
        // 300 ms of real time lets background requests finish, then idle delivers their answers on
        // the main looper.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void scrollToEnd(ListView list) {
        // Selecting the last entry, the footer when there is one, makes the list load its next
        // page; 100 ms of looper time lets the scroll callbacks run.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
