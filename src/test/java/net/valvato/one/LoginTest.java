/*
 * Tests the guest's login, registration and QQ login flows, all reached from the main screen's
 * tabs. openLogin starts MainActivity once through startMain and keeps it in mMain. It taps the 我的
 * tab and builds LoginActivity from the intent Robolectric recorded. The form helpers, captcha
 * screens and dialog callbacks then act on that LoginActivity. Flags on mServer and values in
 * Config's site info must be set before openLogin or submit for the login screen and server
 * answers to follow them. Successful flows end in assertMineShows, which checks the Mine tab's
 * text and ValvatoApp's login user.
 */
package net.valvato.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.Arrays;

import net.ellabex.www.R;
import net.valvato.one.activity.LoginActivity;
import net.valvato.one.activity.MainActivity;
import net.valvato.one.activity.VscodeActivity;
import net.valvato.one.app.ValvatoApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Logging in (with the security question and the captcha), registering and QQ login, from the guest's 我的 tab.
 */
public class LoginTest extends AppTestCase {

    /**
     * Null until startMain runs. openLogin starts it lazily, so a test that has already called
     * startMain keeps the same activity and any site info it set afterwards.
     */
    private MainActivity mMain;

    /** The main screen, once the site check is in. */
    private void startMain() throws Exception {
        // Clearing the version makes the wait below hold until this activity's site check has
        // filled it in. Otherwise a value already in the shared Config would end the wait at once.
        Config.getInstance().mSiteInfo.mDiscuzversion = null;
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait needs both the version and a thread title from the home list, so later tab taps
        // come after the first screen has loaded.
        waitFor(() -> Config.getInstance().mSiteInfo.mDiscuzversion != null && shows(mMain, "大家好，我是新人"));
    }

    /** A tap on 我的, which a guest answers with the login screen. */
    private LoginActivity openLogin() throws Exception {
        if (mMain == null) {
            startMain();
        }
        // Index 2 is the third tab, 我的. For a guest the tap starts LoginActivity, and Robolectric
        // records the intent instead of starting it.
        tab(2);
        // getNextStartedActivity takes the recorded intent off the queue. Building LoginActivity
        // from it gives the screen the extras MainActivity sent.
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
    }

    private void tab(int index) {
        ((ViewGroup) mMain.findViewById(R.id.tabbar)).getChildAt(index).performClick();
    }

