/*
 * Robolectric tests for the settings screen and the feedback screen, both reached by settings
 * through the splash, the main screen's Mine tab and its settings button. The on/off switches are
 * driven by raw touch events from tap and touch, and read through their private nowStatus field.
 * Their effect is checked on Config's static and AppInfo flags, which resetSwitches restores after
 * each test because they outlive a single test. network changes the active connection type and
 * broadcasts it, so the image tests can compare the reply avatar and the thread WebView on mobile
 * and on Wi-Fi. Cache clearing, logging out and feedback are driven through their dialogs or send
 * buttons, then checked by toast, files, the stored login user and mServer.feedback.
 */
package net.valvato.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;

import net.ellabex.www.R;
import net.valvato.framework.tools.ImageLoader;
import net.valvato.one.activity.MainActivity;
import net.valvato.one.activity.SplashActivity;
import net.valvato.one.activity.ThreadDetailActivity;
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.storage.CacheDBHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Settings from the Mine page: no pictures on 2G/3G, the notice switch, clearing the cache, logging out; and feedback.
 */
public class SettingsTest extends AppTestCase {

    /**
     * Set by settings and used by replyAvatar and threadPage, so settings must run first.
     */
    private MainActivity mMain;

    @After
    public void resetSwitches() {
        Config.NOTICE_CHECK = true;
        Config.getInstance().mAppInfo.m2g3gNoImage = false;
        Config.getInstance().mAppInfo.mNetworkState = null;
    }

