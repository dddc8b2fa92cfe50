/*
 * Integration tests of the API layer against a local forum stub, using mServer, waitFor, login and
 * setStatic from AppTestCase. requestHot drives the asynchronous path and waits for a set number
 * of callbacks, while the other tests call syncRequest directly. A test that stops or replaces the
 * stub starts it again on the same port, so later tests can still reach it.
 */
package net.valvato.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.one.api.ApiFactory;
import net.valvato.one.app.ValvatoApp;
import net.valvato.one.model.dz.LoginModel;
import net.valvato.one.model.dz.ThreadHotModel;

import org.junit.Test;

import stubs.ForumServer;

/** The rules that every screen's request rests on: failures, the cache, the kept user and its cookie. */
public class ApiTest extends AppTestCase {

    /** Requests hot threads and records what reaches the listener. */
    private List<String> requestHot(boolean cacheable, boolean readable, int answers) throws Exception {
        final List<String> events = new ArrayList<String>();
        // The listener records one entry per callback, either cached:N or fresh:N with the item
        // count, or failed. Progress updates are ignored.
        ApiFactory.getInstance().getThreadHotApi(cacheable, readable).asyncRequest(null, new AsyncListener<ThreadHotModel>() {
            @Override
            public void onSucceed(ThreadHotModel data, boolean isCache) {
                events.add((isCache ? "cached:" : "fresh:") + data.getItems().size());
            }

            @Override
            public void onFailed(String msg) {
                events.add("failed");
            }

            @Override
            public void onProgressUpdate(ThreadHotModel data, boolean isCache) {
            }
        });
        // answers sets how many callbacks to wait for before the list is returned.
        waitFor(() -> events.size() >= answers);
        return events;
    }

    @Test
    public void failedRequestReachesOnFailedOnly() throws Exception {
        mServer.stop();
        // With the stub stopped the connection fails, and only onFailed fires.
        assertEquals("[failed]", requestHot(false, false, 1).toString());

        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        broken.createContext("/", exchange -> {
            // A 500 status with no body (length -1) must also count as a failure.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        broken.start();
        try {
            assertEquals("[failed]", requestHot(false, false, 1).toString());
        } finally {
            broken.stop(0);
            // Starts the stub again on port 8765 so the next tests have a server.
            mServer = ForumServer.start(8765);
        }
    }

    @Test
    public void cachedModelComesFirstThenTheFreshOne() throws Exception {
        assertEquals("[fresh:16]", requestHot(true, true, 1).toString());
        // The first call filled the cache, so the second delivers the 16 cached items before the
        // 16 fresh ones.
        assertEquals("[cached:16, fresh:16]", requestHot(true, true, 2).toString());
    }

    @Test
    public void loggedInUserIsKeptWithItsCookieAndClearedOnLogout() throws Exception {
        login("tester", "test123");
        setStatic(ValvatoApp.class, "mloginUser", null); // a new start reads the user back from the database
        LoginModel kept = ValvatoApp.getLoginUser();
        assertEquals(2, kept.getUid());
        assertEquals("tester", kept.getUsername());
        // the kept cookie identifies the user to the next request
        assertEquals("tester", ApiFactory.getInstance().getProfileApi(false, false).syncRequest(null, null)
                .getMyProfile().get("username"));

        // Switching to the guest user must drop the kept login. A fresh read then gives uid 0, and
        // the profile request no longer returns a profile.
        ValvatoApp.initGuestUser();
        setStatic(ValvatoApp.class, "mloginUser", null);
        assertEquals(0, ValvatoApp.getLoginUser().getUid());
        assertNull(ApiFactory.getInstance().getProfileApi(false, false).syncRequest(null, null).getMyProfile());
    }

    /** The forum answers a guest's favourites without their list: none, not a failed request. */
    @Test
    public void favouritesWithoutTheirListReadAsNone() throws Exception {
        // Both favourite lists count as 0 items instead of failing.
        assertEquals(0, ApiFactory.getInstance().getMyFavThreadApi(false, false).syncRequest(null, null).countItems().intValue());
        assertEquals(0, ApiFactory.getInstance().getMyFavForumApi(false, false).syncRequest(null, null).countItems().intValue());
    }
}