    private static boolean shows(Activity activity, String text) {
        // screen yields a list of view texts, so this is true only when one text equals the given
        // string exactly, not when it merely contains it.
        return screen(activity.getWindow().getDecorView()).contains(text);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Both fields are overwritten on every call, so submit(login, "", "") really sends empty
     * fields. The asserts in logIn show the username is checked before the password.
     */
    private static void submit(final LoginActivity login, String username, String password) throws Exception {
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        login.findViewById(R.id.login).performClick();
    }

    /** Picks the security question at the position from the SelectList popup under the question box. */
    private static void chooseQuestion(LoginActivity login, int position) {
        // The click opens a popup; the application shadow keeps it as the latest popup window,
        // which is where the list is read from.
        login.findViewById(R.id.question).performClick();
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.selectListView);
        // Without a layout pass the ListView has no child views. populateItems creates them, so
        // getChildAt(position) is not null.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** The page in the dialog goes to a valvato:// address, as the forum's pages end a login or registration. */
    private static void callback(Dialog dialog, String messageval, String messagestr, String json) throws Exception {
        WebView web = (WebView) dialog.findViewById(R.id.custom_webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "valvato://" + messageval + "//"
                + URLEncoder.encode(messagestr, "UTF-8") + "//" + URLEncoder.encode(json, "UTF-8"));
    }

    /** A link on the dialog's page is followed; true when the dialog keeps from loading it. */
    private static boolean follow(Dialog dialog, String url) {
        WebView web = (WebView) dialog.findViewById(R.id.custom_webview);
        // True means the client handled the address itself and the WebView does not load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private static String loadedUrl(Dialog dialog) {
        // The last address passed to loadUrl, which shows where the dialog sent its page.
        return shadowOf((WebView) dialog.findViewById(R.id.custom_webview)).getLastLoadedUrl();
    }

    private static String variables(int uid, String username) {
        // With uid 0 the auth is empty; callbackBranches uses this for a login answer without
        // auth. variables(3, "newbie") gives auth a1b2c3d4 and member_uid "3". The username is
        // inserted unescaped, so it must not contain a quote.
        return "{\"Variables\":{\"cookiepre\":\"vlvt_\",\"auth\":\"" + (uid > 0 ? "a1b2c3d4" : "") + "\",\"saltkey\":\"s1a2\","
                + "\"member_uid\":\"" + uid + "\",\"member_username\":\"" + username + "\"}}";
    }

    private void assertMineShows(final String username) throws Exception {
        // Waits until the Mine tab shows both the name and the 帖子 label, then checks the app-wide
        // login user.
        waitFor(() -> shows(mMain, username) && shows(mMain, "帖子"));
        assertEquals(username, ValvatoApp.getLoginUser().getUsername());
    }

    @Test
    public void logIn() throws Exception {
        final LoginActivity login = openLogin();
        assertTrue(screen(login.getWindow().getDecorView()).containsAll(Arrays.asList("登录", "注册", "QQ登录")));
        // Empty fields are refused on the client with a toast; the test does not wait for the
        // server here.
        submit(login, "", "");
        assertEquals("用户名不能为空!", toast());
        submit(login, "tester", "");
        assertEquals("密码不能为空!", toast());
        submit(login, "tester", "wrong");
        // The failure comes from the server, so the test waits for its toast before reading the
        // exact text with the attempts left.
        waitFor(() -> toast().startsWith("登录失败"));
        assertEquals("登录失败，您还可以尝试 4 次", toast());
        // After a refused login the button is clickable and the username focusable again.
        // captchaWrongAndBack shows the button is unclickable while a login is pending.
        assertTrue(login.findViewById(R.id.login).isClickable() && login.findViewById(R.id.username).isFocusable());
        submit(login, "tester", "test123");
        // A successful login finishes LoginActivity; this wait is what lets the toast and Mine
        // checks follow.
        waitFor(login::isFinishing);
        assertEquals("欢迎回来! tester", toast());
        assertMineShows("tester");
    }

    @Test
    public void securityQuestion() throws Exception {
        LoginActivity login = openLogin();
        submit(login, "moderator", "mod123");
        // The moderator's account needs a security question, and the server answers the first
        // submit with this prompt.
        waitFor(() -> "请选择安全提问以及填写正确的答案".equals(toast()));
        // Position 1 is the question 母亲的名字, which shows the answer box. Position 0 hides it again,
        // as the next lines check.
        chooseQuestion(login, 1);
        assertEquals("母亲的名字", ((TextView) login.findViewById(R.id.question)).getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.answer).getVisibility());
        chooseQuestion(login, 0);
        assertEquals(View.GONE, login.findViewById(R.id.answer).getVisibility());
        chooseQuestion(login, 1);
        // The question is chosen again before the answer is typed, because choosing position 0 hid
        // the answer box.
        type(login, R.id.answer, "李梅");
        submit(login, "moderator", "mod123");
        waitFor(login::isFinishing);
        assertMineShows("moderator");
    }

