/*
 * Tests the logged-in Mine page, the profile page and opening a private conversation from another
 * user's profile. Profiles of other users are reached through thread 1's detail page. The test
 * checks that its HTML calls showUserInfoPage, then calls the JS interface directly and builds
 * ProfileActivity from the intent it starts. The conversation is a MyMsgBoxFragment, found in the
 * profile by its class name as tag. A guest is routed through LoginActivity, built from the intent
 * the profile started. One test restarts mServer on port 8765 with a changed seed.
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
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import net.ellabex.www.R;
import net.valvato.one.activity.BoxesActivity;
import net.valvato.one.activity.LoginActivity;
import net.valvato.one.activity.MainActivity;
import net.valvato.one.activity.MyFavThreadActivity;
import net.valvato.one.activity.MyMessageActivity;
import net.valvato.one.activity.MyThreadActivity;
import net.valvato.one.activity.ProfileActivity;
import net.valvato.one.activity.SettingActivity;
import net.valvato.one.activity.SyncActivity;
import net.valvato.one.activity.ThreadDetailActivity;
import net.valvato.one.fragment.MyMsgBoxFragment;
import net.valvato.one.js.WebViewJsInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.ForumServer;

/**
 * The Mine page, the profile page, and a private message from another user's profile.
 */
public class MineTest extends AppTestCase {

    private static List<String> screenOf(Activity activity) {
        return screen(activity.getWindow().getDecorView());
    }

