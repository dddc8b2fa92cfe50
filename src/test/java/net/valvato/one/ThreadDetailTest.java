/*
 * Drives ThreadDetailActivity under Robolectric against a local forum server on port 8765,
 * checking the HTML the activity hands to its WebView and how it reacts when tests call the page's
 * JavaScript bridge. Most tests go through open(), which builds the activity and waits for the
 * first HTML load. Then page() reads that HTML, js() returns the registered bridge object, and
 * send() types a reply and taps submit. mThread and mWeb are shared by every helper and are
 * replaced each time a thread activity is built. settle() lets a test assert that something did
 * not happen.
 */
package net.valvato.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import net.ellabex.www.R;
import net.valvato.framework.tools.Tools;
import net.valvato.one.activity.ForumDetailActivity;
import net.valvato.one.activity.MyFavThreadActivity;
import net.valvato.one.activity.ThreadDetailActivity;
import net.valvato.one.activity.VscodeActivity;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.api.dz.ForumUploadApi;
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.js.WebViewJsInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.ForumServer;

/**
 * Reading a thread (ThreadDetailActivity), replying, quoting, the captcha on reply, favouriting, pictures.
 * The WebView is checked on the page that it was given and on the JS interface that the page calls.
 */
public class ThreadDetailTest extends AppTestCase {

    /**
     * Must be set before page(), js() or send() runs, since each of them dereferences these
     * fields.
     */
    private ThreadDetailActivity mThread;
    private WebView mWeb;

