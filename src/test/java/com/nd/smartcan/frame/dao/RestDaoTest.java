/*
 * Checks RestDao against a LoopbackServer, using the requests it recorded to see which method,
 * path and body each DAO call sends. ItemDao supplies only the collection URI. The second test
 * makes a port unreachable by starting a server, noting its port and stopping it. It queues a POST
 * while nothing listens there, then starts a server on that port again. Finally it broadcasts a
 * connectivity change and pumps the main looper until the pending queue is empty.
 */
package com.nd.smartcan.frame.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.nd.smartcan.LoopbackServer;
import com.nd.smartcan.MainLooper;
import com.nd.smartcan.frame.AppDelegate;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RestDaoTest {

    public static class Item {
        public String id;
        public String name;
    }

    /**
     * DAO whose resource URI is the collection; item paths add the object id to it.
     */
    static class ItemDao extends RestDao<Item> {
        private final String mUri;

        ItemDao(String uri) {
            mUri = uri;
        }

        @Override
        protected String getResourceUri() {
            return mUri;
        }
    }

    /** get, put and delete go to the item's uri, post to the collection; the entity maps to and from JSON. */
    @Test
    public void crudOnEntity() throws Exception {
        LoopbackServer server = new LoopbackServer();
        try {
            server.reply(200, "{\"id\":\"7\",\"name\":\"pad\"}");
            ItemDao dao = new ItemDao(server.url() + "/items");
            // The object id picks the path for get, put and delete; post goes to the collection.
            dao.setObjId("7");
            Item item = dao.get(null);
            assertEquals("pad", item.name);

            item.name = "renamed";
            server.reply(201, "{\"id\":\"8\",\"name\":\"renamed\"}");
            // post decodes the reply into the given class, so the id is the server's 8.
            assertEquals("8", dao.post(item, null, Item.class).id);
            dao.put(item, null);
            dao.delete(null);

            String[][] expected = { { "GET", "/items/7" }, { "POST", "/items" }, { "PUT", "/items/7" }, { "DELETE", "/items/7" } };
            for (int i = 0; i < expected.length; i++) {
                assertEquals(expected[i][0], server.got.get(i).method);
                assertEquals(expected[i][1], server.got.get(i).uri);
            }
            // The PUT body carries the changed name.
            assertTrue(server.got.get(2).body.contains("\"name\":\"renamed\""));
        } finally {
            server.stop();
        }
    }

    /** A POST made while the server can't be reached is queued and listed, and sent when the network comes back. */
    @Test
    public void offlinePostIsQueuedAndSentLater() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new AppDelegate(app);
        LoopbackServer gone = new LoopbackServer();
        int port = gone.port();
        // After stop, nothing listens on this port, so the POST below cannot reach a server.
        gone.stop();

        ItemDao dao = new ItemDao("http://127.0.0.1:" + port + "/items");
        Item item = new Item();
        item.name = "offline";
        // Returns true once the request is queued under the key k1.
        assertTrue(dao.postWithPendingQueue(item, null, "k1"));
        List<Item> pending = dao.listPendingRequest(0, 10);
        assertEquals(1, pending.size());
        assertEquals("offline", pending.get(0).name);

        LoopbackServer server = new LoopbackServer(port);
        try {
            // A connectivity broadcast makes the DAO retry its pending requests against the
            // restarted server.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            assertTrue(MainLooper.runUntil(() -> dao.getPendingRequestCount() == 0, 10000));
            assertEquals("POST", server.got.get(0).method);
            assertEquals("/items", server.got.get(0).uri);
            assertTrue(server.got.get(0).body.contains("\"name\":\"offline\""));
        } finally {
            server.stop();
        }
    }
}
