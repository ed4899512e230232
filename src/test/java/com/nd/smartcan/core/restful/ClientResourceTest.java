/*
 * Robolectric tests send ClientResource requests to a LoopbackServer, which records each request
 * in server.got in arrival order and answers with what reply set. "base" is bound globally to the
 * stub's url before each test and unbound after, so every resource url starts with ${base}.
 * Handlers and interceptors are registered on the shared SecurityDelegate and removed in finally
 * blocks, so one test's hooks don't carry into the next.
 */
package com.nd.smartcan.core.restful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.util.Arrays;

import com.nd.smartcan.LoopbackServer;
import com.nd.smartcan.core.security.BeforeSendHandler;
import com.nd.smartcan.core.security.ErrorHandler;
import com.nd.smartcan.core.security.IRequestDelegate;
import com.nd.smartcan.core.security.SecurityDelegate;
import com.nd.smartcan.core.security.SendInterceptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClientResourceTest {

    /**
     * Target of the JSON mapping by public field; the reply's "extra" key has no field and is
     * passed over without error.
     */
    public static class Item {
        public String id;
        public String name;
    }

    private LoopbackServer server;

    @Before
    public void startServer() throws Exception {
        server = new LoopbackServer();
        ClientResource.bindGlobalArgument("base", server.url());
    }

    @After
    public void stopServer() {
        ClientResource.delbindGlobalArgument("base");
        server.stop();
    }

    /** Each method reaches the url with ${} filled from bound and global arguments; JSON maps to a POJO both ways. */
    @Test
    public void methodsFillArgumentsAndMapJson() throws Exception {
        server.reply(200, "{\"id\":\"7\",\"name\":\"pad\",\"extra\":1}");
        // ${base} comes from the global argument and ${id} from the one bound on this resource.
        ClientResource resource = new ClientResource("${base}/items/${id}");
        resource.bindArgument("id", "7");
        Item item = resource.get(Item.class);
        assertEquals("pad", item.name);

        item.name = "renamed";
        // The item, now renamed, becomes the JSON body of the requests below, each made on the
        // same resource.
        resource.addField(item);
        resource.post(String.class);
        resource.put(String.class);
        resource.patch(String.class);
        resource.delete(String.class);

        String[] methods = { "GET", "POST", "PUT", "PATCH", "DELETE" };
        // The stub records in arrival order, so index i matches methods[i] and index 1 is the
        // POST.
        for (int i = 0; i < methods.length; i++) {
            assertEquals(methods[i], server.got.get(i).method);
            assertEquals("/items/7", server.got.get(i).uri);
        }
        assertTrue(server.got.get(1).body.contains("\"name\":\"renamed\""));
        assertTrue(server.got.get(1).headers.getFirst("Content-Type").startsWith("application/json"));
        // each placeholder left unbound is dropped alone
        assertEquals(server.url() + "/a//b/", new ClientResource("${base}/a/${x}/b/${y}").getURI());
    }

    /** A resource sent again carries one Cookie header with every cookie set so far. */
    @Test
    public void resentResourceCarriesOneCookieHeader() throws Exception {
        ClientResource resource = new ClientResource("${base}/me");
        resource.setCookie("a", "1");
        resource.get();
        resource.setCookie("b", "2");
        // Index 1 is the second get. It sends both cookies in one header value, joined by ";" with
        // no space, rather than one Cookie header per cookie.
        resource.get();
        assertEquals(Arrays.asList("a=1;b=2"), server.got.get(1).headers.get("Cookie"));
    }

    /** An error status becomes a ResourceException with the status and the server's error fields. */
    @Test
    public void errorStatusBecomesResourceException() {
        // Each part of the reply lands in the exception: the HTTP code as the status, code and
        // request_id in getExtraErrorInfo, and message as getMessage.
        server.reply(404, "{\"code\":\"NOT_FOUND\",\"message\":\"no such item\",\"request_id\":\"r1\"}");
        try {
            new ClientResource("${base}/items/9").get();
            fail();
        } catch (ResourceException e) {
            assertEquals(404, e.getStatus().getCode());
            assertEquals("NOT_FOUND", e.getExtraErrorInfo().getCode());
            assertEquals("r1", e.getExtraErrorInfo().getID());
            assertEquals("no such item", e.getMessage());
        }
    }

    /** An ErrorHandler that answers 1 gets the failed request sent again. */
    @Test
    public void errorHandlerRetries() throws Exception {
        server.reply(503, "{\"code\":\"BUSY\"}");
        // A one-element array, so the anonymous handler can store a value that the test reads
        // afterwards.
        final int[] seen = new int[1];
        ErrorHandler handler = new ErrorHandler() {
            @Override
            public int handle(IRequestDelegate request, ResourceException e) {
                seen[0] = e.getStatus().getCode();
                return 1;
            }
        };
        SecurityDelegate.getInstance().addErrorHandler(handler);
        try {
            // The resend got the stub's next answer, "{}", so the handler's 1 led to exactly one
            // resend, two requests in all.
            assertEquals("{}", new ClientResource("${base}/busy").get());
        } finally {
            SecurityDelegate.getInstance().deleteErrorHandler(handler);
        }
        assertEquals(503, seen[0]);
        assertEquals(2, server.got.size());
    }

    /** A BeforeSendHandler's header reaches the server. */
    @Test
    public void beforeSendHeaderArrives() throws Exception {
        BeforeSendHandler handler = new BeforeSendHandler() {
            @Override
            public void handle(IRequestDelegate request) {
                // Called on the outgoing request itself, so the header travels with it.
                request.setRequestHead("Authorization", "MAC id=\"1\"");
            }
        };
        SecurityDelegate.getInstance().addBeforeSendHandler(handler);
        try {
            new ClientResource("${base}/me").get();
        } finally {
            SecurityDelegate.getInstance().deleteBeforeSendHandler(handler);
        }
        assertEquals("MAC id=\"1\"", server.got.get(0).headers.getFirst("Authorization"));
    }

    /** An enabled SendInterceptor that intercepts stops the request before it is sent. */
    @Test
    public void sendInterceptorStopsRequest() {
        // Intercepting needs two parts: the interceptor registered under "offline", and its status
        // for that name set to true. Both are undone in finally.
        SecurityDelegate.getInstance().registerSendInterceptor("offline", new SendInterceptor() {
            @Override
            public boolean intercept() {
                return true;
            }
        });
        SecurityDelegate.getInstance().registerSendInterceptorStatus("offline", true);
        try {
            new ClientResource("${base}/stopped").get();
            fail();
        } catch (ResourceException e) {
            // The stop surfaces as a ResourceException with this custom status, and got stays
            // empty because no request left.
            assertEquals(Status.CUSTOMIZE_CANCLE_BY_INTERCEPTOR.getCode(), e.getStatus().getCode());
        } finally {
            SecurityDelegate.getInstance().unregisterSendInterceptor("offline");
            SecurityDelegate.getInstance().unregisterSendInterceptorStatus("offline");
        }
        assertEquals(0, server.got.size());
    }
}
