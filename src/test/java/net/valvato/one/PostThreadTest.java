/*
 * Robolectric tests for writing a new thread. Each test builds PostThreadActivity, fills the
 * subject and content, taps send and checks the toast. It then reads the result back through the
 * local server's mobile API with get. Thread types are picked in a popup GridView found through
 * popupView. Pictures come from camera or album intents whose results the test delivers itself:
 * the Media provider answers the media store's authority, and writePicture supplies a 1600x1200
 * JPEG. captcha follows the verification activity that the post screen starts, and open starts the
 * post screen for a given forum id.
 */
package net.valvato.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ellabex.www.R;
import net.valvato.one.activity.ForumDetailActivity;
import net.valvato.one.activity.LoginActivity;
import net.valvato.one.activity.PostThreadActivity;
import net.valvato.one.activity.VscodeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Posting a new thread from a forum page: its checks, thread types, pictures from camera and album, captcha.
 */
public class PostThreadTest extends AppTestCase {

    @Test
    public void postThreadWithTypeAndPictures() throws Exception {
        login("tester", "test123");
        // ForumDetailActivity takes the forum id as the fid extra.
        final ForumDetailActivity forum = Robolectric.buildActivity(ForumDetailActivity.class,
                new Intent().putExtra("fid", "3")).setup().get();
        waitFor(() -> screen(forum.getWindow().getDecorView()).contains("一起来接龙吧"));
        forum.findViewById(R.id.write_btn).performClick();
        // write_btn starts the post screen for a result. Keeping this IntentForResult lets the
        // test hand the result back to the forum later.
        ShadowActivity.IntentForResult write = shadowOf(forum).getNextStartedActivityForResult();
        // Built from the forum's own intent, so it carries whatever extras the forum put in.
        final PostThreadActivity post = Robolectric.buildActivity(PostThreadActivity.class, write.intent).setup().get();
        final TextView type = (TextView) post.findViewById(R.id.thread_type_btn);
        waitFor(() -> type.isShown());
        // A forum whose type is optional starts on the none choice.
        assertEquals("(不选择)", type.getText().toString());
        type.performClick();
        GridView types = (GridView) popupView().findViewById(R.id.list_view);
        assertEquals("[(不选择), 闲聊, 分享]", items(types.getAdapter()).toString());
        // Position 2 is the second real type, 分享, which the server later reports as typeid "2".
        types.performItemClick(null, 2, 2);
        assertEquals("分享", type.getText().toString());

        // a picture from the camera, another from the album (the media store knows its file)
        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
        GridView pics = (GridView) post.findViewById(R.id.pic_grid_view);
        // The grid ends with an add slot. Empty, it has one item, so position 0 opens the
        // camera/album chooser; after one picture, position 1 does.
        pics.performItemClick(null, 0, 0);
        popupView().findViewById(R.id.camera_mode_btn).performClick();
        Intent camera = shadowOf(post).getNextStartedActivity();
        // No camera app runs here, so the test writes the picture to the file path that the post
        // screen asked the camera to fill.
        writePicture(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The result data is null because, with EXTRA_OUTPUT, the photo is already in that file.
        shadowOf(post).receiveResult(camera, Activity.RESULT_OK, null);
        Thread.sleep(1000); // the temporary picture is named by the second
        pics.performItemClick(null, 1, 1);
        popupView().findViewById(R.id.album_mode_btn).performClick();
        // The file is named 7.jpg to match the media URI ending in 7, since Media.query maps the
        // last path segment to that file in the cache folder.
        writePicture(new File(post.getCacheDir(), "7.jpg").getPath());
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // Two pictures plus the add slot make 3 items.
        assertEquals(3, pics.getAdapter().getCount());

        ((EditText) post.findViewById(R.id.subject_input)).setText("周末去哪儿玩");
        ((EditText) post.findViewById(R.id.content_input)).setText("发两张照片看看");
        post.findViewById(R.id.right_view).performClick();
        // Sending is asynchronous, and the screen finishes only after the server accepts the post.
        waitFor(() -> post.isFinishing());
        assertEquals("发表成功", toast());

        // the forum page reloads; the new thread opens, with its type and both pictures, shrunk
        shadowOf(forum).receiveResult(write.intent, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        waitFor(() -> screen(forum.getWindow().getDecorView()).contains("周末去哪儿玩"));
        find(forum.findViewById(R.id.main_container), ListView.class).performItemClick(null, 2, 2);
        String tid = shadowOf(forum).getNextStartedActivity().getStringExtra("tid");
        // The thread is read back from the server's API rather than from the UI.
        JSONObject thread = new JSONObject(get("module=viewthread&tid=" + tid)).getJSONObject("Variables");
        assertEquals("周末去哪儿玩", thread.getJSONObject("thread").getString("subject"));
        assertEquals("2", thread.getJSONObject("thread").getString("typeid"));
        // Each attached image in the rendered page is fetched by its URL.
        Matcher img = Pattern.compile("<img class=\"attach\" src=\"([^\"]+)\"").matcher(thread.getString("webview_page"));
        int pictures = 0;
        for (; img.find(); pictures++) {
            byte[] data = new URL(img.group(1)).openStream().readAllBytes();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            // Only the bounds are decoded. A width above 0 and below 1600 shows the upload was
            // shrunk from the 1600-pixel-wide source.
            assertTrue(opts.outWidth + "x" + opts.outHeight, opts.outWidth > 0 && opts.outWidth < 1600);
        }
        // Exactly two attachments: one from the camera and one from the album.
        assertEquals(2, pictures);
    }

    /** The screen is made anew while the camera is open (the system wanted the memory): the photo still comes in. */
    @Test
    public void cameraPictureAfterRecreate() throws Exception {
        login("tester", "test123");
        ActivityController<PostThreadActivity> controller = Robolectric.buildActivity(PostThreadActivity.class,
                new Intent().putExtra("fid", "3")).setup();
        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
        ((GridView) controller.get().findViewById(R.id.pic_grid_view)).performItemClick(null, 0, 0);
        popupView().findViewById(R.id.camera_mode_btn).performClick();
        Intent camera = shadowOf(controller.get()).getNextStartedActivity();
        writePicture(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // recreate destroys and rebuilds the activity. The new instance still has to know where
        // the camera was told to write the photo.
        PostThreadActivity post = controller.recreate().get();
        // Calls onActivityResult directly on the rebuilt instance, with request code 0 and no
        // data.
        shadowOf(post).callOnActivityResult(0, Activity.RESULT_OK, null);
        // The one photo plus the add slot make 2 items.
        assertEquals(2, ((GridView) post.findViewById(R.id.pic_grid_view)).getAdapter().getCount());
    }

    @Test
    public void guestLogsInFirst() throws Exception {
        // No login here, so the forum is seen as a guest.
        final ForumDetailActivity forum = Robolectric.buildActivity(ForumDetailActivity.class,
                new Intent().putExtra("fid", "2")).setup().get();
        waitFor(() -> screen(forum.getWindow().getDecorView()).contains("新人报到，请多指教"));
        forum.findViewById(R.id.write_btn).performClick();
        // For a guest, write_btn starts the login screen instead of the post screen.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(forum).getNextStartedActivity())
                .setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("tester");
        ((EditText) login.findViewById(R.id.password)).setText("test123");
        login.findViewById(R.id.login).performClick();
        // Once login succeeds, the forum goes on to start the post screen for forum "2" by itself.
        waitFor(() -> login.isFinishing());
        Intent write = shadowOf(forum).getNextStartedActivity();
        assertEquals(PostThreadActivity.class.getName(), write.getComponent().getClassName());
        assertEquals("2", write.getStringExtra("fid"));
    }

    @Test
    public void checksRefuseBeforeSending() throws Exception {
        login("tester", "test123");
        final PostThreadActivity post = open("2");
        // Each case is subject, content and expected toast. " ab " has four characters but is
        // refused as too short, so the subject is measured after trimming. 41 copies of 字 exceed
        // the 40-character limit, and blank content counts as empty.
        String[][] cases = { { "", "内容", "请填写主题" }, { " ab ", "内容", "标题请输入三个字符以上" },
                { "字".repeat(41), "内容", "标题大于40个字，请删减" }, { "新人报到", " ", "内容不能为空" } };
        for (String[] each : cases) {
            ((EditText) post.findViewById(R.id.subject_input)).setText(each[0]);
            ((EditText) post.findViewById(R.id.content_input)).setText(each[1]);
            post.findViewById(R.id.right_view).performClick();
            assertEquals(each[2], toast());
        }
        // The screen stays open through every refusal.
        assertFalse(post.isFinishing());
        // Forum 2 still reports 12 threads, so no refused post reached the server.
        assertEquals("12", new JSONObject(get("module=forumdisplay&fid=2")).getJSONObject("Variables")
                .getJSONObject("forum").getString("threads"));
    }

    @Test
    public void requiredTypeAndCaptcha() throws Exception {
        login("tester", "test123");
        Config.getInstance().mSiteInfo.mDiscuzversion = "X3.2"; // as the start's site check leaves it
        final PostThreadActivity post = open("7");
        final TextView type = (TextView) post.findViewById(R.id.thread_type_btn);
        waitFor(() -> type.isShown());
        // a required type: no (不选择), the first one is chosen
        assertEquals("提问", type.getText().toString());
        type.performClick();
        GridView types = (GridView) popupView().findViewById(R.id.list_view);
        assertEquals("[提问, 求助]", items(types.getAdapter()).toString());
        // Position 1 is 求助, which the server stores as typeid 4.
        types.performItemClick(null, 1, 1);
        ((EditText) post.findViewById(R.id.subject_input)).setText("手机怎么录屏？");
        ((EditText) post.findViewById(R.id.content_input)).setText("求教录屏的方法");
        post.findViewById(R.id.right_view).performClick();

        // the forum asks its question: a wrong answer is told and asked again, the right one posts
        VscodeActivity vcode = captcha(post);
        // The verification screen shows the forum's question.
        assertTrue(screen(vcode.getWindow().getDecorView()).contains("1+1=?"));
        ((EditText) vcode.findViewById(R.id.question_et)).setText("3");
        vcode.findViewById(R.id.submitvcode_btn).performClick();
        // A wrong answer leads to a fresh verification activity rather than a post.
        vcode = captcha(post);
        assertEquals("抱歉，验证问答回答错误，请返回修改", toast());
        ((EditText) vcode.findViewById(R.id.question_et)).setText("2");
        vcode.findViewById(R.id.submitvcode_btn).performClick();
        waitFor(() -> post.isFinishing());
        assertEquals("发表成功", toast());
        JSONObject thread = new JSONObject(get("module=forumdisplay&fid=7")).getJSONObject("Variables")
                .getJSONArray("forum_threadlist").getJSONObject(0);
        // Subject and typeid are joined with a space so both are checked in one assertion.
        assertEquals("手机怎么录屏？ 4", thread.getString("subject") + " " + thread.getString("typeid"));
    }

    @Test
    public void requiredThreadSortsRefusePosting() throws Exception {
        login("tester", "test123");
        PostThreadActivity post = open("6");
        // Forum 6 refuses posting with a toast, and the type button never shows.
        waitFor(() -> "本版块禁止发帖".equals(toast()));
        assertFalse(post.findViewById(R.id.thread_type_btn).isShown());
    }

    private static PostThreadActivity open(String fid) {
        return Robolectric.buildActivity(PostThreadActivity.class, new Intent().putExtra("fid", fid)).setup().get();
    }

    private static VscodeActivity captcha(final PostThreadActivity post) throws Exception {
        // The verification screen starts only after a server round trip. peekNextStartedActivity
        // leaves the intent queued for getNextStartedActivity to take.
        waitFor(() -> shadowOf(post).peekNextStartedActivity() != null);
        Intent intent = shadowOf(post).getNextStartedActivity();
        assertEquals(VscodeActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VscodeActivity.class, intent).setup().get();
    }

    private static View popupView() {
        // Takes the most recent popup window of the whole application: the type list or the
        // picture source chooser.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static List<String> items(Adapter adapter) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf turns each item into text, so the list's toString can be compared
            // with a literal.
            items.add(String.valueOf(adapter.getItem(i)));
        }
        return items;
    }

    private static void writePicture(String path) throws Exception {
        FileOutputStream out = new FileOutputStream(path);
        // 1600x1200 at JPEG quality 90; the 1600 width is the bound the upload check compares
        // against.
        Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        // Closing flushes the JPEG to disk before the post screen reads it.
        out.close();
    }

    private static String get(String query) throws Exception {
        // Plain HTTP to the local server on port 8765, bypassing the app, decoded as UTF-8.
        return new String(new URL("http://127.0.0.1:8765/api/mobile/index.php?" + query).openStream().readAllBytes(),
                StandardCharsets.UTF_8);
    }

    /** The media store: picture N is the file N.jpg in the cache folder; a scanned file keeps its file URI. */
    public static class Media extends ContentProvider {

        /**
         * Answers any query with one row whose only value is the picture's file path. That value
         * goes in the first column of the caller's projection.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // A URI ending in 7 gives cacheDir/7.jpg.
            cursor.addRow(new Object[] { new File(getContext().getCacheDir(), uri.getLastPathSegment() + ".jpg").getPath() });
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
