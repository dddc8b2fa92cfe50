package net.valvato.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.valvato.one.MyThreadsTest.assertOpens;
import static net.valvato.one.MyThreadsTest.tap;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import net.ellabex.www.R;
import net.valvato.one.activity.MainActivity;
import net.valvato.one.activity.MyMessageActivity;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.fragment.MyMsgBoxFragment;
import net.valvato.one.service.PullingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Messages from the Mine page: the reply notes, the announcements, the private messages and a conversation.
 */
public class MyMessageTest extends AppTestCase {

    private MyMessageActivity mMessages;

    /** The messages screen, opened from the Mine page. */
    private void messages() throws Exception {
        MainActivity main = MyThreadsTest.mine("tester", "test123").get();
        mMessages = (MyMessageActivity) MyThreadsTest.open(main, main.findViewById(R.id.my_msg_btn_layout));
    }

    /** Taps tab i of the messages screen: its page once it has rows. */
    private View tab(int i) throws Exception {
        ((ViewGroup) mMessages.findViewById(R.id.my_sub_navbar)).getChildAt(i).performClick();
        // This is the tag FragmentPagerAdapter gives each page, "android:switcher:" plus the pager
        // id plus the position; the pages can't be reached any other way.
        final String tag = "android:switcher:" + R.id.content_pager + ":" + i;
        waitFor(() -> {
            Fragment page = mMessages.getSupportFragmentManager().findFragmentByTag(tag);
            // Rows are loaded asynchronously, so the wait is on rows, not just the page's view.
            return page != null && page.getView() != null && find(page.getView(), ListView.class).getChildCount() > 0;
        });
        return mMessages.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Taps row i of the private messages: the conversation that opens. */
    private View conversation(int i) throws Exception {
        tap(mMessages, find(tab(2), ListView.class), i);
        final String tag = MyMsgBoxFragment.class.getName();
        waitFor(() -> mMessages.getSupportFragmentManager().findFragmentByTag(tag) != null
                && find(mMessages.getSupportFragmentManager().findFragmentByTag(tag).getView(), ListView.class).getChildCount() > 0);
        return mMessages.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Row i of a conversation: its side and text, as "左 text" or "右 text". */
    private static String said(View box, int i) {
        View row = find(box, ListView.class).getChildAt(i);
        // The left side is the other user and the right side is this user.
        boolean left = row.findViewById(R.id.left_user).getVisibility() == View.VISIBLE;
        return (left ? "左 " : "右 ") + ((TextView) row.findViewById(left ? R.id.left_message : R.id.right_message)).getText();
    }

    private static void send(View box, String text) {
        ((TextView) box.findViewById(R.id.edit_message)).setText(text);
        box.findViewById(R.id.sub_return_message).performClick();
    }

    /** Closes the conversation (which stops its refresh timer). */
    private void close(View box) throws Exception {
        box.findViewById(R.id.left_view).performClick();
        // The wait ends only when the fragment is removed, so its refresh timer stops before the
        // next test.
        waitFor(() -> mMessages.getSupportFragmentManager().findFragmentByTag(MyMsgBoxFragment.class.getName()) == null);
    }

    @Test
    public void notes() throws Exception {
        messages();
        View notes = tab(0);
        assertTrue(screen(notes).containsAll(Arrays.asList("moderator", "回复帖子:大家好，我是新人", "回复帖子:欢迎您注册成为微拓论坛的会员")));
        // The first note opens thread 1.
        assertOpens("1", tap(mMessages, find(notes, ListView.class), 0));
        assertNull(tap(mMessages, find(notes, ListView.class), 1)); // a system note has no thread
    }

    @Test
    public void announcements() throws Exception {
        messages();
        assertTrue(screen(tab(1)).containsAll(Arrays.asList("论坛开张", "欢迎大家来到微拓论坛，手机客户端已经上线！")));
    }

    @Test
    public void privateMessages() throws Exception {
        messages();
        assertTrue(screen(tab(2)).containsAll(Arrays.asList("moderator", "欢迎来到论坛，有问题可以给我发消息。")));
        final View box = conversation(0);
        assertEquals("moderator", ((TextView) box.findViewById(R.id.title)).getText().toString());
        assertEquals("左 欢迎来到论坛，有问题可以给我发消息。", said(box, 0));
        send(box, "谢谢版主");
        waitFor(() -> "发消息成功".equals(toast()));
        assertEquals("右 谢谢版主", said(box, 1));
        // At 12.300 s this sleeps 700 ms, so the reply's time falls in a later second than the
        // message just sent.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000); // the app compares whole seconds: the answer comes in the next
        // From uid 1, moderator, to uid 2, tester.
        mServer.sendPm(1, 2, "不客气");
        Thread.sleep(9000); // the conversation refreshes itself ten seconds after opening, then every five
        waitFor(() -> find(box, ListView.class).getChildCount() > 2);
        assertEquals("左 不客气", said(box, 2));
        assertEquals(3, find(box, ListView.class).getChildCount()); // none twice
        close(box);
    }

    @Test
    public void conversationBranches() throws Exception {
        mServer.sendPm(2, 1, "版主在吗？"); // the conversation's last message is mine: it is named after the other user
        messages();
        assertTrue(screen(tab(2)).containsAll(Arrays.asList("moderator", "版主在吗？")));
        View box = conversation(0);
        assertEquals("moderator", ((TextView) box.findViewById(R.id.title)).getText().toString());
        assertEquals("右 版主在吗？", said(box, 1));
        send(box, "");
        // Empty text is refused on the spot; blank text goes to the forum.
        assertEquals("不能发送空消息!", toast());
        send(box, "  "); // blank: the forum refuses it
        waitFor(() -> screen(box).contains("发消息失败"));
        pullDown(find(box, ListView.class)); // pulling down reloads the conversation (its refresh timer runs on)
        waitFor(() -> !screen(box).contains("发消息失败"));
        // After the reload only the two stored messages remain; the refused blank one is not
        // listed.
        assertEquals(2, find(box, ListView.class).getChildCount());
        close(box);
    }

    /** Closing the conversation before the forum has answered the message sent. */
    @Test
    public void closedWhileSending() throws Exception {
        messages();
        View box = conversation(0);
        send(box, "谢谢版主");
        box.findViewById(R.id.left_view).performClick();
        // The removal runs now, so the fragment is gone before the answer arrives; the success
        // toast must still show.
        mMessages.getSupportFragmentManager().executePendingTransactions(); // closed before the answer
        waitFor(() -> "发消息成功".equals(toast()));
    }

    /** The system makes the messages screen anew (e.g. turned): it restores the pages itself. */
    @Test
    public void recreated() throws Exception {
        MainActivity main = MyThreadsTest.mine("tester", "test123").get();
        main.findViewById(R.id.my_msg_btn_layout).performClick();
        ActivityController<MyMessageActivity> messages = Robolectric.buildActivity(MyMessageActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        mMessages = messages.get();
        tab(2);
        // recreate gives a new activity; mMessages is replaced because tab and conversation read
        // it.
        mMessages = messages.recreate().get();
        assertTrue(screen(tab(1)).contains("论坛开张"));
        assertEquals("左 欢迎来到论坛，有问题可以给我发消息。", said(conversation(0), 0));
    }

    @Test
    public void pollingRefreshesNotes() throws Exception {
        messages();
        View notes = tab(0);
        // the moderator replies to my thread meanwhile
        login("moderator", "mod123", "1", "李梅");
        HashMap<String, Object> get = new HashMap<String, Object>();
        get.put("tid", 2);
        get.put("replysubmit", "yes");
        HashMap<String, Object> post = new HashMap<String, Object>();
        post.put("message", "看看这里");
        // The reply carries the moderator's form hash.
        post.put("formhash", ValvatoApp.getLoginUser().getFormHash());
        ApiFactory.getInstance().getSendReplyApi(false, false).syncRequest(get, post);
        login("tester", "test123");
        ApiFactory.getInstance().getSyncListApi(false, false).syncRequest(null, null); // the thread sent from the PC is seen: the poll tells of the reply
        // Before the poll the notes don't show the reply.
        assertFalse(screen(notes).contains("回复帖子:第一次来论坛"));

        // The key is saved before the service is created, so its change can be awaited.
        final String key = Config.PLATRD_PRIVATE_KEY;
        ServiceController<PullingService> service = Robolectric.buildService(PullingService.class).create();
        waitFor(() -> !Objects.equals(key, Config.PLATRD_PRIVATE_KEY)); // the platform's key first
        // One start command runs a single poll.
        service.startCommand(0, 1);
        waitFor(() -> screen(notes).contains("回复帖子:第一次来论坛"));
        // Child 4 of the first tab is its red point.
        View point = ((ViewGroup) ((ViewGroup) mMessages.findViewById(R.id.my_sub_navbar)).getChildAt(0)).getChildAt(4);
        assertEquals(R.drawable.red_point, shadowOf(point.getBackground()).getCreatedFromResId()); // on the 回复 tab
        // The new note is first and opens thread 2.
        assertOpens("2", tap(mMessages, find(notes, ListView.class), 0));
    }
}
