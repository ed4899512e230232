package com.nd.pad.icr.model.activities.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;

import com.nd.pad.event.EventCenter;
import com.nd.pad.event.EventListener;
import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.ability.network.NetworkAbility;
import com.nd.pad.icr.ability.persistence.PersistenceStore;
import com.nd.pad.icr.ability.persistence.SharedPersistence;
import com.nd.pad.icr.message.Message;
import com.nd.pad.icr.message.MessageDispatcher;
import com.nd.pad.icr.message.MessageFactory;
import com.nd.pad.icr.message.MessageHandler;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.model.SessionManager;
import com.nd.pad.icr.model.activities.StudentLoginActivity;
import com.nd.pad.icr.model.login.LoginInfoRequest;
import com.nd.pad.icr.model.login.LoginRequest;
import com.nd.pad.icr.model.state.ClassState;
import com.nd.pad.icr.model.state.DeviceStateInfo;
import com.nd.pad.icr.model.waitteacher.LessonInfo;
import com.nd.pad.icr.network.NetworkMessageConverter;
import com.nd.pad.icr.network.TeacherNetworkBridge;
import com.nd.pad.icr.utils.HandlerManager;
import com.nd.pad.icr.utils.JsonUtils2;
import com.nd.pad.icr.utils.LoginPrefs;
import com.nd.pad.icr.utils.SharedPrefsProvider;
import com.nd.pad.icr.view.messages.PageNavigator;
import com.nd.pad.store.ObjectStore;
import com.nd.pad.vrclass.R;

import de.greenrobot.event.EventBus;

