package net.valvato.one;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import net.ellabex.www.R;
import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.model.dz.LoginModel;
import net.valvato.one.storage.CacheDBHelper;
import net.valvato.one.storage.Database;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ForumServer;

/**
 * Base of the app's tests: each test gets a new stand-in server on the site's port (seeded afresh),
 * a new database and a guest user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected ForumServer mServer;

    @Before
    public void startStandIn() throws Exception {
        mServer = ForumServer.start(8765);
        // the app keeps its database in statics: open it again in this test's own data folder
        Database.getDatabase().close();
        // Both statics are cleared before createDB, so nothing from the previous test's database
        // is carried over.
        setStatic(Database.class, "mInstance", null);
        setStatic(Database.class, "mDB", null);
        Database.createDB(RuntimeEnvironment.getApplication());
        // Every test starts as the guest; login() replaces that user.
        ValvatoApp.initGuestUser();
    }

    @After
    public void stopStandIn() {
        // Stops whichever server mServer holds last, including one a test started again.
        mServer.stop();
    }

    /** Logs in through the app's LoginApi and keeps the user as LoginActivity does; question: id and answer. */
    protected static LoginModel login(String username, String password, String... question) throws Exception {
        HashMap<String, Object> get = new HashMap<String, Object>();
        get.put("loginsubmit", "yes");
        get.put("loginfield", "auto");
        HashMap<String, Object> post = new HashMap<String, Object>();
        post.put("username", username);
        post.put("password", password);
        // The question id and answer are sent only when both are given; any other count is
        // ignored.
        if (question.length == 2) {
            post.put("questionid", question[0]);
            post.put("answer", question[1]);
        }
        LoginModel user = ApiFactory.getInstance().getLoginApi(false, false).syncRequest(get, post);
        // Saved in the cache database as well as set as the current user, as LoginActivity does.
        CacheDBHelper.getInstance().saveLoginUser(user);
        ValvatoApp.setLoginUser(user);
        return user;
    }

    /** tester posts n threads in 新手报到: their tids. */
    protected static List<String> postThreads(int n) throws Exception {
        login("tester", "test123");
        HashMap<String, Object> get = new HashMap<String, Object>();
        get.put("fid", "2");
        get.put("topicsubmit", "yes");
        HashMap<String, Object> post = new HashMap<String, Object>();
        // The formhash comes from the logged-in user, so the login above must come first.
        post.put("formhash", ValvatoApp.getLoginUser().getFormHash());
        post.put("message", "内容");
        List<String> tids = new ArrayList<String>();
        for (int i = 1; i <= n; i++) {
            // The same get and post maps serve every thread; only the subject changes.
            post.put("subject", "第" + i + "帖");
            tids.add(ApiFactory.getInstance().getNewThreadApi(false, false).syncRequest(get, post).getRes().getString("tid"));
        }
        return tids;
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds (the app's requests answer on it). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 10 s real-time limit makes a condition that never holds fail instead of hang.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep lets request threads answer in real time before the looper runs their
            // callbacks.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The texts that the screen shows, in the order of its views. */
    protected static List<String> screen(View view) {
        List<String> texts = new ArrayList<String>();
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty texts are left out, so list indexes count only visible words.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(screen(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The rows of the list, without its footer. */
    protected static int rows(ListView list) {
        // A list without an adapter has 0 rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** The first shown view of the class in the tree. */
    protected static <T extends View> T find(View view, Class<T> cls) {
        // isShown also requires every ancestor to be visible, so hidden pages are passed over.
        if (cls.isInstance(view) && view.isShown()) {
            return cls.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Sets up the activity that the intent names. */
    protected static Activity launch(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
    }

    /** Sets up the activity that the other one started last. */
    protected static Activity started(Activity from) throws Exception {
        return launch(shadowOf(from).getNextStartedActivity());
    }

    /** A finger drags the list (or its PullToRefreshView) down from its top and lets go. */
    protected static void pullDown(View view) {
        // A PullToRefreshView must sit above view, or this walk fails.
        while (!(view instanceof PullToRefreshView)) {
            view = (View) view.getParent();
        }
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // After the down at y 10, moves run at 60, 110 … 360 and the release at 400: a 390 px
        // drag.
        for (int y = 60; y <= 400; y += 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_UP, 100, 400, 0));
        // 600 ms of looper time for whatever the release schedules, including the refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Text of the latest toast, CustomToast's included. */
    protected static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        // CustomToast's view holds toast_text; a plain toast falls back to Robolectric's recorded
        // text.
        TextView text = toast.getView() == null ? null : (TextView) toast.getView().findViewById(R.id.toast_text);
        return text != null ? text.getText().toString() : ShadowToast.getTextOfLatestToast();
    }
}
