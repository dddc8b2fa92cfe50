/*
 * Robolectric tests of framework pieces: the HTTP client against a local echo server, the thread
 * hand-offs of AsyncRunnable, text binding in InfoPage and the dialogs, the file-path handling of
 * ImageSelector, and the crop in Tools.getCircleBitmap. Results from background work arrive as
 * messages on the main looper, so tests that start such work poll and idle that looper before
 * asserting.
 */
package net.valvato.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.ellabex.www.R;
import net.valvato.framework.asynctask.AsyncRunnable;
import net.valvato.framework.http.HttpClient;
import net.valvato.framework.http.HttpParams;
import net.valvato.framework.http.HttpResponse;
import net.valvato.framework.tools.ImageSelector;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.dialog.ConfirmDialog;
import net.valvato.framework.ui.dialog.LoadingDialog;
import net.valvato.framework.ui.widget.InfoPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

    /** 本地服务器把收到的方法、查询串、Content-Type和请求体原样返回 */
    private HttpServer startEchoServer() throws Exception {
        // Port 0 lets the system pick a free port, which the test reads back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            in.transferTo(body);
            // The reply has the form method|raw query|Content-Type|body. A missing query or header
            // prints as null, so assertions see exactly what the client sent.
            String echo = exchange.getRequestMethod() + "|" + exchange.getRequestURI().getRawQuery() + "|"
                    + exchange.getRequestHeaders().getFirst("Content-Type") + "|" + body.toString("UTF-8");
            byte[] out = echo.getBytes("UTF-8");
            // The path /missing answers 404 with the same echo body, for the error case.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void httpClientSendsQueryFormAndMultipart() throws Exception {
        HttpServer server = startEchoServer();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
        try {
            HashMap<String, Object> query = new HashMap<String, Object>();
            query.put("module", "hot thread");
            HttpResponse get = HttpClient.getInstance().get(url, new HttpParams(query));
            assertNull(get.exception);
            // The space in the parameter must reach the raw query as %20. With no Content-Type and
            // an empty body the echo ends in "null|".
            assertEquals("GET|module=hot%20thread|null|", get.responseBody);

            HashMap<String, Object> form = new HashMap<String, Object>();
            form.put("message", "你好&再见");
            HttpResponse post = HttpClient.getInstance().post(url, null, new HttpParams(form));
            assertTrue(post.responseBody, post.responseBody.startsWith("POST|null|application/x-www-form-urlencoded"));
            // The form value is percent-encoded from its UTF-8 bytes, and & becomes %26 so it
            // cannot split the pair.
            assertTrue(post.responseBody, post.responseBody.endsWith("|message=%E4%BD%A0%E5%A5%BD%26%E5%86%8D%E8%A7%81"));

            File file = File.createTempFile("pic", ".png");
            FileOutputStream fos = new FileOutputStream(file);
            fos.write("PNGDATA".getBytes());
            fos.close();
            HashMap<String, Object> fields = new HashMap<String, Object>();
            fields.put("hash", "abc");
            HttpParams data = new HttpParams(fields);
            // A file part carries its own content type next to the plain fields.
            data.put("Filedata", file, "image/png");
            String body = HttpClient.getInstance().uploadFile(url, null, data).responseBody;
            // In each part a blank CRLF line separates the header from the data, and the data ends
            // with CRLF. The file part carries the temp file's name and its bytes.
            assertTrue(body, body.contains("|multipart/form-data; boundary="));
            assertTrue(body, body.contains("name=\"hash\"\r\n\r\nabc\r\n"));
            assertTrue(body, body.contains("name=\"Filedata\"; filename=\"" + file.getName() + "\"\r\nContent-Type: image/png\r\n\r\nPNGDATA\r\n"));

            HttpResponse missing = HttpClient.getInstance().get(url.replace("/api", "/missing"));
            // A 404 still returns a response with its code set, together with a non-null
            // exception.
            assertEquals(404, missing.responseCode);
            assertTrue(missing.exception != null);
        } finally {
            server.stop(0);
        }
    }

    private void waitForMainLooper(List<String> events, int count) throws Exception {
        // Polls every 20 ms for up to 5 s and idles the main looper so posted callbacks run. On
        // timeout it returns quietly, and the next assertion then shows which events are missing.
        long end = System.currentTimeMillis() + 5000;
        while (events.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void asyncRunnableReportsResultAndFailureOnMainThread() throws Exception {
        final List<String> events = new ArrayList<String>();
        // Comparing thread identity records whether each callback ran on the test's main thread.
        final Thread main = Thread.currentThread();
        new AsyncRunnable<Void, String>() {
            @Override
            protected void onPreExecute() {
                events.add("pre:" + (Thread.currentThread() == main));
            }

            @Override
            protected String doInBackground() {
                events.add("background:" + (Thread.currentThread() == main));
                return "done";
            }

            @Override
            protected void onPostExecute(String result) {
                events.add(result + ":" + (Thread.currentThread() == main));
            }
        }.execute();
        waitForMainLooper(events, 3);
        // Expected order: onPreExecute on the main thread, doInBackground off it, then
        // onPostExecute on the main thread with the returned value.
        assertEquals("[pre:true, background:false, done:true]", events.toString());

        events.clear();
        new AsyncRunnable<Void, String>() {
            @Override
            protected String doInBackground() {
                // handleError in the background reaches onProgressFailed on the main thread before
                // onPostExecute, which still runs with the null result.
                handleError("网络错误");
                return null;
            }

            @Override
            protected void onProgressFailed(String failedMsg) {
                events.add(failedMsg + ":" + (Thread.currentThread() == main));
            }

            @Override
            protected void onPostExecute(String result) {
                events.add("post:" + result);
            }
        }.execute();
        waitForMainLooper(events, 2);
        assertEquals("[网络错误:true, post:null]", events.toString());
    }

    @Test
    public void infoPageInflatesItsLayoutAndShowsText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        InfoPage infoPage = new InfoPage(activity, parent);
        infoPage.showInfo("无任何数据", R.drawable.icon_loading_empty);
        // Idles the looper so any posted work has run before the shown state and the info_text
        // text are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(infoPage.isShown());
        assertEquals("无任何数据", ((TextView) parent.findViewById(R.id.info_text)).getText().toString());
    }

    @Test
    public void dialogsTakeTheirTextsByResourceIdBeforeTheyShow() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ConfirmDialog confirm = ConfirmDialog.newInstance();
        // The texts are given as resource ids before show; the assertions check them on the views
        // that exist after idling.
        confirm.setMessage(R.string.default_net_error);
        confirm.setPositiveBtn(R.string.default_positive_btn, v -> { });
        confirm.show(activity.getSupportFragmentManager(), "confirm");
        LoadingDialog loading = LoadingDialog.newInstance();
        loading.setLoadingMsg(R.string.loading_text);
        loading.show(activity.getSupportFragmentManager(), "loading");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("网络不给力，请点击重试", ((TextView) confirm.getView().findViewById(R.id.message)).getText().toString());
        assertEquals("确定", ((TextView) confirm.getView().findViewById(R.id.positive_btn)).getText().toString());
        assertEquals("正在加载…", ((TextView) loading.getView().findViewById(R.id.loading_text)).getText().toString());
    }

    @Test
    public void albumFileLinkKeepsItsAbsolutePath() throws Exception {
        File file = File.createTempFile("pic", ".jpg");
        // A file Uri must map straight back to the file's own path.
        assertEquals(file.getPath(), new ImageSelector(null).getImagePath(new Intent().setData(Uri.fromFile(file))));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void circleAvatarIsCutFromTheMiddleOfAWidePhoto() {
        Bitmap photo = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // A red 300x100 image gets a blue band from x 100 to 200, so the centred 100x100 crop is
        // all blue.
        new Canvas(photo).drawRect(100, 0, 200, 100, blue);
        Bitmap avatar = Tools.getCircleBitmap(photo);
        assertEquals(100, avatar.getWidth());
        // (15, 50) is 35 pixels from the centre (50, 50), inside radius 50, so it is opaque blue
        // and not a transparent corner.
        assertEquals(Color.BLUE, avatar.getPixel(15, 50));
    }
}