/**
 * The classroom jobs through ClassActivityManager, wired as InitBackgroundService.initApp wires it: the teacher's
 * frames come in through the link's codec, and what the app sends to its pages is watched where it reaches the
 * UI's message dispatcher.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassActivityManagerTest {

    private ClassActivityManager manager;
    private TeacherNetworkBridge teacher;
    private PersistenceStore store;
    private final List<Message> ui = new ArrayList<>();
    private final String sessionId = UUID.randomUUID().toString();

    @Before
    public void wireAsInitAppDoes() {
        HandlerManager.getInstance().initHandlers();
        ObjectStore.getInstance().put("network", new NetworkAbility());
        ObjectStore.getInstance().put("data_persist_service", new SharedPersistence());
        if (!EventBus.getDefault().isRegistered(MessageDispatcher.getInstance())) {
            MessageDispatcher.getInstance().register();
        }
        final MessageHandler pages = com.nd.pad.icr.view.messages.MessageDispatcher.getInstance();
        MessageDispatcher.getInstance().setUiListener(message -> {
            synchronized (ui) {
                ui.add(message);
            }
            pages.deliver(message);
        });
        manager = ClassActivityManager.getInstance();
        manager.initialize();
        teacher = new TeacherNetworkBridge();
        manager.bindNetworkBridge(teacher);
        store = (PersistenceStore) ObjectStore.getInstance().get("data_persist_service");
        manager.setPersistenceService(store);
        // What a fresh install starts with: no stored login, lesson or user.
        LoginPrefs.clearLoginData();
        SharedPrefsProvider.getPersistSharedPreference().edit().clear().commit();
        SessionManager.getInstance().getSessionContext().reset();
    }

    /** Lets the messages the test queued run, then stops the activities while this test's application is current. */
    @After
    public void clearActivities() throws InterruptedException {
        settle();
        manager.clearAllActivities();
        EventBus.getDefault().unregister(MessageDispatcher.getInstance());
    }

    /** Runs what the app queued on its message and UI threads and on the main looper. */
    private static void settle() throws InterruptedException {
        for (int round = 0; round < 3; round++) {
            for (Handler handler : Arrays.asList(HandlerManager.getInstance().getHandler(),
                    HandlerManager.getInstance().getUIHandler())) {
                CountDownLatch drained = new CountDownLatch(1);
                handler.post(drained::countDown);
                assertTrue(drained.await(5, TimeUnit.SECONDS));
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private static byte[] frame(int activityType, Object properties, byte[]... blocks) {
        NetworkMessage message = new NetworkMessage();
        message.setActivityType(activityType);
        message.setActivityId("teacher-" + activityType);
        message.setProperties(properties instanceof String ? (String) properties : JsonUtils2.toJson(properties));
        if (blocks.length > 0) {
            message.setBlockCount(blocks.length);
            message.setData(blocks);
        }
        return NetworkMessageConverter.toBytes(message);
    }

    /** The properties of each message of a type that reached the UI's dispatcher, in order. */
    private List<String> uiSaw(String type) {
        List<String> seen = new ArrayList<>();
        synchronized (ui) {
            for (Message message : ui) {
                if (type.equals(message.getType())) {
                    seen.add(message.getProperties());
                }
            }
        }
        return seen;
    }

    private static String text(int id) {
        return AppApplication.getAppContext().getString(id);
    }

    /** The value the update service was last told (a lesson runs or not), null if it was not told. */
    private static Boolean updateServiceTold() {
        Boolean told = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.nd.pad.icr.service.update.Class".equals(intent.getAction())) {
                told = intent.getBooleanExtra(intent.getAction(), false);
            }
        }
        return told;
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private void teacherBeginsClass() {
        LessonInfo lesson = new LessonInfo();
        lesson.setClassSessionId(sessionId);
        lesson.setTeacherId("teacher-1");
        assertTrue(teacher.teacherSends(frame(202, lesson)));
    }

    private String lastLoginUuid() {
        return teacher.lastSent(203).parseProperties(LoginInfoRequest.class).getUuid();
    }

    private void teacherAnswersLogin(int resultCode) throws InterruptedException {
        assertTrue(teacher.teacherSends(frame(203, "{\"uuid\":\"" + lastLoginUuid() + "\",\"resultCode\":" + resultCode
                + ",\"userInfo\":{\"userId\":\"u-1\"}}")));
        settle();
    }

    /** The teacher's 211 reply in pCount chunks: {"classSessionId":..., "activities":[...]}. */
    private void teacherAnswersStateSync(String activities, int pCount) throws InterruptedException {
        byte[] info = ("{\"classSessionId\":\"" + sessionId + "\",\"activities\":[" + activities + "]}")
                .getBytes(StandardCharsets.UTF_8);
        int chunk = (info.length + pCount - 1) / pCount;
        for (int idx = 0; idx < pCount; idx++) {
            byte[] part = Arrays.copyOfRange(info, idx * chunk, Math.min(info.length, (idx + 1) * chunk));
            assertTrue(teacher.teacherSends(frame(211, "{\"pCount\":" + pCount + ",\"idx\":" + idx + "}", part)));
        }
        settle();
    }

    /** Class begun, the student logged in and the teacher's state sync (a named class) answered. */
    private void inLesson() throws InterruptedException {
        teacherBeginsClass();
        teacherAnswersLogin(0);
        teacherAnswersStateSync("{\"activityType\":204,\"activityId\":\"named-1\",\"data\":\"{}\"}", 1);
        assertEquals(ClassState.WAITING_FOR_TEACHING, manager.getCurrentState());
    }

    /** J4, 202: the class begin activity keeps the lesson, sets the teacher, tells the update service and hands on
     * to login, which with nothing stored logs in under the device serial. */
    @Test
    public void classBeginFrameKeepsTheLessonAndMovesOnToLogin() {
        teacherBeginsClass();

        assertEquals(ClassState.SIGN_OFF, manager.getCurrentState());
        assertEquals(sessionId, SessionManager.getInstance().getSessionContext().getLessonInfo().getClassSessionId());
        assertEquals(sessionId, store.getString("CurrentSessionId"));
        assertEquals("teacher-1", teacher.teacherId);
        assertEquals(Boolean.TRUE, updateServiceTold());
        assertTrue(manager.getActivitiesByType(ActType.CLASS_BEGIN).isEmpty());
        assertEquals(1, manager.getActivitiesByType(ActType.STUDENT_LOGIN).size());
        LoginInfoRequest login = teacher.lastSent(203).parseProperties(LoginInfoRequest.class);
        assertEquals(sessionId, login.getClassSessionId());
        assertEquals(android.os.Build.SERIAL, login.getUserName());
    }

    /** J4: the teacher repeats its 202 of the running lesson; class begin no longer listens and nothing changes. */
    @Test
    public void repeatedClassBeginOfTheSameLessonChangesNothing() {
        teacherBeginsClass();
        String uuid = lastLoginUuid();

        teacherBeginsClass();

        assertEquals(ClassState.SIGN_OFF, manager.getCurrentState());
        assertEquals(uuid, lastLoginUuid());
        assertTrue(manager.getActivitiesByType(ActType.CLASS_BEGIN).isEmpty());
    }

    /** J4: after a kick-off the student is signed off but holds the lesson; a 202 with a blank id ends it. */
    @Test
    public void classBeginWithABlankIdEndsTheLessonTheStudentHolds() throws InterruptedException {
        inLesson();
        assertTrue(teacher.teacherSends(frame(213, "{}")));
        settle();

        assertTrue(teacher.teacherSends(frame(202, "{\"classSessionId\":\"\",\"teacherId\":\"teacher-1\"}")));
        settle();

        assertEquals(ClassState.DISCONNECT, manager.getCurrentState());
        assertEquals(1, uiSaw("ShowEndLesson").size());
        assertNull(SessionManager.getInstance().getSessionContext().getLessonInfo());
    }

    /** J5, 203: with a stored name and password the app logs in by itself; the teacher's success saves the login
     * and the user (its id as restore reads it) and starts the state and device sync. */
    @Test
    public void storedLoginSucceedsAndStartsStateAndDeviceSync() throws InterruptedException {
        LoginPrefs.setUserName("student-7");
        LoginPrefs.setPassword("secret");
        LoginPrefs.setRememberLoginData(true);
        teacherBeginsClass();
        LoginInfoRequest login = teacher.lastSent(203).parseProperties(LoginInfoRequest.class);
        assertEquals("student-7", login.getUserName());
        assertEquals("secret", login.getUserPwd());

        teacherAnswersLogin(0);

        assertEquals("u-1", SessionManager.getInstance().getSessionContext().getUserInfo().getUserId());
        assertEquals("u-1", store.getString("CurrentUserId"));
        assertEquals("student-7", LoginPrefs.getUserName());
        assertEquals("secret", LoginPrefs.getPassword());
        assertTrue(manager.getActivitiesByType(ActType.STUDENT_LOGIN).isEmpty());
        assertEquals(ClassState.RESTORING, manager.getCurrentState());
        assertNotNull(teacher.lastSent(211));
        assertEquals(1, manager.getActivitiesByType(ActType.DEVICE_STATUS_SYNC).size());
        assertTrue(logged("活动转换异常"));
    }

    /** A local "Login" message creates the login activity and reaches its @Command handler, which sends the name. */
    @Test
    public void loginMessageReachesTheLoginHandler() {
        LessonInfo lesson = new LessonInfo();
        lesson.setClassSessionId(sessionId);
        SessionManager.getInstance().getSessionContext().setLessonInfo(lesson);
        LoginRequest request = new LoginRequest();
        request.setName("student-7");
        request.setPassword("secret");

        manager.dispatchMessage(MessageFactory.create("Login", request));

        LoginInfoRequest login = teacher.lastSent(203).parseProperties(LoginInfoRequest.class);
        assertEquals("student-7", login.getUserName());
        assertEquals("secret", login.getUserPwd());
        assertEquals(1, manager.getActivitiesByType(ActType.STUDENT_LOGIN).size());
    }

    /** J5: a wrong password and an unknown name are shown on the login page and the login is sent again. */
    @Test
    public void wrongPasswordAndUnknownNameAreShownAndTheLoginRetried() throws InterruptedException {
        teacherBeginsClass();
        String first = lastLoginUuid();
        teacherAnswersLogin(2);
        String second = lastLoginUuid();
        teacherAnswersLogin(1);

        assertNotEquals(first, second);
        assertNotEquals(second, lastLoginUuid());
        List<String> shown = uiSaw("StudentLoginCallback");
        assertTrue(shown.get(0).contains(text(R.string.login_error_for_pwd_error)));
        assertTrue(shown.get(1).contains(text(R.string.login_error_for_user_nonentity)));
        assertEquals(ClassState.SIGN_OFF, manager.getCurrentState());
    }

    /** J5: an account logged in elsewhere asks the student to confirm; the confirmation sends a forced login. */
    @Test
    public void accountLoggedInElsewhereAsksToConfirmAndTheConfirmationForcesTheLogin() throws InterruptedException {
        teacherBeginsClass();
        String uuid = lastLoginUuid();
        teacherAnswersLogin(4);

        assertEquals(uuid, lastLoginUuid());
        assertTrue(uiSaw("StudentLoginConfirmCallback").get(0).contains(text(R.string.login_error_for_already_login)));

        LoginRequest confirm = new LoginRequest();
        confirm.setRequestCode(1);
        confirm.setName("student-7");
        confirm.setPassword("secret");
        manager.dispatchMessage(MessageFactory.create("LoginConfirm", confirm));

        LoginInfoRequest forced = teacher.lastSent(203).parseProperties(LoginInfoRequest.class);
        assertNotEquals(uuid, forced.getUuid());
        assertEquals("student-7", forced.getUserName());
        assertTrue(forced.isForceLogin());
    }

    /** J5: no reply in three 6-second windows ends in the time-out message, and the login is sent again. */
    @Test
    public void unansweredLoginTimesOutAndIsSentAgain() throws InterruptedException {
        teacherBeginsClass();
        String uuid = lastLoginUuid();

        for (int window = 0; window < 3; window++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
            settle();
        }

        List<String> shown = uiSaw("StudentLoginCallback");
        assertTrue(shown.get(shown.size() - 1).contains(text(R.string.login_error_for_time_out)));
        assertNotEquals(uuid, lastLoginUuid());
    }

    /** J6, 211: the student asks; the teacher's reply in two chunks restores each listed activity. */
    @Test
    public void stateSyncReplyInChunksRestoresEachListedActivity() throws InterruptedException {
        teacherBeginsClass();
        teacherAnswersLogin(0);
        assertNotNull(teacher.lastSent(211));

        teacherAnswersStateSync("{\"activityType\":206,\"activityId\":\"teach-1\",\"data\":\"{}\"},"
                + "{\"activityType\":204,\"activityId\":\"named-1\",\"data\":\"{}\"},"
                + "{\"activityType\":397,\"activityId\":\"forbid-1\",\"data\":\"{\\\"op\\\":\\\"forbidden\\\"}\"},"
                + "{\"activityType\":391,\"activityId\":\"receive-1\",\"data\":\"{}\"},"
                + "{\"activityType\":399,\"activityId\":\"vr-1\",\"data\":\"{\\\"op\\\":\\\"play\\\","
                + "\\\"packageName\\\":\\\"com.demo.vr\\\",\\\"resType\\\":0}\"}", 2);

        assertEquals(ClassState.PLAY_VR, manager.getCurrentState());
        assertEquals(1, manager.getActivitiesByType(ActType.PLAY_VR).size());
        assertNotNull(shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1536));
        assertEquals(1, manager.getActivitiesByType(ActType.VR_RES_RECEIVE).size());
        assertTrue(manager.getActivitiesByType(ActType.CLASS_STATE_SYNC).isEmpty());
        List<String> status = uiSaw("StateRestoreStatusCallback");
        assertTrue(status.get(status.size() - 1).contains("\"status\":2"));
    }

    /** J6: a reply that lists no activity ends the class. */
    @Test
    public void stateSyncReplyWithoutActivitiesEndsTheClass() throws InterruptedException {
        teacherBeginsClass();
        teacherAnswersLogin(0);

        teacherAnswersStateSync("", 1);

        assertEquals(ClassState.DISCONNECT, manager.getCurrentState());
        assertEquals(1, uiSaw("ShowEndLesson").size());
    }

    /** J6: the state saved during a lesson is read back after a restart of the app, for the same lesson and user. */
    @Test
    public void lessonStateSavedBeforeARestartIsReadBackForTheSameUser() throws Exception {
        inLesson();
        assertTrue(teacher.teacherSends(frame(206, "{}")));
        assertNotNull(store.getString("SessionData_" + sessionId));

        // A new process: the manager starts again, with a fresh session and no local restore run yet.
        manager.initialize();
        SessionManager.getInstance().getSessionContext().reset();
        Field restored = StudentLoginActivity.class.getDeclaredField("sLoginRestored");
        restored.setAccessible(true);
        restored.set(null, false);
        teacherBeginsClass();
        teacherAnswersLogin(0);

        assertTrue(logged("缓存的课堂会话" + sessionId + "没有课堂活动状态数据"));
        assertNull(store.getString("SessionData_" + sessionId));
    }

    /** J7, 212: battery and disk go to the teacher on request and when either crosses its threshold. */
    @Test
    public void deviceStatusIsSentOnRequestAndWhenBatteryOrDiskCrossesItsThreshold() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String sdcard = Environment.getExternalStorageDirectory().getPath();
        ShadowStatFs.registerStats(sdcard, 100_000, 90_000, 90_000);
        manager.dispatchMessage(MessageFactory.create("DeviceStatusSync"));
        assertEquals(0, count(212));
        battery(80);
        DeviceStateInfo sent = teacher.lastSent(212).parseProperties(DeviceStateInfo.class);
        assertEquals(80, sent.getEnergy());
        assertEquals(90_000 * 4096L / (1024 * 1024), sent.getDiskFreeSpace());

        battery(60);
        assertEquals(1, count(212));
        battery(20);
        assertEquals(2, count(212));
        assertEquals(20, teacher.lastSent(212).parseProperties(DeviceStateInfo.class).getEnergy());

        ShadowStatFs.registerStats(sdcard, 100_000, 1_000, 1_000);
        manager.dispatchMessage(MessageFactory.create("CheckDiskFreeSpace"));
        assertEquals(3, count(212));
    }

    /** J7: a failed device status send is tried again, three tries in all. */
    @Test
    public void failedDeviceStatusSendIsTriedThreeTimes() throws InterruptedException {
        manager.dispatchMessage(MessageFactory.create("DeviceStatusSync"));
        teacher.failSends = 5;

        battery(80);

        assertEquals(3, count(212));
    }

    private void battery(int level) throws InterruptedException {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100));
        settle();
    }

    private int count(int activityType) {
        int count = 0;
        for (NetworkMessage message : teacher.sent) {
            count += message.getActivityType() == activityType ? 1 : 0;
        }
        return count;
    }

    /** J8, 204 and 206: the named class restored by the state sync locks the screen; then, while waiting for the
     * teacher, teaching starts, keeps the lesson state and locks it again. The lock goes to the class activities,
     * as ScreenLockController sends it. */
    @Test
    public void namedClassAndTeachingLockTheScreen() throws InterruptedException {
        inLesson();
        assertTrue(logged("type='LockScreen', properties='{\"lock\":0}'"));
        ShadowLog.clear();

        assertTrue(teacher.teacherSends(frame(206, "{}")));

        assertEquals(1, manager.getActivitiesByType(ActType.TEACHING).size());
        assertEquals(ClassState.WAITING_FOR_TEACHING, manager.getCurrentState());
        assertNotNull(store.getString("SessionData_" + sessionId));
        assertTrue(logged("type='LockScreen', properties='{\"lock\":0}'"));
    }

    /** J9, 210: class end shows the end of the lesson, clears the session and stored state, tells the update
     * service and listens for class begin again. */
    @Test
    public void classEndFrameEndsTheLessonAndClassBeginIsHeardAgain() throws InterruptedException {
        inLesson();

        assertTrue(teacher.teacherSends(frame(210, "{\"classSessionId\":\"" + sessionId + "\"}")));
        settle();

        assertEquals(ClassState.DISCONNECT, manager.getCurrentState());
        assertTrue(uiSaw("ShowEndLesson").get(0).contains(text(R.string.exit_app_msg_class_end)));
        assertNull(SessionManager.getInstance().getSessionContext().getLessonInfo());
        assertNull(store.getString("CurrentSessionId"));
        assertNull(store.getString("CurrentUserId"));
        assertEquals(Boolean.FALSE, updateServiceTold());

        LessonInfo next = new LessonInfo();
        next.setClassSessionId(UUID.randomUUID().toString());
        assertTrue(teacher.teacherSends(frame(202, next)));
        assertEquals(next.getClassSessionId(),
                teacher.lastSent(203).parseProperties(LoginInfoRequest.class).getClassSessionId());
    }

    /** J9, 200: class prepare while in a lesson exits with -2 and the exit rule ends the class. */
    @Test
    public void exitRuleStartsClassEndAfterClassPrepare() throws InterruptedException {
        teacherBeginsClass();

        assertTrue(teacher.teacherSends(frame(200, new LessonInfo())));
        settle();

        assertEquals(ClassState.DISCONNECT, manager.getCurrentState());
        assertNull(store.getString("CurrentSessionId"));
        assertTrue(SessionManager.getInstance().isExpiredSession(sessionId));
        assertTrue(manager.getActivitiesByType(ActType.CLASS_END).isEmpty());
        assertEquals(1, uiSaw("ShowEndLesson").size());
    }

    /** J10, 213: kick-off tells the UI, clears the password, signs off and goes back to login with the stored name. */
    @Test
    public void kickOffSignsOffAndLogsInAgain() throws InterruptedException {
        LoginPrefs.setUserName("student-7");
        inLesson();
        String uuid = lastLoginUuid();

        assertTrue(teacher.teacherSends(frame(213, "{}")));
        settle();

        assertTrue(uiSaw("KickOff").get(0).contains(text(R.string.kick_off_hint)));
        assertEquals("", LoginPrefs.getPassword());
        assertEquals(ClassState.SIGN_OFF, manager.getCurrentState());
        assertTrue(manager.getActivitiesByType(ActType.KICK_OFF).isEmpty());
        LoginInfoRequest again = teacher.lastSent(203).parseProperties(LoginInfoRequest.class);
        assertNotEquals(uuid, again.getUuid());
        assertEquals("student-7", again.getUserName());
    }

    /** J10, 215: the student's logout reaches the teacher, closes the lesson's pages and returns to the login page,
     * from which the student logs in again. */
    @Test
    public void logoutReachesTheTeacherAndReturnsToLogin() throws InterruptedException {
        inLesson();

        manager.dispatchMessage(MessageFactory.create("Logout"));
        settle();

        assertNotNull(teacher.lastSent(215));
        assertEquals(1, uiSaw("CloseUI").size());
        assertEquals(ClassState.SIGN_OFF, manager.getCurrentState());
        assertEquals(1, manager.getActivitiesByType(ActType.STUDENT_LOGIN).size());
        boolean resetToLogin = false;
        synchronized (ui) {
            for (Message message : ui) {
                resetToLogin |= message == PageNavigator.getInstance().getResetToLoginMsg();
            }
        }
        assertTrue(resetToLogin);

        LoginRequest request = new LoginRequest();
        request.setName("student-7");
        request.setPassword("secret");
        manager.dispatchMessage(MessageFactory.create("Login", request));
        assertEquals(sessionId, teacher.lastSent(203).parseProperties(LoginInfoRequest.class).getClassSessionId());
    }

    /** J15, 1001: the lesson's module commands and data reach the network ability's receivers, those of another
     * lesson do not, and the module's own command and data reach the teacher. */
    @Test
    public void moduleChannelCarriesTheLessonsCommandsAndDataBothWays() throws Exception {
        teacherBeginsClass();
        List<String> heard = new ArrayList<>();
        listen("quiz", (event, payload) -> heard.add(new String(payload, StandardCharsets.UTF_8)));
        String lesson = "{\"classSessionId\":\"" + sessionId + "\"}";

        assertTrue(teacher.teacherSends(frame(1001, lesson, event("quiz", "q1"))));
        assertTrue(teacher.teacherSends(frame(1001, "{\"classSessionId\":\"other\"}", event("quiz", "q2"))));
        assertTrue(teacher.teacherSendsData(frame(1001, lesson), event("quiz", "q3")));
        assertFalse(teacher.teacherSendsData(frame(1001, "{\"classSessionId\":\"other\"}"), event("quiz", "q4")));
        assertEquals(Arrays.asList("q1", "q3"), heard);

        Message command = MessageFactory.create("ModuleCmd");
        command.setBuffer(new byte[][] {event("answer", "a1")});
        manager.dispatchMessage(command);
        Message data = MessageFactory.create("ModuleData");
        data.setBuffer(new byte[][] {event("answer", "a2")});
        manager.dispatchMessage(data);

        NetworkMessage sentCommand = teacher.sent.get(teacher.sent.size() - 2);
        assertEquals(1001, sentCommand.getActivityType());
        assertTrue(sentCommand.getProperties().contains(sessionId));
        assertTrue(Arrays.equals(event("answer", "a1"), sentCommand.getData()[0]));
        assertTrue(teacher.lastSent(1001).getProperties().contains(sessionId));
        assertTrue(Arrays.equals(event("answer", "a2"), teacher.payloads.get(0)));
    }

    /** A module event as the network ability reads it: [int nameLength][int payloadLength][name][payload]. */
    private static byte[] event(String name, String payload) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(8 + nameBytes.length + payloadBytes.length).putInt(nameBytes.length)
                .putInt(payloadBytes.length).put(nameBytes).put(payloadBytes).array();
    }

    /** A module's receiver, as the program that loads the modules registers it with the event center. */
    @SuppressWarnings("unchecked")
    private static void listen(String event, EventListener listener) throws Exception {
        Field listeners = EventCenter.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((Map<String, Set<EventListener>>) listeners.get(EventCenter.getInstance()))
                .put(event, new java.util.HashSet<>(Arrays.asList(listener)));
    }
}
