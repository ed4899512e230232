/*
 * Exercises the cached data layer end to end under Robolectric, with every server call going to a
 * LoopbackServer. The tests queue replies on the server with reply and read the requests it
 * received from got. ItemCacheDao and ItemSyncDao point their list and detail definitions at that
 * server. Recorder turns listener callbacks into strings and a latch. Its await also drains the
 * network executor, so background work started by a call has run before assertions read the cache
 * or the request log. Later tests drive CacheExpireChecker, CacheProxyDataSource and DbDataSource
 * directly, without a DAO. Each test gets a fresh server, which tearDown stops.
 */
package com.nd.smartcan.frame.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.nd.smartcan.LoopbackServer;
import com.nd.smartcan.MainLooper;
import com.nd.smartcan.commons.util.helper.ExecutorsHelper;
import com.nd.smartcan.datalayer.cache.Api;
import com.nd.smartcan.datalayer.cache.CacheExpireChecker;
import com.nd.smartcan.datalayer.cache.CacheExpireCheckerTask;
import com.nd.smartcan.datalayer.cache.CacheProxy;
import com.nd.smartcan.datalayer.cache.CacheProxyDataSource;
import com.nd.smartcan.datalayer.cache.CacheProxyDb;
import com.nd.smartcan.datalayer.cache.CacheProxyFactory;
import com.nd.smartcan.datalayer.cache.CacheProxyResult;
import com.nd.smartcan.datalayer.db.DbConfManager;
import com.nd.smartcan.datalayer.db.DbDataSource;
import com.nd.smartcan.datalayer.db.DbManager;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.network.HttpWrapper;
import com.nd.smartcan.frame.AppDelegate;
import com.nd.smartcan.frame.dao.CacheDefine.IListDataRetrieveListener;
import com.nd.smartcan.frame.exception.DaoException;
import com.nd.smartcan.frame.model.DataSourceDefine;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The cached data layer against a loopback REST server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CacheDaoTest {

    /**
     * Entity the DAOs map each JSON object onto; its public fields match the id and name keys in
     * the server's replies.
     */
    public static class Item {
        public String id;
        public String name;
    }

    /** Lists /items two at a time, keyed by id, fresh for an hour; details at /items/${id}. */
    static class ItemCacheDao extends CacheDao<Item> {
        /**
         * Base URL of the loopback server, put in front of every api template below.
         */
        private final String mUrl;

        ItemCacheDao(String url) {
            mUrl = url;
            // The Api namespace is "t" plus the absolute hash of the URL, so it changes with the
            // server URL and its port.
            setApi(new Api("t" + Math.abs(url.hashCode()), "items"));
        }

        @Override
        protected String getResourceUri() {
            return mUrl + "/items";
        }

        @Override
        protected DataSourceDefine getDefaultListDefine() {
            // ${__start} and ${__count} are filled per page. With page size 2, the first list
            // sends $offset=0&$limit=2 and nextPage sends $offset=2&$limit=2, as the first test
            // checks.
            return super.getDefaultListDefine().withApi(mUrl + "/items?$offset=${__start}&$limit=${__count}")
                    .withKeyField("id").withPagesize(2).withExpire(3600);
        }

        @Override
        protected DataSourceDefine getDefaultDetailDefine() {
            // ${id} is taken from the get parameters, so a param of id=5 becomes /items/5.
            return super.getDefaultDetailDefine().withApi(mUrl + "/items/${id}").withKeyField("id").withExpire(3600);
        }
    }

    /**
     * Incremental-sync DAO whose namespace starts with "s" rather than "t", so it never shares an
     * Api with ItemCacheDao built on the same server.
     */
    static class ItemSyncDao extends IncrementCacheDao<Item> {
        private final String mUrl;

        ItemSyncDao(String url) {
            mUrl = url;
            setApi(new Api("s" + Math.abs(url.hashCode()), "items"));
        }

        @Override
        protected String getResourceUri() {
            return null;
        }

        @Override
        protected DataSourceDefine getDefaultListDefine() {
            // ${__timestamp} is 0 on the first sync and afterwards the update_time of the last
            // page received, e.g. 120 after pages stamped 100 and then 120. The test expects the
            // listing in id order, matching the sort field.
            return super.getDefaultListDefine()
                    .withApi(mUrl + "/sync?$offset=${__start}&$limit=${__count}&update_time=${__timestamp}")
                    .withKeyField("id").withSortField("id").withPagesize(2);
        }
    }

    /**
     * Listener that logs each callback as a string: "cache" or "server" plus the item names,
     * "done", or "error" plus the status code. A test can then compare the whole sequence with one
     * assertEquals.
     */
    static class Recorder implements IListDataRetrieveListener<Item> {
        /**
         * A copy-on-write list, so the test thread can read it while a callback on another thread
         * appends to it.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();
        /**
         * Counted down by either done or onException, whichever terminal callback comes first.
         */
        final CountDownLatch finished = new CountDownLatch(1);

        @Override
        public void onCacheDataRetrieve(List<Item> data, Map<String, Object> extras, boolean isNext) {
            // isNext marks cache data handed out before a refresh, which the log shows as
            // "expired". The expired-list case expects "cache[a, b] expired", then the server
            // data, then done.
            events.add("cache" + names(data) + (isNext ? " expired" : ""));
        }

        @Override
        public void onServerDataRetrieve(List<Item> data, Map<String, Object> extras) {
            events.add("server" + names(data));
        }

        @Override
        public void done() {
            events.add("done");
            finished.countDown();
        }

        @Override
        public void onException(Exception e) {
            // The cast expects every failure reported here to be a DaoException. Its status code
            // is logged, e.g. "error 21" after a 500 reply.
            events.add("error " + ((DaoException) e).getStatus().getCode());
            finished.countDown();
        }

        @Override
        public Handler getCallBackLooperHandler() {
            return null;
        }

        /**
         * Fails the test if no terminal callback arrives within 10 seconds. It then drains the
         * network executor, so tasks queued there before this point have run before the caller
         * inspects events or the server log.
         */
        List<String> await() throws Exception {
            assertTrue(finished.await(10, TimeUnit.SECONDS));
            drainNetworkExecutor();
            return events;
        }
    }

    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every DAO below is used after an AppDelegate exists for the
        // Robolectric application.
        new AppDelegate(RuntimeEnvironment.getApplication());
        server = new LoopbackServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Keeps item order, so results compare as plain lists of names.
     */
    private static List<String> names(List<Item> items) {
        List<String> names = new ArrayList<String>();
        for (Item item : items) {
            names.add(item.name);
        }
        return names;
    }

    /** Waits until the tasks already handed to the data layer's network thread have run. */
    private static void drainNetworkExecutor() throws InterruptedException {
        final CountDownLatch drained = new CountDownLatch(1);
        // The marker task is queued behind whatever is already on the executor; its countdown is
        // the signal waited on, for up to 10 seconds.
        ExecutorsHelper.instance().getNetworkExecutor().execute(drained::countDown);
        assertTrue(drained.await(10, TimeUnit.SECONDS));
    }

    /**
     * Arguments come in id, name pairs, and the outer object is left open for the caller to close.
     * For example, items("1","a") gives {"items":[{"id":"1","name":"a"}] and callers append
     * ",\"count\":3}" or just "}". An odd argument count throws ArrayIndexOutOfBoundsException on
     * the last id.
     */
    private static String items(String... idAndNames) {
        StringBuilder json = new StringBuilder("{\"items\":[");
        for (int i = 0; i < idAndNames.length; i += 2) {
            // No comma goes before the first element.
            json.append(i == 0 ? "" : ",").append("{\"id\":\"").append(idAndNames[i]).append("\",\"name\":\"")
                    .append(idAndNames[i + 1]).append("\"}");
        }
        return json.append("]").toString();
    }

    /**
     * A list comes from the server, then its next page (a bare array); a fresh cache answers alone,
     * an expired one first.
     */
    @Test
    public void listServesCacheFirstThenServerAndPages() throws Exception {
        ItemCacheDao dao = new ItemCacheDao(server.url());
        // The first reply reports a total count of 3, which searchCountForListCache returns later.
        // The second reply, a bare array, serves as page two.
        server.reply(200, items("1", "a", "2", "b") + ",\"count\":3}");
        server.reply(200, "[{\"id\":\"3\",\"name\":\"c\"}]");

        Recorder first = new Recorder();
        dao.list(first, null, false);
        // Nothing is cached yet, so only the server callback and done arrive.
        assertEquals(List.of("server[a, b]", "done"), first.await());
        assertEquals("/items?$offset=0&$limit=2", server.got.get(0).uri);

        Recorder next = new Recorder();
        dao.nextPage(next);
        // nextPage reports the accumulated list a, b, c, not only the new page.
        assertEquals(List.of("server[a, b, c]", "done"), next.await());
        assertEquals("/items?$offset=2&$limit=2", server.got.get(1).uri);
        assertEquals(3, dao.searchCountForListCache(null));

        Recorder cached = new Recorder();
        dao.list(cached, null, false);
        // The cache is still fresh, so it answers alone and no request is sent; got stays at 2.
        assertEquals(List.of("cache[a, b]", "done"), cached.await());
        assertEquals(2, server.got.size());

        // Marks this Api's cached data expired, so the next list hands out the cached rows flagged
        // expired and then fetches again.
        CacheProxyDb.instance().setExpireForApi(dao.getApi());
        server.reply(200, items("1", "a2", "2", "b") + "}");
        Recorder expired = new Recorder();
        dao.list(expired, null, false);
        assertEquals(List.of("cache[a, b] expired", "server[a2, b]", "done"), expired.await());

        server.reply(200, items("1", "a3", "2", "b") + "}");
        // The true flag sends a request even though the cache was just refreshed: the result is a3
        // and the request count reaches 4.
        assertEquals(List.of("a3", "b"), names(dao.list(null, true)));
        assertEquals(4, server.got.size());
    }

    /** The list cache is searched, counted and read by field; clearing it empties it. */
    @Test
    public void listCacheSearchCountAndClear() throws Exception {
        ItemCacheDao dao = new ItemCacheDao(server.url());
        server.reply(200, items("1", "a", "2", "b") + "}");
        // The synchronous list fills the cache before the searches below.
        dao.list(null, false);

        // A where clause over the cached rows, followed by 0 and 10 as the range.
        assertEquals(List.of("b"), names(dao.searhListCache("name = 'b'", 0, 10)));
        assertEquals(2, dao.searchCountForListCache(null));
        assertEquals("a", dao.searchListField("name", "id = '1'"));
        // The object id is the key that getFromListCache reads.
        dao.setObjId("2");
        assertEquals("b", dao.getFromListCache().name);

        dao.clearListCache();
        assertTrue(dao.searhListCache(null, 0, 10).isEmpty());
    }

    /** A detail is fetched once, then read from its cache by key and by request. */
    @Test
    public void detailIsCachedByKeyAndRequest() throws Exception {
        ItemCacheDao dao = new ItemCacheDao(server.url());
        server.reply(200, "{\"id\":\"5\",\"name\":\"e\"}");
        Map<String, Object> param = Collections.singletonMap("id", "5");

        // The first get goes to the server and caches the detail under its key field, id.
        assertEquals("e", dao.get(param).name);
        assertEquals("/items/5", server.got.get(0).uri);
        assertEquals("e", dao.get(param).name);
        // The second get is answered from the cache, so the request count stays at 1.
        assertEquals(1, server.got.size());
        // The detail cache answers both by key value and by the same parameter map.
        assertEquals("e", dao.getDetailCache("5").name);
        assertEquals("e", dao.getDetailCache(param).name);
    }

    /** A failed request with nothing cached is an error (and no done); with a cache, the cache answers. */
    @Test
    public void serverFailureFallsBackToCacheOrFails() throws Exception {
        ItemCacheDao dao = new ItemCacheDao(server.url());
        server.reply(500, "{\"code\":\"BROKEN\",\"message\":\"down\"}");
        Recorder failed = new Recorder();
        dao.list(failed, null, false);
        // With nothing cached, the failure ends the listener with onException only; no done
        // follows.
        assertEquals(List.of("error 21"), failed.await());

        server.reply(500, "{}");
        try {
            // The synchronous form throws a DaoException carrying the same status code.
            dao.list(null, false);
            fail();
        } catch (DaoException e) {
            assertEquals(21, e.getStatus().getCode());
        }

        server.reply(200, items("1", "a") + "}");
        // Forces a fetch, so the cache holds item a.
        dao.list(null, true);
        CacheProxyDb.instance().setExpireForApi(dao.getApi());
        server.reply(500, "{}");
        // The cache is expired and the server fails, yet the synchronous list returns the cached
        // rows instead of throwing.
        assertEquals(List.of("a"), names(dao.list(null, false)));
    }

    /** Each sync asks for what changed since the last update_time, page by page; deleted items leave the cache. */
    @Test
    public void incrementalSyncAppliesChangesAndDeletions() throws Exception {
        ItemSyncDao dao = new ItemSyncDao(server.url());
        assertFalse(dao.hadSynchronize(null));
        // The first page is full (2 rows), so the sync asks for the next one. The second page has
        // 1 row and ends it: the third sync's request is got index 2.
        server.reply(200, items("1", "a", "2", "b") + ",\"update_time\":100}");
        server.reply(200, items("3", "c") + ",\"update_time\":120}");
        dao.triggerSynchronize(null);
        // Both pages of one sync send update_time=0; the stamp only moves once the sync has
        // finished.
        assertEquals("/sync?$offset=0&$limit=2&update_time=0", server.got.get(0).uri);
        assertEquals("/sync?$offset=2&$limit=2&update_time=0", server.got.get(1).uri);
        assertTrue(dao.hadSynchronize(null));

        Recorder listed = new Recorder();
        dao.list(listed, null, false);
        // After a sync, list is served from the cache alone, with no server callback.
        assertEquals(List.of("cache[a, b, c]", "done"), listed.await());

        // This reply renames item 2, deletes item 3 and stamps the sync 130.
        server.reply(200, items("2", "b2") + ",\"update_time\":130,\"delete_items\":[\"3\"]}");
        dao.triggerSynchronize(null);
        // The stamp is 120, taken from the last page of the previous sync, not 100 from its first.
        assertEquals("/sync?$offset=0&$limit=2&update_time=120", server.got.get(2).uri);
        // a is unchanged, b is renamed, and c has been removed.
        assertEquals(List.of("a", "b2"), names(dao.searhListCache(null, 0, 10)));

        server.reply(500, "{}");
        try {
            dao.triggerSynchronize(null);
            fail();
        } catch (DaoException expected) {
            // The failing sync still sends the stamp 130 recorded by the last successful one.
            assertEquals("/sync?$offset=0&$limit=2&update_time=130", server.got.get(3).uri);
        }
    }

    /** JSCacheDao lists and gets as JSON text, with the arguments it is given. */
    @Test
    public void jsCacheDaoListsAndGets() throws Exception {
        JSCacheDao js = new JSCacheDao();
        server.reply(200, items("1", "a") + "}");
        // Arguments and config are JSON text: ${q} is filled with x, and the page size of 2 fills
        // $limit. The last argument includes the server port.
        String list = js.list(server.url() + "/js?$offset=${__start}&$limit=${__count}&q=${q}", "{\"q\":\"x\"}",
                "{\"page_size\":2,\"key_field\":\"id\",\"sort_field\":\"\"}", false, "js-list." + server.port());
        // The list comes back as JSON array text.
        assertEquals("a", new JSONArray(list).getJSONObject(0).getString("name"));
        assertEquals("/js?$offset=0&$limit=2&q=x", server.got.get(0).uri);

        server.reply(200, "{\"id\":\"9\",\"name\":\"z\"}");
        // The get comes back as JSON object text, with ${id} filled from the arguments.
        String one = js.get(server.url() + "/js/${id}", "{\"id\":\"9\"}", false, "js-get." + server.port());
        assertEquals("z", new JSONObject(one).getString("name"));
        assertEquals("/js/9", server.got.get(1).uri);
    }

    /** JSCacheDao's async get requests with its own arguments alone, not with those of an earlier get. */
    @Test
    public void jsCacheDaoAsyncGetDropsEarlierArguments() throws Exception {
        JSCacheDao js = new JSCacheDao();
        String api = server.url() + "/js/${id}?q=${q}";
        server.reply(200, "{\"id\":\"9\",\"name\":\"z\"}");
        // The first get binds both id and q.
        js.get(api, "{\"id\":\"9\",\"q\":\"x\"}", true, "js-get." + server.port());
        server.reply(200, "{\"id\":\"8\",\"name\":\"y\"}");
        CountDownLatch finished = new CountDownLatch(1);
        // This asynchronous get binds only id=8.
        js.get(api, new IJSDataRetrieveListener() {
            public void onCacheDataRetrieve(String data, String extras, boolean isNext) {
            }
            public void onServerDataRetrieve(String data, String extras) {
            }
            public void done() {
                finished.countDown();
            }
            public void onException(Exception e) {
                finished.countDown();
            }
        }, "{\"id\":\"8\"}", true, "js-get." + server.port());
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        // q is empty in the second request: the earlier q=x is not carried over.
        assertEquals("/js/8?q=", server.got.get(1).uri);
    }

    /** An expiry inform refreshes the matching task; one whose refresh fails stays on record. */
    @Test
    public void cacheExpireCheckerInformsItsTask() throws Exception {
        // The namespace includes the port.
        Api api = new Api("expire" + server.port(), "list");
        Map<String, Object> inform = new HashMap<String, Object>();
        inform.put("ApiNs", api.ns);
        inform.put("ApiName", api.name);
        inform.put("Param", Collections.singletonMap("k", "v"));
        CacheExpireChecker checker = CacheExpireChecker.getInstance();
        // This inform arrives before any task is registered for the Api.
        checker.inform(inform);

        // A list proxy on /expire with no page template.
        CacheProxy cp = CacheProxyFactory.initListRequestWithHttpWrapper(new HttpWrapper(server.url() + "/expire"), api);
        List<CacheProxyResult> results = new CopyOnWriteArrayList<CacheProxyResult>();
        CountDownLatch completed = new CountDownLatch(1);
        // The task reports each refresh result to results and signals completion on the latch.
        checker.registerTask(new CacheExpireCheckerTask(cp, results::add, completed::countDown));
        server.reply(200, items("1", "a") + "}");
        // With a task registered, this inform makes it refresh: one row comes back from /expire.
        checker.inform(inform);
        assertTrue(completed.await(10, TimeUnit.SECONDS));
        assertEquals(1, results.get(0).count());
        assertEquals("/expire", server.got.get(0).uri);
        // Once the refresh succeeds, no inform rows for this namespace remain. runUntil pumps the
        // main looper until the condition holds or 10 seconds pass.
        assertTrue(MainLooper.runUntil(() -> informed(api).isEmpty(), 10000));

        server.reply(500, "{}");
        // This time the refresh meets a 500 reply.
        checker.inform(inform);
        assertTrue(MainLooper.runUntil(() -> server.got.size() == 2, 10000));
        // Gives the failure handling time to finish before checking that the inform stays and that
        // no new result was delivered.
        Thread.sleep(200);
        assertEquals(1, informed(api).size());
        assertEquals(1, results.size());
    }

    /** A refresh whose page comes back full goes on to the next page. */
    @Test
    public void cacheExpireCheckerTaskRefreshesEveryFullPage() throws Exception {
        CacheProxy cp = twoPages("pages");
        // The first page comes back full with 2 rows, so a second page is requested at offset 2.
        // It has 1 row, so there is no third request.
        assertTrue(new CacheExpireCheckerTask(cp).trigger(null, true));
        assertEquals(2, server.got.size());
        assertEquals("/pages?$offset=2&$limit=2", server.got.get(1).uri);
    }

    /** The refresh of an expired page is that page's, cached under it, though the caller paged on before it ran. */
    @Test
    public void expiredPageRefreshKeepsItsPageWhenCallerPagesOn() throws Exception {
        CacheProxy cp = twoPages("paging");
        server.reply(200, items("1", "a2", "2", "b") + "}");
        // Fetches page 0 (a, b) with the first queued reply, leaving c and then a2, b in the
        // queue.
        cp.getServerResult();
        CacheProxyDataSource ds = new CacheProxyDataSource(cp);
        // Sets the page size ${__count} to 2.
        ds.bindArgument("__count", 2);
        CountDownLatch held = new CountDownLatch(1);
        // Holds the network executor until held is released, so the refresh queued below cannot
        // run before the caller pages on.
        ExecutorsHelper.instance().getNetworkExecutor().execute(() -> {
            try {
                held.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        List<CacheProxyResult> refreshed = new CopyOnWriteArrayList<CacheProxyResult>();
        // The first nextPage answers page 0 from the cache and queues its refresh.
        assertEquals(CacheProxyResult.RequestStat.useCacheNeedRefresh, ds.nextPage(refreshed::add).getRequestStat());
        // The second nextPage fetches page 1, using the reply with c, while the refresh still
        // waits.
        assertEquals("c", ds.nextPage(null).resultDictionary().get("name"));
        held.countDown();
        drainNetworkExecutor();
        // The refresh asks for offset 0, the page it was made for, even though the source has
        // moved on to page 1.
        assertEquals("/paging?$offset=0&$limit=2", server.got.get(2).uri);
        assertEquals(0, refreshed.get(0).page());
        assertEquals("a2", refreshed.get(0).resultDictionary().get("name"));
        cp.setPage(0);
        // Reading page 0 from the cache now gives the refreshed data.
        assertEquals("a2", cp.getCacheResult().resultDictionary().get("name"));
    }

    /** A list proxy of two rows a page at /name, whose server answers a full page, then a short one. */
    private CacheProxy twoPages(String name) {
        // The namespace combines the given name and the server port.
        CacheProxy cp = CacheProxyFactory.initListRequestWithHttpWrapper(new HttpWrapper(server.url() + "/" + name
                + "?$offset=${__start}&$limit=${__count}"), new Api(name + server.port(), "list"));
        cp.setPageSize(2);
        server.reply(200, items("1", "a", "2", "b") + "}");
        server.reply(200, items("3", "c") + "}");
        return cp;
    }

    /**
     * informList holds rows for every Api, so it keeps only those whose api_ns matches.
     */
    private static List<Map<String, Object>> informed(Api api) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : CacheProxyDb.instance().informList()) {
            if (api.ns.equals(row.get("api_ns"))) {
                found.add(row);
            }
        }
        return found;
    }

    /** A schema creates then upgrades a table; DbDataSource pages an SQL with ${} and <delif:> over it. */
    @Test
    public void schemaUpgradeAndPagedSql() throws Exception {
        DbConfManager conf = DbConfManager.shareInstance();
        // Version 1 of note_t, each column given as a three-element array.
        conf.updateTable("[{\"table_name\":\"note_t\",\"version\":1,\"columns\":[[\"id\",\"AUTOINCREMENT\",\"0\"],"
                + "[\"name\",\"varchar\",\"''\"]]}]");
        assertTrue(DbManager.instance().existTable("note_t"));
        // Version 2 of the same table adds the kind column.
        conf.updateDB(new ByteArrayInputStream(("[{\"table_name\":\"note_t\",\"version\":2,\"columns\":["
                + "[\"id\",\"AUTOINCREMENT\",\"0\"],[\"name\",\"varchar\",\"''\"],[\"kind\",\"int\",\"0\"]]}]")
                .getBytes(StandardCharsets.UTF_8)));
        SQLiteDatabase db = DbManager.instance().getDb();
        assertTrue(DbManager.existColumn(db, "note_t", "kind"));
        // Column names match whole: "ind", the end of "kind", is not found.
        assertFalse(DbManager.existColumn(db, "note_t", "ind"));
        assertEquals(2, conf.getVersion("note_t"));

        // Four rows are inserted, three of them with names starting with n.
        for (String name : new String[] { "n1", "x1", "n2", "n3" }) {
            db.execSQL("insert into note_t (name, kind) values (?, 1)", new Object[] { name });
        }
        // With prefix bound to n, the results keep only n1, n2 and n3. mPageSize is set in an
        // instance initializer of an anonymous subclass.
        DbDataSource ds = new DbDataSource("select * from note_t where <delif:${prefix}= name like '${prefix}%'/> order by id", db) {
            {
                mPageSize = 2;
            }
        };
        ds.bindArgument("prefix", "n");
        IDataResult first = ds.retrieveData(false);
        // The first page holds 2 rows.
        assertEquals(2, first.allItems().size());
        List<String> seen = new ArrayList<String>();
        // allResult holds the rows of both pages together; x1 is excluded. The test expects the
        // completion to have run by the next line.
        ds.nextPageWithCompletion(source -> {
            IDataResult all = source.allResult();
            while (all.next()) {
                seen.add((String) all.resultDictionary().get("name"));
            }
        });
        assertEquals(List.of("n1", "n2", "n3"), seen);
        // A plain statement with no placeholders returns all four rows.
        assertEquals(4, new DbDataSource("SELECT name FROM note_t", db).retrieveData(false).allItems().size());
    }
}