    /** Back from the login screen, by the key or the bar's 返回, shows the tab that was shown before 我的. */
    @Test
    public void backReturnsToTab() throws Exception {
        // The back key on the login screen returns to the home tab it was opened from.
        openLogin().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> shows(mMain, "大家好，我是新人"));
        tab(1);
        waitFor(() -> shows(mMain, "综合讨论区"));
        LoginActivity login = openLogin();
        login.findViewById(R.id.left_view).performClick();
        assertTrue(login.isFinishing());
        // Requiring that the home thread is absent proves the main screen went back to tab 1 and
        // not to the home tab.
        waitFor(() -> shows(mMain, "综合讨论区") && !shows(mMain, "大家好，我是新人"));
    }

    @Test
    public void captcha() throws Exception {
        // With loginSecqaa set, the login starts VscodeActivity instead of finishing.
        mServer.loginSecqaa = true;
        final LoginActivity login = openLogin();
        submit(login, "tester", "test123");
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity on the next
        // line still returns it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        VscodeActivity vcode = Robolectric.buildActivity(VscodeActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertTrue(shows(vcode, "1+1=?"));
        type(vcode, R.id.question_et, "2");
        vcode.findViewById(R.id.submitvcode_btn).performClick();
        waitFor(login::isFinishing);
        assertEquals("欢迎回来! tester", toast());
        assertMineShows("tester");
    }

    /** A wrong captcha answer is told and asked again; going back from the captcha gives the login button back. */
    @Test
    public void captchaWrongAndBack() throws Exception {
        mServer.loginSecqaa = true;
        final LoginActivity login = openLogin();
        submit(login, "tester", "test123");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        VscodeActivity vcode = Robolectric.buildActivity(VscodeActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        type(vcode, R.id.question_et, "3");
        vcode.findViewById(R.id.submitvcode_btn).performClick();
        // A wrong answer makes the login screen start a fresh VscodeActivity, which is waited for
        // the same way as the first.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("抱歉，验证问答回答错误，请返回修改", toast());
        vcode = Robolectric.buildActivity(VscodeActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // While the captcha is open the login button stays disabled.
        assertFalse(login.findViewById(R.id.login).isClickable());
        vcode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(vcode.isFinishing() && login.findViewById(R.id.login).isClickable());
        assertFalse(login.isFinishing());
    }

    /** The captcha question can't be had: told, and the form can be used again. */
    @Test
    public void captchaUnreachable() throws Exception {
        mServer.loginSecqaa = true;
        // secureDown makes the captcha question request fail, so no captcha screen opens and the
        // error is toasted instead.
        mServer.secureDown = true;
        final LoginActivity login = openLogin();
        submit(login, "tester", "test123");
        waitFor(() -> "网络不给力!".equals(toast()));
        assertTrue(login.findViewById(R.id.login).isClickable() && login.findViewById(R.id.username).isFocusable());
    }

    @Test
    public void register() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.register).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("http://127.0.0.1:8765/member.php?mod=register&mobile=no&referer=Mobile_Android", loadedUrl(dialog));
        // register_succeed closes the dialog, finishes the login screen and logs in uid 3 as
        // newbie.
        callback(dialog, "register_succeed", "感谢您注册 微拓论坛", variables(3, "newbie"));
        assertFalse(dialog.isShowing());
        assertTrue(login.isFinishing());
        assertMineShows("newbie");
    }

    /** A refused registration is told in the dialog; a login answer without auth goes on to QQ's binding page. */
    @Test
    public void callbackBranches() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.register).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A messageval other than a success is toasted with its message, and the dialog stays
        // open.
        callback(dialog, "profile_username_duplicate", "该用户名 tester 已被注册", "{}");
        assertEquals("该用户名 tester 已被注册", toast());
        assertTrue(dialog.isShowing() && !login.isFinishing());
        // login_succeed without auth does not log in. The dialog loads the connect page shown
        // next, and the user's uid stays 0.
        callback(dialog, "login_succeed", "", variables(0, ""));
        assertEquals("http://127.0.0.1:8765//api/mobile/index.php?module=connect&mobilemessage=1", loadedUrl(dialog));
        assertTrue(dialog.isShowing() && !login.isFinishing());
        assertEquals(0, ValvatoApp.getLoginUser().getUid());
    }

    @Test
    public void qqLogin() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.qq_login_box).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(loadedUrl(dialog).contains("/connect.php?mod=login&op=init&mobile=no&oauth_style=mobile"));
        // the dialog lends its pages the app's JS interface: it goes on to QQ's login page, but not to another site
        assertFalse(follow(dialog, "https://graph.qq.com/oauth2.0/authorize?response_type=code&display=mobile"));
        assertTrue(follow(dialog, "http://www.example.com/"));
        // With auth present, login_succeed logs in uid 2 as tester and finishes the login screen.
        callback(dialog, "login_succeed", "欢迎您回来", variables(2, "tester"));
        assertTrue(login.isFinishing());
        assertEquals("欢迎回来! tester", toast());
        assertMineShows("tester");
    }

    /** A callback with only the message, as a refused QQ login ends: told in the dialog. */
    @Test
    public void qqLoginRefused() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.qq_login_box).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = (WebView) dialog.findViewById(R.id.custom_webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "valvato://login_invalid//" + URLEncoder.encode("登录失败", "UTF-8"));
        assertEquals("登录失败", toast());
        assertTrue(dialog.isShowing() && !login.isFinishing());
    }

    /** The QQ box shows only when check says qqconnect or the app is built with is_ptlogin; ptlogin has its own dialog. */
    @Test
    public void qqBoxAndPtlogin() throws Exception {
        // Starting first lets the site check fill mSiteInfo, so the values set next are the ones
        // LoginActivity reads. openLogin then reuses mMain without another check.
        startMain();
        Config.getInstance().mSiteInfo.mQQConnect = "0";
        LoginActivity login = openLogin();
        assertEquals(View.GONE, login.findViewById(R.id.qq_login_box).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.qqlogin_text).getVisibility());
        // Back closes this login screen, so the next openLogin taps 我的 again and reads the changed
        // mPtlogin.
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Config.getInstance().mSiteInfo.mPtlogin = "1";
        try {
            login = openLogin();
            // With ptlogin the username and password panel is invisible and only the QQ box is
            // used.
            assertEquals(View.INVISIBLE, login.findViewById(R.id.login_panel).getVisibility());
            login.findViewById(R.id.qq_login_box).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(loadedUrl(dialog).endsWith("&ptlogin=1&submodule=checkpost"));
            callback(dialog, "login_succeed", "欢迎您回来", variables(2, "tester"));
            assertEquals("欢迎回来! tester", toast());
            assertMineShows("tester");
        } finally {
            // Reset even when an assert fails, so the shared Config instance does not keep ptlogin
            // after this test.
            Config.getInstance().mSiteInfo.mPtlogin = "0";
        }
    }
}