    /** The thread page's author link calls WebViewJsInterface.showUserInfoPage; it opens that user's profile. */
    private static ProfileActivity openAuthorProfile(String uid, String username) throws Exception {
        // tid goes in as the string "1".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThreadDetailActivity.class).putExtra("tid", "1");
        ThreadDetailActivity thread = Robolectric.buildActivity(ThreadDetailActivity.class, intent).setup().get();
        final WebView web = (WebView) thread.findViewById(R.id.webView);
        // The thread page is rendered with loadDataWithBaseURL, so the wait is for its first HTML.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // Checking the exact call in the HTML ties the direct interface call below to what a tap
        // on the author link would run.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("showUserInfoPage('" + uid + "','" + username + "')"));
        ((WebViewJsInterface) shadowOf(web).getJavascriptInterface("WebViewJsInterface")).showUserInfoPage(uid, username);
        // showUserInfoPage started ProfileActivity from the thread screen; the recorded intent
        // builds it here.
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(thread).getNextStartedActivity()).setup().get();
        // The profile's data loads asynchronously; the username appearing marks it as loaded.
        waitFor(() -> screenOf(profile).contains(username));
        return profile;
    }

    private static Fragment messageBox(ProfileActivity profile) {
        // Null until chatBtn has opened a conversation.
        return profile.getSupportFragmentManager().findFragmentByTag(MyMsgBoxFragment.class.getName());
    }

    /** The guest is sent to log in; the login screen logs him in. */
    private static void logInFrom(Activity activity, String username, String password) throws Exception {
        // The activity's next started intent is the login screen it sent the guest to.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        // Waiting for the login screen to finish lets the sending activity go on with the
        // logged-in user.
        waitFor(login::isFinishing);
    }

    private static void assertConversation(final ProfileActivity profile, String with, final String message) throws Exception {
        // The three conditions are checked in order, because the fragment's view is null until it
        // has been created.
        waitFor(() -> messageBox(profile) != null && messageBox(profile).getView() != null
                && screen(messageBox(profile).getView()).contains(message));
        // The first two texts of the conversation are 消息 and the other user's name.
        assertEquals(Arrays.asList("消息", with), screen(messageBox(profile).getView()).subList(0, 2));
    }

    @Test
    public void mine() throws Exception {
        // MyThreadsTest.mine logs in as tester and gives a controller whose activity shows the
        // Mine page.
        final MainActivity main = MyThreadsTest.mine("tester", "test123").get();
        // the red mark of new replies shows when the profile's counts are in
        waitFor(() -> main.findViewById(R.id.my_msg_btn_remind).getVisibility() == View.VISIBLE);
        // Texts 3 to 12 are the name, then each count before its label, then the three entries
        // below. The test relies on the screen's text order.
        assertEquals(Arrays.asList("tester", "1", "收藏", "13", "帖子", "1", "消息", "跨屏阅读", "百宝箱", "设置"), screenOf(main).subList(3, 13));
        // the stand-in's middle avatar (120 px) in place of the 70 px placeholder
        waitFor(() -> ((BitmapDrawable) ((ImageView) main.findViewById(R.id.user_avatar)).getDrawable()).getBitmap().getWidth() == 120);
        // The two arrays are parallel: button i must start screen i.
        int[] buttons = { R.id.my_fav_btn_layout, R.id.my_thread_btn_layout, R.id.my_msg_btn_layout, R.id.settings_btn, R.id.box_btn, R.id.sync_btn };
        Class<?>[] screens = { MyFavThreadActivity.class, MyThreadActivity.class, MyMessageActivity.class, SettingActivity.class, BoxesActivity.class, SyncActivity.class };
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // Taking the intent off the queue means each pass checks only the activity its own
            // click started.
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            if (screens[i] == MyMessageActivity.class) {
                // The messages screen is told of one new reply, and the red mark is cleared once
                // it has been opened.
                assertEquals(1, intent.getIntExtra("newmypost", 0));
                assertEquals(View.GONE, main.findViewById(R.id.my_msg_btn_remind).getVisibility());
            }
        }
    }

    /** The Mine page's head opens the user's own profile, without the message button. */
    @Test
    public void profile() throws Exception {
        MainActivity main = MyThreadsTest.mine("tester", "test123").get();
        main.findViewById(R.id.user_base_profile_layout).performClick();
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The 积分 label appears when the profile data has loaded.
        waitFor(() -> screenOf(profile).contains("积分:"));
        List<String> texts = screenOf(profile);
        // Positions 2 to 7 hold the name, user group, registration time and online time in that
        // order.
        assertEquals(Arrays.asList("tester", "新手上路", "注册时间:", "2013-5-20 10:00", "在线时间:", "15小时"), texts.subList(2, 8));
        assertTrue(texts.containsAll(Arrays.asList("70", "金钱:", "26元", "贡献:", "1点", "威望:", "0")));
        // The user's own profile has no 发送私信 button.
        assertFalse(texts.contains("发送私信"));
    }

    @Test
    public void message() throws Exception {
        login("tester", "test123");
        ProfileActivity profile = openAuthorProfile("1", "moderator");
        // Another user's profile shows that user's group and online time and offers 发送私信.
        assertTrue(screenOf(profile).containsAll(Arrays.asList("版主", "320小时", "发送私信")));
        profile.findViewById(R.id.chatBtn).performClick();
        assertConversation(profile, "moderator", "欢迎来到论坛，有问题可以给我发消息。");
    }

    /** A guest is sent to log in first, then the conversation opens. */
    @Test
    public void messageAsGuest() throws Exception {
        ProfileActivity profile = openAuthorProfile("1", "moderator");
        profile.findViewById(R.id.chatBtn).performClick();
        // A guest's tap is refused with this toast, and the login screen is started.
        assertEquals("对不起您没有登录", toast());
        logInFrom(profile, "tester", "test123");
        assertConversation(profile, "moderator", "欢迎来到论坛，有问题可以给我发消息。");
    }

    /** A guest on his own profile who logs in cannot message himself (the welcome toast then covers the refusal). */
    @Test
    public void cannotMessageSelf() throws Exception {
        ProfileActivity profile = openAuthorProfile("2", "tester");
        profile.findViewById(R.id.chatBtn).performClick();
        logInFrom(profile, "tester", "test123");
        // Running the main looper's queue lets anything posted after the login finish before the
        // check for no conversation.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(messageBox(profile));
    }

    /** A forum without extra credits still shows the profile. */
    @Test
    public void profileOfForumWithoutExtcredits() throws Exception {
        // The default seed file is read as UTF-8 JSON so that only the site's extcredits can be
        // replaced.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(ForumServer.DEFAULT_SEED)), StandardCharsets.UTF_8));
        // An empty extcredits object gives a forum with no extra credits.
        seed.getJSONObject("site").put("extcredits", new JSONObject());
        File file = File.createTempFile("seed", ".json");
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        // The running server is stopped first so the new one can take the same port 8765 that the
        // app reaches. It is stored in mServer.
        mServer.stop();
        mServer = ForumServer.start(8765, file.getPath());
        ProfileActivity profile = openAuthorProfile("1", "moderator");
        assertTrue(screenOf(profile).containsAll(Arrays.asList("版主", "320小时")));
    }
}
