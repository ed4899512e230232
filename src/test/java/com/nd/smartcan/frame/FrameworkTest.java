/*
 * Robolectric tests drive framework pieces directly with small local fixtures: a Note entity with
 * its NoteDao, bare page subclasses, a Bridge whose methods carry or lack a local runtime
 * annotation, and a RequestCommand factory that throws when given null. setUp builds a fresh
 * AppDelegate on the Robolectric application before each test. Asynchronous outcomes are collected
 * by Heard and awaited by pumping the main looper through MainLooper.runUntil. Broadcasts are
 * delivered by idling the main looper, and the upload is checked on a LoopbackServer that records
 * what it received.
 */
package com.nd.smartcan.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.nd.android.commons.bus.EventBus;
import com.nd.smartcan.LoopbackServer;
import com.nd.smartcan.MainLooper;
import com.nd.smartcan.commons.util.language.AppFactoryJsClassMap;
import com.nd.smartcan.commons.util.language.ClassMap;
import com.nd.smartcan.frame.command.CommandCallback;
import com.nd.smartcan.frame.command.CommandHandler;
import com.nd.smartcan.frame.command.RequestCommand;
import com.nd.smartcan.frame.command.RetrieveDataCommand;
import com.nd.smartcan.frame.commonUpFile.Bean.FileDataTask;
import com.nd.smartcan.frame.commonUpFile.Bean.InputStreamDataTask;
import com.nd.smartcan.frame.commonUpFile.CommonUpFileServiceManager;
import com.nd.smartcan.frame.dao.OrmDao;
import com.nd.smartcan.frame.util.NetWorkMonitor;
import com.nd.smartcan.frame.view.SmartCanActivity;
import com.nd.smartcan.frame.view.SmartCanFragment;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** ORM DAO, commands, page bases, network relay, JS class map and the upload service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FrameworkTest {

    /**
     * Mapped by ORMLite to table orm_note, which the raw SQL below names. id is the primary key,
     * so queryForId and delete by id look rows up by it.
     */
    @DatabaseTable(tableName = "orm_note")
    public static class Note {
        @DatabaseField(id = true)
        public int id;
        @DatabaseField
        public String text;

        /**
         * ORMLite builds the rows it reads back through this public no-argument constructor.
         */
        public Note() {
        }

        Note(int id, String text) {
            this.id = id;
            this.text = text;
        }
    }

    /**
     * An empty subclass that fixes OrmDao's type arguments to Note and its Integer key.
     */
    static class NoteDao extends OrmDao<Note, Integer> {
    }

    /**
     * Empty hooks, so the activity does nothing beyond what SmartCanActivity itself does.
     */
    public static class PageActivity extends SmartCanActivity {
        @Override
        protected void onBaseCreate(Bundle savedInstanceState) {
        }

        @Override
        protected void afterCreate(Bundle savedInstanceState) {
        }
    }

    public static class FinishedPageActivity extends PageActivity {
        @Override
        protected void onBaseCreate(Bundle savedInstanceState) {
            // Finishes from inside its own creation hook; pagesForwardCommands builds it to check
            // the EventBus registration.
            finish();
        }
    }

    public static class PageFragment extends SmartCanFragment {
        View created;

        /**
         * A platform layout, so no app resources are needed.
         */
        @Override
        protected int getViewLayout() {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        protected void afterCreate(View root, Bundle savedInstanceState) {
            // Holds the root handed to afterCreate, which is the test's proof that the view was
            // created.
            created = root;
        }
    }

    /**
     * Runtime retention lets reflection find the mark on Bridge's methods, and ClassMap and
     * AppFactoryJsClassMap check for that mark.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface JsMethod {
    }

    public static class Bridge {
        @JsMethod
        public String greet(Context context, JSONObject param) {
            return "hi " + param.optString("who");
        }

        @JsMethod
        public String echo(Context context, String param) {
            return param;
        }

        /**
         * Same shape as greet but without JsMethod, so both maps refuse it and return null.
         */
        public String hidden(Context context, JSONObject param) {
            return "hidden";
        }
    }

    /**
     * Fails the test if no callback has arrived within the 10000 limit, and returns the first
     * event without checking for a second.
     */
    static class Heard<T> implements CommandCallback<T> {
        final List<Object> events = new CopyOnWriteArrayList<Object>();

        @Override
        public void onSuccess(T result) {
            events.add(result);
        }

        @Override
        public void onFail(Exception e) {
            events.add(e);
        }

        Object await() throws InterruptedException {
            assertTrue(MainLooper.runUntil(() -> !events.isEmpty(), 10000));
            return events.get(0);
        }
    }

    /**
     * Returns value, or throws JSONException "bad reply" when value is null, so one helper covers
     * both callback paths.
     */
    private static RequestCommand<String> returning(final String value) {
        return new RequestCommand<String>() {
            @Override
            public String execute() throws JSONException {
                if (value == null) {
                    throw new JSONException("bad reply");
                }
                return value;
            }
        };
    }

    @Before
    public void setUp() {
        new AppDelegate(RuntimeEnvironment.getApplication());
    }

    /** OrmDao inserts, reads, updates, queries by field and raw SQL, and deletes. */
    @Test
    public void ormDaoCrudAndRawQuery() {
        NoteDao dao = new NoteDao();
        // insert reports success as a boolean, while update returns the number of rows changed.
        assertTrue(dao.insert(new Note(1, "one")));
        assertTrue(dao.insert(new Note(2, "two")));
        Note first = dao.queryForId(1);
        first.text = "uno";
        assertEquals(1, dao.update(first));
        assertEquals(1, dao.query("text", "uno").size());
        // The raw query with ? arguments maps rows to Note. The overload with a mapper gets each
        // row's columns and values; here it keeps values[0], the text, in id order.
        assertEquals("two", dao.query("select * from orm_note where id > ?", new String[] { "1" }).get(0).text);
        assertEquals(List.of("uno", "two"),
                dao.query("select text from orm_note order by id", (columns, values) -> values[0]));
        // Deleting an id that is already gone returns false instead of throwing.
        assertTrue(dao.delete(2));
        assertFalse(dao.delete(2));
        assertEquals(1, dao.queryForAll().size());
    }

    /** A posted command's result, or what it threw, reaches its callback on the main thread. */
    @Test
    public void commandDeliversSuccessAndFailure() throws Exception {
        Heard<String> ok = new Heard<String>();
        CommandHandler.postCommand(returning("fetched"), ok);
        assertEquals("fetched", ok.await());

        Heard<String> failed = new Heard<String>();
        // post on the command itself delivers like the static postCommand, and onFail gets the
        // thrown JSONException itself, message intact.
        returning(null).post(failed);
        assertEquals("bad reply", ((JSONException) failed.await()).getMessage());
    }

    /** The page bases hand commands on: an activity and its fragment post them, a data command runs at once. */
    @Test
    public void pagesForwardCommands() throws Exception {
        // setup() takes the activity through create, start and resume.
        PageActivity activity = Robolectric.buildActivity(PageActivity.class).setup().get();
        PageFragment fragment = new PageFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // Runs the commit now, so the fragment's view exists before it is checked.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(fragment.created);

        Heard<String> fromActivity = new Heard<String>();
        activity.postCommand(returning("activity"), fromActivity);
        assertEquals("activity", fromActivity.await());
        Heard<String> fromFragment = new Heard<String>();
        fragment.postCommand(returning("fragment"), fromFragment);
        assertEquals("fragment", fromFragment.await());

        final List<Object> retrieved = new CopyOnWriteArrayList<Object>();
        // No looper is pumped before the check, so retrieveData must have run synchronously inside
        // postCommand, with the arguments as given.
        activity.postCommand(new RetrieveDataCommand<String>() {
            @Override
            public void retrieveData(String listener, Map<String, Object> param, boolean forceRetrieve) {
                retrieved.add(listener);
                retrieved.add(param);
                retrieved.add(forceRetrieve);
            }
        }, "listener", Collections.<String, Object>singletonMap("k", "v"), true);
        assertEquals(List.of("listener", Map.of("k", "v"), true), retrieved);

        // a page finished during its setup gets no onStop and is not left receiving events
        FinishedPageActivity finished = Robolectric.buildActivity(FinishedPageActivity.class).create().destroy().get();
        // Reads EventBus's private static receiver set by reflection. The activity that finished
        // during creation is absent, and the one fully set up is still present.
        Set<?> receivers = ReflectionHelpers.getStaticField(EventBus.class, "sReceivers");
        assertFalse(receivers.contains(finished));
        assertTrue(receivers.contains(activity));
    }

    /** A connectivity broadcast reaches NetWorkMonitor's listeners as disconnected, then connected with its type. */
    @Test
    public void networkChangesAreRelayed() {
        Application app = RuntimeEnvironment.getApplication();
        List<Boolean> heard = new CopyOnWriteArrayList<Boolean>();
        // The listener records only the connected flag of each change.
        NetWorkMonitor.INetWorkStatusChangeListener listener = heard::add;
        NetWorkMonitor.instance().registerNetWorkStatusChangeInform(listener);
        try {
            ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No active network is reported as disconnected, false.
            shadowOf(manager).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Idling the main looper delivers the broadcast before the next state is set.
            ShadowLooper.idleMainLooper();
            // A connected Wi-Fi network gives true and makes getCurrentType report TYPE_WIFI.
            shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            ShadowLooper.idleMainLooper();
            assertEquals(List.of(false, true), heard);
            assertEquals(ConnectivityManager.TYPE_WIFI, NetWorkMonitor.instance().getCurrentType());
        } finally {
            // NetWorkMonitor is one shared instance, so the listener is removed whatever the
            // outcome.
            NetWorkMonitor.instance().unRegisterNetWorkStatusChangeInform(listener);
        }
    }

    /** ClassMap and AppFactoryJsClassMap call a method only when it carries the annotation; a key without a class is null. */
    @Test
    public void classMapCallsAnnotatedMethods() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClassMap map = ClassMap.getInstance(app);
        JSONObject param = new JSONObject().put("who", "pad");
        // Keys join the class's full name and the method name with a dot; invokeMethod hands the
        // JSON param over and returns the method's result.
        assertEquals("hi pad", map.invokeMethod(Bridge.class.getName() + ".greet", param, JsMethod.class));
        assertNull(map.invokeMethod(Bridge.class.getName() + ".hidden", param, JsMethod.class));
        // A key with no class part finds nothing and gives null rather than throwing.
        assertNull(map.invokeMethod("greet", param, JsMethod.class));
        // This variant takes the target object and the exact parameter types, so echo(Context,
        // String) is found and returns the "{}" it was given.
        assertEquals("{}", AppFactoryJsClassMap.invokeMethod(app, "echo", "{}", new Bridge(), JsMethod.class,
                Context.class, String.class));
        assertNull(AppFactoryJsClassMap.invokeMethod(app, "hidden", "{}", new Bridge(), JsMethod.class,
                Context.class, JSONObject.class));
    }

    /** A file task is stored, found again by its ID, and uploaded when started; a stream task is not stored. */
    @Test
    public void uploadServiceAddsQueriesAndStartsTask() throws Exception {
        LoopbackServer server = new LoopbackServer();
        try {
            File file = File.createTempFile("upload", ".txt");
            Files.write(file.toPath(), "payload".getBytes(StandardCharsets.UTF_8));
            CommonUpFileServiceManager manager = CommonUpFileServiceManager.instance();
            FileDataTask task = new FileDataTask(server.url() + "/upload", file.getPath());
            // The file task is stored and addTask returns "", while the stream task is refused
            // with null.
            assertEquals("", manager.addTask(task));
            assertNull(manager.addTask(new InputStreamDataTask()));

            FileDataTask stored = (FileDataTask) manager.queryTask(task.getTaskId());
            assertEquals(file.getPath(), stored.getFilePath());
            // The upload is awaited by pumping the main looper until the stub has recorded one
            // request.
            assertTrue(manager.startTask(stored));
            assertTrue(MainLooper.runUntil(() -> server.got.size() == 1, 10000));
            assertEquals("POST", server.got.get(0).method);
            assertEquals("/upload", server.got.get(0).uri);
            // Sent as a multipart form whose body holds the file's contents, "payload".
            assertTrue(server.got.get(0).headers.getFirst("Content-Type").startsWith("multipart/form-data"));
            assertTrue(server.got.get(0).body.contains("payload"));
        } finally {
            server.stop();
        }
    }
}