    /** From the start (the splash gets the platform's key) to the Mine page's 设置. */
    private Activity settings() throws Exception {
        login("tester", "test123");
        // The splash fetches a key before moving on. The main looper is advanced 100 ms at a time
        // until the splash has started its next activity.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(splash).peekNextStartedActivity() != null;
        });
        // The splash's next activity is expected to be MainActivity; the cast fails otherwise.
        mMain = (MainActivity) started(splash);
        ((ViewGroup) mMain.findViewById(R.id.tabbar)).getChildAt(2).performClick();
        // Idling runs the work posted by the tab click before settings_btn is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        mMain.findViewById(R.id.settings_btn).performClick();
        return started(mMain);
    }

    /** A tap on a SwitchView, at its corner. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up at (0,0), 50 ms apart with no move in between, so the switch reads a tap
        // rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** One touch event at (x, 0) on a SwitchView. */
    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Each event is stamped with the current time, so a sequence of these calls carries no
        // real duration.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 0, 0));
    }

    private static boolean isOn(View switchView) {
        // Reads the view's private state by reflection, since the switch is checked as the user
        // would see it.
        return ReflectionHelpers.getField(switchView, "nowStatus");
    }

    /** The phone moves to a network ("WIFI" or "MOBILE"); ValvatoApp hears of it by the broadcast. */
    private static void network(String type) {
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 0, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is written into the private field so the app sees exactly "WIFI" or
        // "MOBILE".
        ReflectionHelpers.setField(info, "mTypeName", type);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        // The broadcast carries no extras, so receivers must read the active network from
        // ConnectivityManager, which is why setActiveNetworkInfo comes first.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcast before the caller looks at images.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The avatar in the 回复 list of 消息, once its picture had time to load. */
    private Drawable replyAvatar() throws Exception {
        mMain.findViewById(R.id.my_msg_btn_layout).performClick();
        final Activity messages = started(mMain);
        waitFor(() -> screen(messages.getWindow().getDecorView()).contains("回复帖子:大家好，我是新人"));
        // A real sleep gives the background image load time to finish, then idling delivers its
        // result to the view.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        return ((ImageView) messages.findViewById(R.id.user_icon)).getDrawable();
    }

    /** The thread page's WebView, opened now. */
    private WebView threadPage() throws Exception {
        // A freshly launched thread page, so its WebView settings reflect the current network.
        return (WebView) launch(new Intent(mMain, ThreadDetailActivity.class).putExtra("tid", "1")).findViewById(R.id.webView);
    }

    @Test
    public void noPicturesOn2g3g() throws Exception {
        Activity settings = settings();
        assertTrue(screen(settings.getWindow().getDecorView()).contains("2G/3G网络下不显示图片"));
        // Tapping the image switch turns on the no-pictures-on-mobile mode.
        tap(settings.findViewById(R.id.image_mode_show));
        network("MOBILE");
        assertEquals(70, replyAvatar().getIntrinsicWidth()); // the placeholder stays
        assertTrue(threadPage().getSettings().getBlockNetworkImage());
        network("WIFI");
        // On Wi-Fi the loaded avatar replaces the 70-pixel-wide placeholder with a wider picture.
        assertTrue(replyAvatar().getIntrinsicWidth() > 70);
        assertFalse(threadPage().getSettings().getBlockNetworkImage());
    }

    @Test
    public void switchesAreKeptAcrossStarts() throws Exception {
        Activity settings = settings();
        assertTrue(isOn(settings.findViewById(R.id.notice_check)));
        assertFalse(isOn(settings.findViewById(R.id.image_mode_show)));
        tap(settings.findViewById(R.id.notice_check));
        tap(settings.findViewById(R.id.image_mode_show));
        // the next start reads them back
        Config.getInstance().mAppInfo.m2g3gNoImage = false;
        Config.NOTICE_CHECK = true;
        // Clearing the in-memory values and the initialized flag before initialize proves the
        // values come back from storage rather than from memory.
        setStatic(Config.class, "isInitialized", false);
        Config.initialize(RuntimeEnvironment.getApplication());
        assertFalse(Config.NOTICE_CHECK);
        // A new activity with the same class and intent must show the switches as read back.
        Activity again = Robolectric.buildActivity(settings.getClass(), settings.getIntent()).setup().get();
        assertFalse(isOn(again.findViewById(R.id.notice_check)));
        assertTrue(isOn(again.findViewById(R.id.image_mode_show)));
    }

    /** A drag let go on the side it began at, or a gesture cancelled midway, leaves a switch as it was. */
    @Test
    public void switchesKeptOnDragAndCancel() throws Exception {
        Activity settings = settings();
        View notice = settings.findViewById(R.id.notice_check), images = settings.findViewById(R.id.image_mode_show);
        touch(notice, MotionEvent.ACTION_DOWN, 0);
        touch(notice, MotionEvent.ACTION_MOVE, 40); // the knob of the switch that is on, pushed on to the right
        // Letting go on the side where the drag began leaves the on switch on.
        touch(notice, MotionEvent.ACTION_UP, 40);
        touch(images, MotionEvent.ACTION_DOWN, 0);
        // A cancel right after down leaves the off switch off.
        touch(images, MotionEvent.ACTION_CANCEL, 0);
        // Both the view's state and the matching Config flag must be unchanged.
        assertTrue(isOn(notice) && Config.NOTICE_CHECK);
        assertFalse(isOn(images) || Config.getInstance().mAppInfo.m2g3gNoImage);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work the button's handler posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clearCache() throws Exception {
        Activity settings = settings();
        // A file placed in the image cache directory shows whether the cache was cleared.
        final File cache = ImageLoader.getImageCachePath(settings);
        assertTrue(new File(cache, "avatar").createNewFile());
        settings.findViewById(R.id.clear_cache_group).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("清除缓存吗？", shadowOf(dialog).getMessage());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Cancelling leaves the cache untouched.
        assertTrue(new File(cache, "avatar").exists());
        settings.findViewById(R.id.clear_cache_group).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("清除缓存成功!", toast());
        // Deletion can finish after the toast, so the test waits for the file to go.
        waitFor(() -> !new File(cache, "avatar").exists());
    }

    @Test
    public void logOut() throws Exception {
        Activity settings = settings();
        assertTrue(screen(settings.getWindow().getDecorView()).contains("退出帐号"));
        settings.findViewById(R.id.logout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("注销登录吗？", shadowOf(dialog).getMessage());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // uid 2 is the tester, so cancelling keeps the login.
        assertEquals(2, ValvatoApp.getLoginUser().getUid());
        settings.findViewById(R.id.logout).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("成功退出账号", toast());
        assertEquals(0, ValvatoApp.getLoginUser().getUid());
        assertEquals(0, CacheDBHelper.getInstance().getLoginUser().getUid()); // a guest at the next start too
        // Confirmed logout opens the login screen and finishes settings.
        assertEquals("net.valvato.one.activity.LoginActivity",
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    private Activity feedbackScreen() throws Exception {
        Activity settings = settings();
        settings.findViewById(R.id.feedback_group).performClick();
        return started(settings);
    }

    /** Types the text and taps 发送; returns the input. */
    private static EditText send(Activity feedback, String text) {
        EditText input = (EditText) feedback.findViewById(R.id.content_input);
        input.setText(text);
        feedback.findViewById(R.id.right_view).performClick();
        return input;
    }

    @Test
    public void feedback() throws Exception {
        Activity feedback = feedbackScreen();
        // Blank text is refused before anything is sent.
        send(feedback, "  ");
        assertEquals("内容不能为空", toast());
        EditText input = send(feedback, "希望增加夜间模式");
        waitFor(() -> "反馈发送成功！".equals(toast()));
        // mServer.feedback records what the server received: exactly this one message.
        assertEquals("[希望增加夜间模式]", mServer.feedback.toString());
        // The input is cleared after a successful send.
        assertEquals("", input.getText().toString());
    }

    @Test
    public void feedbackRefusedByThePlatformIsTold() throws Exception {
        Activity feedback = feedbackScreen();
        // The key is changed after the settings screen has come up, so it only affects the
        // feedback request.
        Config.PLATRD_PRIVATE_KEY = "stale"; // a key that the platform does not know (any more)
        EditText input = send(feedback, "希望增加夜间模式");
        waitFor(() -> "签名错误".equals(toast()));
        // Refused feedback is not recorded, and the text stays in the input for another try.
        assertTrue(mServer.feedback.isEmpty());
        assertEquals("希望增加夜间模式", input.getText().toString());
    }
}
