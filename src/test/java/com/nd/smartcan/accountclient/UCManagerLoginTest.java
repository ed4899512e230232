/*
 * Robolectric tests run UCManager against a local AccountServer stub in place of the account
 * service. setUp starts the framework, rewrites the shipped server settings to point at the stub
 * and adds one user. tearDown clears that login and releases the manager, so each test begins with
 * a fresh UCManager. Logins go through the asynchronous callback, which Heard records while the
 * main looper is pumped. Several tests read server.requests, the stub's log of "METHOD path"
 * lines, to check which calls the client made and in what order.
 */
package com.nd.smartcan.accountclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Looper;

import com.nd.smartcan.MainLooper;
import com.nd.smartcan.accountclient.core.AccountException;
import com.nd.smartcan.accountclient.core.Code;
import com.nd.smartcan.frame.AppDelegate;
import com.nd.smartcan.frame.dao.GlobalHttpConfig;
import com.nd.smartcan.frame.exception.DaoException;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.accountserver.AccountServer;

import static org.robolectric.Shadows.shadowOf;

/** Password login, the saved session, signed requests, logout, tokens, server time and the listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UCManagerLoginTest {

    /**
     * Records every login callback in one copy-on-write list, so the test thread sees additions
     * made from any thread.
     */
    static class Heard implements LoginCallback {
        final List<Object> events = new CopyOnWriteArrayList<Object>();

        @Override
        public void onSuccess(CurrentUser user) {
            events.add(user);
        }

        @Override
        public void onFailed(AccountException e) {
            events.add(e);
        }

        @Override
        public void onCanceled() {
            events.add("canceled");
        }

        /**
         * Pumps the main looper until some callback has arrived or the 10000 limit runs out, then
         * demands exactly one event, so both a silent login and a second callback fail the test.
         * The result is a CurrentUser, an AccountException or "canceled".
         */
        Object await() throws InterruptedException {
            MainLooper.runUntil(() -> !events.isEmpty(), 10000);
            assertEquals(1, events.size());
            return events.get(0);
        }
    }

    private AccountServer server;
    private long uid;

    /** Starts the framework with the shipped settings and an account server whose tokens last tokenSeconds. */
    static AccountServer start(long tokenSeconds) throws Exception {
        // Created first, so the framework exists before its settings are read and rewritten below.
        new AppDelegate(RuntimeEnvironment.getApplication());
        AccountServer server = new AccountServer(0, tokenSeconds);
        standInAt("UCBaseUrl", server.baseUrl());
        return server;
    }

    /** Points the shipped settings that name key's server (host and port) at the stand-in started at baseUrl for it. */
    static void standInAt(String key, String baseUrl) {
        String shipped = "//" + URI.create((String) GlobalHttpConfig.getArgument(key)).getAuthority() + "/";
        for (String setting : new String[] {"UCBaseUrl", "CSSessionUrl", "CSBaseUrl", "WeiXinBaseUrl"}) {
            String url = (String) GlobalHttpConfig.getArgument(setting);
            GlobalHttpConfig.bindArgument(setting, url.replace(shipped, "//" + URI.create(baseUrl).getAuthority() + "/"));
        }
    }

    static CurrentUser login(String name, String password) throws Exception {
        Heard heard = new Heard();
        UCManager.getInstance().login(name, password, heard);
        Object result = heard.await();
        // A login the server refuses fails the test with the server's code; a "canceled" event
        // would instead end in the cast below.
        if (result instanceof AccountException) {
            fail("login failed: " + ((AccountException) result).getCode().getCode());
        }
        return (CurrentUser) result;
    }

    /** Ends the process's account client: its handlers go, the saved session stays. */
    static void stop(AccountServer server) {
        UCManager.getInstance().setGuestMode(false);
        UCManager.getInstance().clearLoginState();
        UCManager.releaseInstance();
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        server = start(3600);
        // The stub keeps the password as UCUtil.encryptMD5WithSalt hashes it, while the tests log
        // in with the plain "secret".
        uid = server.addUser("student1", UCUtil.encryptMD5WithSalt("secret"), "Student One");
    }

    @After
    public void tearDown() {
        // Runs before stop, since stop's clearLoginState and releaseInstance leave the saved
        // session for the next getInstance to restore.
        UCManager.getInstance().clearLogin();
        stop(server);
    }

    /** Login, a signed request, the session back on the next start, logout, and nobody on the start after. */
    @Test
    public void loginIsSavedSignsRequestsAndLogoutEndsIt() throws Exception {
        CurrentUser user = login("student1", "secret");
        assertEquals(uid, user.getUser().getUid());
        assertEquals("Student One", user.getUserInfo(true).getNickName());

        // Dropping the in-memory login and the instance leaves only the saved session, so
        // getCurrentUser on the new instance has to rebuild the user from it, with the same access
        // token.
        UCManager.getInstance().clearLoginState();
        UCManager.releaseInstance();
        CurrentUser restored = UCManager.getInstance().getCurrentUser();
        assertEquals(uid, restored.getUser().getUid());
        assertEquals(user.getMacToken().getAccessToken(), restored.getMacToken().getAccessToken());
        assertEquals("Student One", restored.getUserInfo(true).getNickName());

        // Logout must both ask the stub to delete the token and erase the saved session: after
        // another release, nobody is restored.
        UCManager.getInstance().logout(RuntimeEnvironment.getApplication());
        assertNull(UCManager.getInstance().getCurrentUser());
        assertTrue(server.requests.contains("DELETE /v0.93/tokens/" + user.getMacToken().getAccessToken()));
        UCManager.releaseInstance();
        assertNull(UCManager.getInstance().getCurrentUser());
    }

    /** A wrong password and an unknown account fail with the server's codes, and nobody is logged in. */
    @Test
    public void wrongPasswordFails() throws Exception {
        Heard heard = new Heard();
        UCManager.getInstance().login("student1", "guess", heard);
        assertEquals(Code.PASSWORD_NOT_CORRECT, ((AccountException) heard.await()).getCode());
        // The synchronous overload returns its outcome instead of calling back; here its last
        // argument is a null String.
        assertEquals(Code.ACCOUNT_NOT_EXIST, UCManager.getInstance().login("nobody", "x", (String) null).getException().getCode());
        assertNull(UCManager.getInstance().getCurrentUser());
    }

    /** The token checks at the server, refreshes to a new one that signs, and the server time is taken. */
    @Test
    public void tokenValidatesRefreshesAndServerTimeUpdates() throws Exception {
        CurrentUser user = login("student1", "secret");
        String first = user.getMacToken().getAccessToken();
        assertTrue(UCManager.getInstance().validateToken(first));

        // refreshToken swaps the token inside the same CurrentUser, which is why
        // user.getMacToken() is read again rather than kept.
        assertTrue(UCManager.getInstance().refreshToken(user.getMacToken().getRefreshToken()));
        assertNotEquals(first, user.getMacToken().getAccessToken());
        assertTrue(UCManager.getInstance().validateToken(user.getMacToken().getAccessToken()));
        assertTrue(UCManager.getInstance().updateServerTime());
        // This profile fetch is signed with the refreshed token, so its success shows the stub
        // accepts the new token.
        assertEquals("Student One", user.getUserInfo(true).getNickName());
    }

    /** A request whose clock has drifted takes the server's time and is sent again. */
    @Test
    public void driftedClockTakesTheServerTime() throws Exception {
        CurrentUser user = login("student1", "secret");
        // Moves Robolectric's clock on by ten minutes while the stub keeps real time, so the next
        // signed request carries a stale time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals("Student One", user.getUserInfo(true).getNickName());
        // Index 0 is the login request; the rest must be the refused fetch, one server time call
        // and the single resend.
        List<String> asked = server.requests.subList(1, server.requests.size());
        assertEquals(List.of("GET /v0.93/users/" + uid + "?realm=", "GET /v0.93/server/time",
                "GET /v0.93/users/" + uid + "?realm="), asked);
    }

    /** An expired token is refreshed and the request sent again, signed on the clock the refresh set. */
    @Test
    public void expiredTokenRefreshesOnce() throws Exception {
        // The setUp server is swapped for one whose tokens last one second, and the user is added
        // again because the new stub starts empty.
        server.stop();
        server = start(1);
        uid = server.addUser("student1", UCUtil.encryptMD5WithSalt("secret"), "Student One");
        CurrentUser user = login("student1", "secret");
        String refreshToken = user.getMacToken().getRefreshToken();
        // The clock shift makes the request's time wrong as well, and the 1100 ms of real time
        // outlasts the one-second token.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        Thread.sleep(1100);

        assertEquals("Student One", user.getUserInfo(true).getNickName());
        List<String> asked = server.requests.subList(1, server.requests.size());
        // No server time call comes between the fetches, although the clock is ten minutes off.
        assertEquals(List.of("GET /v0.93/users/" + uid + "?realm=", "POST /v0.93/tokens/" + refreshToken + "/actions/refresh",
                "GET /v0.93/users/" + uid + "?realm="), asked);
    }

    /** A token the server has dropped clears the login and tells the listener; a guest is refused. */
    @Test
    public void invalidTokenAndGuestListenersHear() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<String>();
        UCManager.getInstance().registerInvalidTokenListener("test", () -> heard.add("invalid token"));
        UCManager.getInstance().registerGuestListener("test", () -> heard.add("guest denied"));
        CurrentUser user = login("student1", "secret");
        // A fresh stub knows neither the user nor the token, so the next signed request is refused
        // as an invalid token.
        server.stop();
        server = start(3600);
        try {
            user.getUserInfo(true);
            fail("a dropped token still signs");
        } catch (AccountException expected) {
        }
        assertNull(UCManager.getInstance().getCurrentUser());

        UCManager.getInstance().setOrgName("school");
        UCManager.getInstance().setGuestMode(true);
        assertTrue(UCManager.getInstance().isGuest());
        try {
            UCManager.getInstance().getUserById(uid, null, true);
            fail("a guest was served");
        } catch (DaoException expected) {
        }
        // Both listeners were registered under the key "test", and each fired once, the invalid
        // token first.
        assertEquals(List.of("invalid token", "guest denied"), heard);
    }
}
