/*
 * Drives the app's splash, sync, boxes and main screens and its PullingService under Robolectric
 * against the ForumServer that AppTestCase starts for each test, setting the server's fields
 * before a screen or the service asks for data. Requests answer on the main looper, so tests use
 * waitFor, which idles the looper until a condition holds, or idle, which moves the looper's clock
 * forward so delayed posts such as the sync list's timed refresh fall due. The notice tests share
 * pullingService, poll, text and opened: pullingService builds the service from the alarm's saved
 * intent, poll runs one start command and returns what it posted, and opened unwraps the content
 * intent so launch can bring up the screen it names.
 */
package net.valvato.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import net.ellabex.www.R;
import net.valvato.one.activity.BoxesActivity;
import net.valvato.one.activity.MainActivity;
import net.valvato.one.activity.SplashActivity;
import net.valvato.one.activity.SyncActivity;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.service.PullingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The upgrade prompt at the start, the sync list, the boxes page, the background notices and leaving the main screen.
 */
public class AppServicesTest extends AppTestCase {

    /**
     * Moves the main looper's clock forward by millis and runs whatever falls due, so a post
     * delayed by five seconds runs after idle(5000) with no real waiting; idle(0) runs only what
     * is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The splash's upgrade prompt, once the platform has answered. */
    private static View prompt(final SplashActivity splash) throws Exception {
        // The dialog is only added once the version check answers, so the lookup is repeated until
        // the fragment exists; after that the second lookup cannot return null, and its view holds
        // the title, message and buttons.
        waitFor(() -> splash.getSupportFragmentManager().findFragmentByTag("confirm_dialog") != null);
        return ((DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("confirm_dialog")).getView();
    }

    @Test
    public void forcedUpgrade() throws Exception {
        // A newer version with forceUpdate set must give a prompt whose only button is the
        // upgrade, as the screen texts below show.
        mServer.latestVersion = 2;
        mServer.forceUpdate = true;
        Config.PLATRD_PRIVATE_KEY = null; // 还没有领到私钥：第一次请求得到1001
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View prompt = prompt(splash);
        // By the time the prompt is shown, the splash has stored a key in Config even though the
        // first request was refused.
        assertNotNull(Config.PLATRD_PRIVATE_KEY);
        // screen lists texts in view order: title, message and a single upgrade button, with no
        // cancel.
        assertEquals("[升级提示, 升级到最新版，享受新功能，新体验！, 升级]", screen(prompt).toString());
        // Tapping upgrade must open the server's downloadUrl through an ACTION_VIEW intent and
        // finish the splash instead of going on to MainActivity.
        prompt.findViewById(R.id.positive_btn).performClick();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(mServer.downloadUrl), intent.getData());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void optionalUpgrade() throws Exception {
        // Only latestVersion is raised; forceUpdate keeps the fresh server's default, and the
        // prompt gains a cancel button.
        mServer.latestVersion = 2;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View prompt = prompt(splash);
        assertEquals("[升级提示, 升级到最新版，享受新功能，新体验！, 取消, 升级]", screen(prompt).toString());
        prompt.findViewById(R.id.negative_btn).performClick();
        // Two seconds of looper time give any delayed start of MainActivity time to fall due
        // before the started activity is checked.
        idle(2000);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noPromptWhenNothingNewerOrThePlatformIsAway() throws Exception {
        // One pass with the server up, where no newer version is offered, and one after stopping
        // it, where the check fails; both must go straight to MainActivity. The server is stopped
        // inside the loop so the first pass still sees it answering.
        for (boolean away : new boolean[] {false, true}) {
            if (away) {
                mServer.stop();
            }
            final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // peek instead of get leaves the intent in place for the assertion after the loop;
            // idle(100) each round lets delayed starts fall due.
            waitFor(() -> {
                idle(100);
                return shadowOf(splash).peekNextStartedActivity() != null;
            });
            // Checked after MainActivity was started, so a dialog added late would already be in
            // the fragment manager.
            assertNull(splash.getSupportFragmentManager().findFragmentByTag("confirm_dialog"));
            assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** The platform refuses the key (a failed answer) or hands out none: the start still goes on. */
    @Test
    public void mainScreenWhenNoKeyIsHandedOut() throws Exception {
        // Each code is tried with the key cleared, so every pass makes the splash ask for a key
        // again and still must reach MainActivity.
        for (int code : new int[] {-1, 1}) {
            mServer.authCode = code;
            Config.PLATRD_PRIVATE_KEY = null;
            final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            waitFor(() -> {
                idle(100);
                return shadowOf(splash).peekNextStartedActivity() != null;
            });
            assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void sync() throws Exception {
        // Clearing the flag first makes the wait below depend on the server's answer, not on a
        // value left from earlier.
        Config.getInstance().mSiteInfo.mIsSync = false;
        MainActivity main = MyThreadsTest.mine("tester", "test123").get();
        waitFor(() -> Config.getInstance().mSiteInfo.mIsSync); // the register answer
        main.findViewById(R.id.sync_btn).performClick();
        // The sync button only records the started intent; Robolectric does not run it, so
        // SyncActivity is built from that intent here.
        ActivityController<SyncActivity> controller =
                Robolectric.buildActivity(SyncActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        final Activity sync = controller.get();
        final View root = sync.getWindow().getDecorView();
        // These two threads are in the seeded sync list before anything is pushed.
        waitFor(() -> screen(root).contains("【版规】灌水乐园发帖须知"));
        assertTrue(screen(root).contains("跨屏穿越"));
        // 电脑上又发来一帖：五秒后的刷新把它列在最前
        mServer.push(2, 14);
        // idle(5000) reaches the list's timed refresh, and the wait then lets its request answer.
        idle(5000);
        waitFor(() -> screen(root).contains("一起来接龙吧"));
        List<String> shown = screen(root);
        // The pushed thread must sit above the older one, so the refreshed list puts the newest
        // first.
        assertTrue(shown.indexOf("一起来接龙吧") < shown.indexOf("【版规】灌水乐园发帖须知"));
        ListView list = (ListView) sync.findViewById(R.id.mySyncListView);
        // Row 0 is now the pushed thread, so the click must open ThreadDetailActivity with tid 14.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(sync).getNextStartedActivity();
        assertEquals("net.valvato.one.activity.ThreadDetailActivity", intent.getComponent().getClassName());
        assertEquals("14", intent.getStringExtra("tid"));
        // 离开后不再刷新：再发来的帖子留给后台的提醒
        controller.pause().stop().destroy();
        mServer.push(2, 16);
        // Six seconds of looper time is more than the five-second refresh, so a refresh left
        // running after destroy would have had time to fire before the service polls.
        idle(6000);
        assertEquals("您有1条从电脑穿越过来的帖子", text(poll(pullingService())));
    }

    @Test
    public void syncLoadsMoreAfterTheTimedRefresh() throws Exception {
        login("tester", "test123");
        // Makes the same register request the 我的 page makes, without opening that page.
        ApiFactory.getInstance().getSyncRegisterApi(false, false).syncRequest(new HashMap<String, Object>(), null);
        for (int tid = 1; tid <= 10; tid++) {
            mServer.push(2, tid); // 连同种子的一帖：11 帖，每页 10
        }
        Activity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        ListView list = (ListView) sync.findViewById(R.id.mySyncListView);
        // 11 adapter entries are ten rows plus the load-more footer, so the first page is full.
        waitFor(() -> list.getCount() == 11); // 10 帖和“加载更多”
        mServer.push(2, 14);
        idle(5000);
        waitFor(() -> screen(list).contains("一起来接龙吧"));
        // Selecting the last entry scrolls to the footer, which asks for page two; the final 12 is
        // the eleven threads of the first count plus thread 14, with no footer left.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> list.getFooterViewsCount() == 0); // 第二页之后没有了
        assertEquals(12, list.getCount());
    }

    @Test
    public void syncNotEnabledBySite() throws Exception {
        // The server reports sync off while the cached flag is on, so the wait proves the flag was
        // overwritten from the answer.
        mServer.syncEnabled = false;
        Config.getInstance().mSiteInfo.mIsSync = true;
        MainActivity main = MyThreadsTest.mine("tester", "test123").get();
        waitFor(() -> !Config.getInstance().mSiteInfo.mIsSync);
        main.findViewById(R.id.sync_btn).performClick();
        // With the flag off, the button only shows this toast and starts nothing.
        assertEquals("亲，网站尚未启用此功能，请联系站长启用！", toast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void boxes() throws Exception {
        MainActivity main = MyThreadsTest.mine("tester", "test123").get();
        main.findViewById(R.id.box_btn).performClick();
        // started builds the activity from the intent MainActivity started, so boxes is the screen
        // the button opens.
        Activity boxes = started(main);
        WebView web = (WebView) boxes.findViewById(R.id.webViewBoxes);
        assertEquals("http://mapp.valvato.qq.com/list?sId=10001&uId=2", shadowOf(web).getLastLoadedUrl());
        assertTrue(screen(boxes.getWindow().getDecorView()).contains("宝箱"));
        // WebView 在这里载不了页面：按代码走下去，载完后读页面标题交给 HtmlViewer
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals("javascript:window.HtmlViewer.showHTML(document.title);", shadowOf(web).getLastLoadedUrl());
        // The interface object is looked up under the name the loaded script calls and invoked by
        // reflection, as the page would report its title.
        Object js = shadowOf(web).getJavascriptInterface("HtmlViewer");
        js.getClass().getMethod("showHTML", String.class).invoke(js, "每日签到");
        // Running the looper lets any update that showHTML posted to the main thread take effect
        // before the title bar is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The title bar now shows the page's title between the back button and the forum name.
        assertEquals("[返回, 每日签到, 微拓论坛]", screen(boxes.getWindow().getDecorView()).toString());
        // A received load error ends in this toast.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "", "");
        assertEquals("页面载入错误", toast());
    }

    /** The boxes page finishes loading after the screen was left. */
    @Test
    public void boxesPageFinishedAfterLeaving() throws Exception {
        // There is no assertion: the test fails only if onPageFinished throws once the screen is
        // destroyed.
        ActivityController<BoxesActivity> controller = Robolectric.buildActivity(BoxesActivity.class).setup();
        WebView web = (WebView) controller.get().findViewById(R.id.webViewBoxes);
        controller.pause().stop().destroy();
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    }

    /** ValvatoApp's alarm starts PullingService every 300 s; once created, the service has fetched its key. */
    private static ServiceController<PullingService> pullingService() throws Exception {
        // The alarm is the one the application set; building the service from its saved intent
        // also checks what the alarm would start.
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(300 * 1000, alarm.interval);
        // Clearing the key makes the wait below pass only after the service's create fetched a new
        // one, so callers start from a fresh key.
        Config.PLATRD_PRIVATE_KEY = null;
        ServiceController<PullingService> service =
                Robolectric.buildService(PullingService.class, shadowOf(alarm.operation).getSavedIntent()).create();
        waitFor(() -> Config.PLATRD_PRIVATE_KEY != null);
        return service;
    }

    /**
     * Every notification the NotificationManager shadow holds, in the order it keeps them.
     */
    private static List<Notification> posted() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** One run of the service: what it posts (it fills its one Notification object again each time). */
    private static Notification poll(ServiceController<PullingService> service) throws Exception {
        // The count is taken before startCommand, so the wait passes only once this run posted;
        // get(0) still shows this run's content because the service fills the same Notification
        // again, while each post adds an entry.
        final int before = posted().size();
        service.startCommand(0, 1);
        waitFor(() -> posted().size() > before);
        return posted().get(0);
    }

    private static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /** What tapping the notification opens (a cancelled PendingIntent opens nothing). */
    private static Intent opened(PendingIntent pending) {
        // A cancelled PendingIntent would do nothing on a tap, so the saved intent is only
        // returned for a live one.
        assertFalse(shadowOf(pending).isCanceled());
        return shadowOf(pending).getSavedIntent();
    }

    @Test
    public void backgroundNotices() throws Exception {
        login("tester", "test123");
        ApiFactory.getInstance().getSyncRegisterApi(false, false).syncRequest(new HashMap<String, Object>(), null); // 我的页面的 register
        // With one thread waiting to cross over, the first poll reports it with the forum name as
        // title.
        Notification notification = poll(pullingService());
        assertEquals("微拓论坛", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("您有1条从电脑穿越过来的帖子", text(notification));
        // Launching the content intent must lead to SyncActivity, which then lists the seeded
        // thread.
        final Activity sync = launch(opened(notification.contentIntent));
        assertTrue(sync instanceof SyncActivity);
        waitFor(() -> screen(sync.getWindow().getDecorView()).contains("【版规】灌水乐园发帖须知"));
    }

    @Test
    public void noticeOfRepliesOpensTheRepliesTab() throws Exception {
        login("tester", "test123");
        ApiFactory.getInstance().getSyncListApi(false, false).syncRequest(new HashMap<String, Object>(), null); // 穿越的帖子已读
        // With nothing left to cross over, the poll reports the new reply instead.
        Notification notification = poll(pullingService());
        assertEquals("您有1条帖子的新回复", text(notification));
        final FragmentActivity messages = (FragmentActivity) launch(opened(notification.contentIntent));
        // The messages screen opens on page 0 of its pager, the replies tab.
        assertEquals(0, ((ViewPager) messages.findViewById(R.id.content_pager)).getCurrentItem());
        waitFor(() -> screen(messages.getWindow().getDecorView()).contains("回复帖子:大家好，我是新人"));
    }

    @Test
    public void noticesOfNewThreadsOpenEachThread() throws Exception {
        // No login here: the service runs for the guest user AppTestCase sets up.
        ServiceController<PullingService> service = pullingService();
        HashMap<String, PendingIntent> shown = new HashMap<String, PendingIntent>();
        // Each thread is queued on the server just before its own poll, so each poll posts one
        // notice; the map keys the notice text, the thread subject, to its content intent, read
        // before the shared Notification is filled again.
        for (int tid : new int[] {14, 16}) {
            mServer.noticeThreads.add(tid);
            Notification notification = poll(service);
            shown.put(text(notification), notification.contentIntent);
        }
        assertEquals("14", opened(shown.get("一起来接龙吧")).getStringExtra("tid"));
        Intent intent = opened(shown.get("手机怎么截图？"));
        // The second notice is launched for real; its webView is waited on until the thread's
        // content is loaded through loadDataWithBaseURL.
        final WebView page = (WebView) launch(intent).findViewById(R.id.webView);
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("同时按电源键和音量下键吗？"));
    }

    @Test
    public void noNoticesWhenSwitchedOff() throws Exception {
        login("tester", "test123");
        ApiFactory.getInstance().getSyncRegisterApi(false, false).syncRequest(new HashMap<String, Object>(), null);
        ServiceController<PullingService> service = pullingService();
        Config.NOTICE_CHECK = false; // 设置里关掉了消息提醒
        // The finally puts the static flag back so the switch does not outlive this test.
        try {
            service.startCommand(0, 1);
            // Nothing gets posted, so there is no event to wait for: one real second lets the
            // request finish, then idle(0) delivers its answer.
            Thread.sleep(1000);
            idle(0);
            assertEquals(0, posted().size());
        } finally {
            Config.NOTICE_CHECK = true;
        }
        // With notices back on, the same service reports the thread, which was still waiting after
        // the silent run.
        assertEquals("您有1条从电脑穿越过来的帖子", text(poll(service)));
    }

    @Test
    public void staleKeyIsRenewedForTheNextPoll() throws Exception {
        login("tester", "test123");
        ServiceController<PullingService> service = pullingService();
        Config.PLATRD_PRIVATE_KEY = "stale";
        service.startCommand(0, 1);
        waitFor(() -> !"stale".equals(Config.PLATRD_PRIVATE_KEY)); // 1001：重新取得私钥
        // The run with the refused key posts nothing; only the following poll, with the new key,
        // posts the notice.
        assertEquals(0, posted().size());
        assertEquals("您有1条从电脑穿越过来的帖子", text(poll(service)));
    }

    private static void back(Activity activity) {
        // Both down and up are sent, as a real key press does, so back handling acting on either
        // event sees it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void leavingWithBackTwice() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        back(main);
        // The first press only shows this toast and keeps the screen.
        assertEquals("再按一次退出", toast());
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void secondBackAfterThreeSecondsAsksAgain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        back(main);
        Thread.sleep(3200); // the app's Timer runs on the real clock
        // The window has passed, so this press counts as a first press again and only the third
        // one finishes.
        back(main);
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }
}