    @Test
    public void readThread() throws Exception {
        final ForumDetailActivity forum = Robolectric.buildActivity(ForumDetailActivity.class,
                new Intent().putExtra("fid", "3")).setup().get();
        final ListView list = find(forum.findViewById(R.id.main_container), ListView.class);
        // A count above 2 guarantees that position 2 exists before it is clicked.
        waitFor(() -> list.getCount() > 2);
        list.performItemClick(null, 2, 0); // 一起来接龙吧, under the buttons' header
        // Builds the thread from the intent the list actually started, so the extras the forum
        // list passes are what get tested.
        open(shadowOf(forum).getNextStartedActivity());
        // Index 1 of the navigation bar's texts holds the forum name passed along from the list.
        assertEquals("灌水乐园", screen(mThread.findViewById(R.id.navigationbar)).get(1));
        // The base URL is the server root, so relative image and attachment paths in the HTML
        // resolve against the same server.
        assertEquals("http://127.0.0.1:8765/", shadowOf(mWeb).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(page().contains("一起来接龙吧</h3>") && page().contains("成语接龙：一心一意") && page().contains("10楼"));
        // The first page stops at floor 10; floor 11 must be missing for paging to be meaningful.
        assertFalse(page().contains("11楼"));

        // The load is asynchronous, so waitPage polls until floor 12 shows up.
        js().NextPage();
        waitPage("12楼");
        // No "NextPage" text means the last page renders no link to a further page.
        assertTrue(page().contains("睹物思人") && page().contains("人山人海") && !page().contains("NextPage"));
        // Keeps the recorded load object; any new load would replace it, so assertSame proves no
        // request was made.
        Object last = shadowOf(mWeb).getLastLoadDataWithBaseURL();
        js().NextPage(); // the last page: nothing more to load
        settle();
        assertSame(last, shadowOf(mWeb).getLastLoadDataWithBaseURL());
    }

    @Test
    public void readThreadOffline() throws Exception {
        // Stopping the server before the activity is built makes its first request fail and shows
        // the retry text.
        mServer.stop();
        mThread = Robolectric.buildActivity(ThreadDetailActivity.class, new Intent().putExtra("tid", "1")).setup().get();
        waitFor(() -> screen(mThread.getWindow().getDecorView()).contains("网络不给力，请点击重试"));
        // Restarts on the same port because the activity's requests target 8765.
        mServer = ForumServer.start(8765);
        ((View) mThread.findViewById(R.id.info_text).getParent()).performClick(); // tap to retry
        // mWeb is taken from the same activity instead of calling open(), which would build a
        // fresh one and skip the retry path.
        mWeb = (WebView) mThread.findViewById(R.id.webView);
        waitFor(() -> page() != null);
        assertTrue(page().contains("大家好，请多多关照！"));
    }

    @Test
    public void reply() throws Exception {
        // Replying requires a logged-in user; the guest case is tested separately.
        login("tester", "test123");
        open(new Intent().putExtra("tid", "1"));
        send("谢谢欢迎！");
        waitPage("谢谢欢迎！");
        assertEquals("回复成功", toast());
        // The new reply becomes floor 3 of thread 1.
        assertTrue(page().contains("3楼"));
        // A successful reply clears the input box.
        assertEquals("", ((EditText) mThread.findViewById(R.id.reply_input)).getText().toString());
    }

    @Test
    public void replyRefusedToGuestAndWhenEmpty() throws Exception {
        open(new Intent().putExtra("tid", "1"));
        send("路过");
        settle();
        assertEquals("您尚未登录，请登录", toast()); // and no answer of the forum's followed: nothing sent
        login("tester", "test123");
        // Spaces alone must give the empty-reply toast, so the blank check treats whitespace as
        // empty.
        send("   ");
        settle();
        assertEquals("回复不能为空", toast());
    }

    @Test
    public void quoteReply() throws Exception {
        login("tester", "test123");
        open(new Intent().putExtra("tid", "1"));
        js().ShowReplyByPid("2"); // the 回复 link under moderator's post
        // Quoting moves focus to the reply box and raises the soft keyboard before anything is
        // typed.
        assertTrue(mThread.findViewById(R.id.reply_input).hasFocus());
        assertTrue(shadowOf(mThread.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        send("谢谢版主");
        waitPage("谢谢版主");
        // (?s) lets .* cross newlines; the quote's time is matched loosely with [^<]*, and the
        // reply text must follow the blockquote directly.
        assertTrue(page().matches("(?s).*<blockquote>moderator 发表于 [^<]*<br/>欢迎加入！有问题随时发帖。</blockquote>谢谢版主.*"));
    }

    @Test
    public void captchaReply() throws Exception {
        VscodeActivity vcode = askCaptcha();
        assertTrue(screen(vcode.getWindow().getDecorView()).contains("1+1=?"));
        answer(vcode, "2");
        waitPage("是的");
        assertEquals("回复成功", toast());
    }

    @Test
    public void captchaWrongAnswer() throws Exception {
        VscodeActivity vcode = askCaptcha();
        // An empty answer is rejected before anything is sent: a toast appears and the captcha
        // screen stays open.
        answer(vcode, "");
        assertEquals("请输入验证问答的答案", toast());
        assertFalse(vcode.isFinishing());
        answer(vcode, "3");
        // A wrong answer makes the thread activity start a new captcha screen.
        waitFor(() -> shadowOf(mThread).peekNextStartedActivity() != null); // asked again
        assertEquals("抱歉，验证问答回答错误，请返回修改", toast());
        // The reply was not posted, so its text never reaches the page.
        assertFalse(page().contains("是的"));
    }

    @Test
    public void favThread() throws Exception {
        login("tester", "test123");
        open(new Intent().putExtra("tid", "1"));
        mThread.findViewById(R.id.fav_btn).performClick();
        // The favourite result arrives asynchronously as a toast.
        waitFor(() -> toast() != null);
        assertEquals("帖子收藏成功", toast());
        // Built after favouriting, so its list must hold the new thread as well as one that was
        // already there.
        final MyFavThreadActivity favs = Robolectric.buildActivity(MyFavThreadActivity.class).setup().get();
        waitFor(() -> screen(favs.getWindow().getDecorView()).contains("一起来接龙吧"));
        assertTrue(screen(favs.getWindow().getDecorView()).contains("大家好，我是新人"));
    }

    @Test
    public void favThreadAgain() throws Exception {
        login("tester", "test123");
        open(new Intent().putExtra("tid", "14")); // in tester's favourites already
        mThread.findViewById(R.id.fav_btn).performClick();
        waitFor(() -> toast() != null);
        assertEquals("抱歉，您已收藏，请勿重复收藏", toast());
    }

    @Test
    public void pictures() throws Exception {
        open(new Intent().putExtra("tid", postPicture()));
        // Pulls the src of the attach image out of the HTML; with no match, replaceAll returns the
        // whole page and the startsWith check fails.
        String src = page().replaceAll("(?s).*<img class=\"attach\" src=\"([^\"]*)\".*", "$1");
        assertTrue(src.startsWith("http://127.0.0.1:8765/data/attachment/forum/"));
        js().ImageWindow(src, "1"); // the picture's onclick
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog loads the picture asynchronously; save is only tried once the loading icon is
        // gone.
        waitFor(() -> dialog.findViewById(R.id.loading_icon).getVisibility() == View.GONE); // the picture is loaded

        // Removed storage forces the save to fail; storage is mounted again below so the second
        // save succeeds.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        dialog.findViewById(R.id.right_btn).performClick();
        assertEquals("图像保存失败", toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dialog.findViewById(R.id.right_btn).performClick();
        assertEquals("成功保存至相册", toast());
        String[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list();
        // Exactly one file proves that the failed attempt wrote nothing.
        assertEquals(1, saved.length);
        assertTrue(saved[0].matches("IMG_\\d{8}_\\d{6}\\.jpg"));
    }

    /** Posts a thread with a picture as PostThreadActivity does: the upload, then newthread with attachnew. */
    private static String postPicture() throws Exception {
        login("tester", "test123");
        // A real 40x30 PNG in the cache dir gives the upload an actual file to send.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sky.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ForumUploadApi upload = ApiFactory.getInstance().getForumUploadApi(false, false);
        upload.setUploadFile("Filedata", file.getPath());
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("hash", Tools.md5("vlvt_upload2")); // the forum page's allowperm.uploadhash
        // The aid returned by the upload goes into the attachnew key below, which ties the
        // attachment to the new thread.
        String aid = upload.syncRequest(params, null).getAid();
        HashMap<String, Object> get = new HashMap<String, Object>();
        get.put("fid", "4");
        get.put("topicsubmit", "yes");
        HashMap<String, Object> post = new HashMap<String, Object>();
        // The form hash comes from the logged-in user, so the login above must run first.
        post.put("formhash", ValvatoApp.getLoginUser().getFormHash());
        post.put("subject", "晚霞");
        post.put("message", "又拍了一张");
        post.put("attachnew[" + aid + "][description]", "");
        // The tid from the response is what pictures() opens.
        return ApiFactory.getInstance().getNewThreadApi(false, false).syncRequest(get, post).getRes().getString("tid");
    }

    /** A reply in 问答专区, which asks the captcha question: VscodeActivity opens. */
    private VscodeActivity askCaptcha() throws Exception {
        login("tester", "test123");
        Config.getInstance().mSiteInfo.mDiscuzversion = "X3.2"; // as MainActivity's site check leaves it
        open(new Intent().putExtra("tid", "16"));
        send("是的");
        // The captcha screen is started by the thread activity; the test waits for that start
        // before building it.
        waitFor(() -> shadowOf(mThread).peekNextStartedActivity() != null);
        // Built from the intent the thread activity started, so the extras it passes are used.
        return Robolectric.buildActivity(VscodeActivity.class, shadowOf(mThread).getNextStartedActivity()).setup().get();
    }

    private static void answer(VscodeActivity vcode, String text) {
        ((EditText) vcode.findViewById(R.id.question_et)).setText(text);
        vcode.findViewById(R.id.submitvcode_btn).performClick();
    }

    private void open(Intent intent) throws Exception {
        mThread = Robolectric.buildActivity(ThreadDetailActivity.class, intent).setup().get();
        mWeb = (WebView) mThread.findViewById(R.id.webView);
        // setup() returns before the thread's HTML arrives; until then page() is null.
        waitFor(() -> page() != null);
    }

    private String page() {
        // Returns null until the first loadDataWithBaseURL call has been recorded.
        return shadowOf(mWeb).getLastLoadDataWithBaseURL() == null ? null : shadowOf(mWeb).getLastLoadDataWithBaseURL().data;
    }

    /** Leaves time for a request that should not have been sent, and runs what it would post. */
    private static void settle() throws Exception {
        // The sleep gives a wrongly sent background request time to finish; idle() then runs
        // whatever it posted to the main looper, so its toast or page change would show before the
        // assertion.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitPage(final String text) throws Exception {
        // Assumes a page has already loaded; page() returning null here would throw.
        waitFor(() -> page().contains(text));
    }

    private WebViewJsInterface js() {
        // The lookup name must match the one the activity registers, or js() returns null.
        return (WebViewJsInterface) shadowOf(mWeb).getJavascriptInterface("WebViewJsInterface");
    }

    private void send(String text) {
        ((EditText) mThread.findViewById(R.id.reply_input)).setText(text);
        mThread.findViewById(R.id.reply_submit_btn).performClick();
    }
}
