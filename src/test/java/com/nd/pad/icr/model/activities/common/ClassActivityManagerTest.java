package com.nd.pad.icr.model.activities.common;

import static org.junit.Assert.assertEquals;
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

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import android.content.Intent;
import android.os.Environment;

import com.nd.pad.event.EventCenter;
import com.nd.pad.event.EventListener;
import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.DeviceHost;
import com.nd.pad.icr.message.Message;
import com.nd.pad.icr.message.MessageDispatcher;
import com.nd.pad.icr.message.MessageFactory;
import com.nd.pad.icr.message.MessageHandler;
import com.nd.pad.icr.model.SessionManager;
import com.nd.pad.icr.model.activities.Classroom;
import com.nd.pad.icr.model.activities.StudentLoginActivity;
import com.nd.pad.icr.model.login.LoginInfoRequest;
import com.nd.pad.icr.model.login.LoginRequest;
import com.nd.pad.icr.model.state.ClassState;
import com.nd.pad.icr.model.state.DeviceStateInfo;
import com.nd.pad.icr.model.waitteacher.LessonInfo;
import com.nd.pad.icr.network.AdHocNetworkManager;
import com.nd.pad.icr.utils.LoginPrefs;
import com.nd.pad.icr.utils.SharedPrefsProvider;
import com.nd.pad.icr.view.messages.PageNavigator;
import com.nd.pad.vrclass.R;

import stubs.teacher.TeacherStandIn;

/**
 * The classroom jobs through ClassActivityManager as initApp sets it up, the teacher's frames over the app's own
 * link; what the app sends to its pages is watched where it reaches the UI's message dispatcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.class)
public class ClassActivityManagerTest {

    @Rule
    public Classroom classroom = new Classroom();
    private ClassActivityManager manager;
    private final List<Message> ui = new ArrayList<>();
    private final String sessionId = UUID.randomUUID().toString();

    @Before
    public void freshInstall() {
        manager = classroom.manager;
        final MessageHandler pages = com.nd.pad.icr.view.messages.MessageDispatcher.getInstance();
        MessageDispatcher.getInstance().setUiListener(message -> {
            synchronized (ui) {
                ui.add(message);
            }
            pages.deliver(message);
        });
        // What a fresh install starts with: no stored login, lesson or user.
        LoginPrefs.clearLoginData();
        SharedPrefsProvider.getPersistSharedPreference().edit().clear().commit();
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

    private void teacherBeginsClass() throws Exception {
        classroom.send(202, "{\"classSessionId\":\"" + sessionId + "\",\"teacherId\":\"teacher-1\"}");
    }

    /** The teacher's 211 reply in pCount chunks: {"classSessionId":..., "activities":[...]}. */
    private void teacherAnswersStateSync(String activities, int pCount) throws Exception {
        byte[] info = ("{\"classSessionId\":\"" + sessionId + "\",\"activities\":[" + activities + "]}")
                .getBytes(StandardCharsets.UTF_8);
        int chunk = (info.length + pCount - 1) / pCount;
        for (int idx = 0; idx < pCount; idx++) {
            byte[] part = Arrays.copyOfRange(info, idx * chunk, Math.min(info.length, (idx + 1) * chunk));
            classroom.send(211, "{\"pCount\":" + pCount + ",\"idx\":" + idx + "}", part);
        }
    }

    /** Class begun, the student logged in and the teacher's state sync (a named class) answered. */
    private void inLesson() throws Exception {
        teacherBeginsClass();
        classroom.answerLogin(0);
        classroom.sent(211);
        teacherAnswersStateSync("{\"activityType\":204,\"activityId\":\"named-1\",\"data\":\"{}\"}", 1);
        assertEquals(ClassState.WAITING_FOR_TEACHING, manager.getCurrentState());
    }

    /** 202: the class begin activity keeps the lesson, tells the update service and hands on to login, which with
     * nothing stored logs in under the device serial. */
    @Test
    public void classBeginFrameKeepsTheLessonAndMovesOnToLogin() throws Exception {
        teacherBeginsClass();

        assertEquals(ClassState.SIGN_OFF, manager.getCurrentState());
        assertEquals(sessionId, SessionManager.getInstance().getSessionContext().getLessonInfo().getClassSessionId());
        assertEquals(sessionId, classroom.store.getString("CurrentSessionId"));
        assertEquals(Boolean.TRUE, updateServiceTold());
        assertTrue(manager.getActivitiesByType(ActType.CLASS_BEGIN).isEmpty());
        assertEquals(1, manager.getActivitiesByType(ActType.STUDENT_LOGIN).size());
        LoginInfoRequest login = classroom.login();
        assertEquals(sessionId, login.getClassSessionId());
        assertEquals(android.os.Build.SERIAL, login.getUserName());
    }

    /** The teacher repeats its 202 of the running lesson; class begin no longer listens and nothing changes. */
    @Test
    public void repeatedClassBeginOfTheSameLessonChangesNothing() throws Exception {
        teacherBeginsClass();
        classroom.login();

        teacherBeginsClass();

        assertEquals(ClassState.SIGN_OFF, manager.getCurrentState());
        assertNull(Classroom.teacher.awaitFrame(203, 500));
        assertTrue(manager.getActivitiesByType(ActType.CLASS_BEGIN).isEmpty());
    }

    /** After a kick-off the student is signed off but holds the lesson; a 202 with a blank id ends it. */
    @Test
    public void classBeginWithABlankIdEndsTheLessonTheStudentHolds() throws Exception {
        inLesson();
        classroom.send(213, "{}");

        classroom.send(202, "{\"classSessionId\":\"\",\"teacherId\":\"teacher-1\"}");

        assertEquals(ClassState.DISCONNECT, manager.getCurrentState());
        assertEquals(1, uiSaw("ShowEndLesson").size());
        assertNull(SessionManager.getInstance().getSessionContext().getLessonInfo());
    }

    /** 203: with a stored name and password the app logs in by itself; the teacher's success saves the login and
     * the user (its id as restore reads it) and starts the state and device sync. */
    @Test
    public void storedLoginSucceedsAndStartsStateAndDeviceSync() throws Exception {
        LoginPrefs.setUserName("student-7");
        LoginPrefs.setPassword("secret");
        LoginPrefs.setRememberLoginData(true);
        teacherBeginsClass();
        LoginInfoRequest login = classroom.login();
        assertEquals("student-7", login.getUserName());
        assertEquals("secret", login.getUserPwd());

        classroom.send(203, "{\"uuid\":\"" + login.getUuid() + "\",\"resultCode\":0,\"userInfo\":{\"userId\":\"u-1\"}}");

        assertEquals("u-1", SessionManager.getInstance().getSessionContext().getUserInfo().getUserId());
        assertEquals("u-1", classroom.store.getString("CurrentUserId"));
        assertEquals("student-7", LoginPrefs.getUserName());
        assertEquals("secret", LoginPrefs.getPassword());
        assertTrue(manager.getActivitiesByType(ActType.STUDENT_LOGIN).isEmpty());
        assertEquals(ClassState.RESTORING, manager.getCurrentState());
        classroom.sent(211);
        assertEquals(1, manager.getActivitiesByType(ActType.DEVICE_STATUS_SYNC).size());
        assertTrue(Classroom.logged("活动转换异常"));
    }

    /** A local "Login" message creates the login activity and reaches its @Command handler, which sends the name. */
    @Test
    public void loginMessageReachesTheLoginHandler() throws Exception {
        LessonInfo lesson = new LessonInfo();
        lesson.setClassSessionId(sessionId);
        SessionManager.getInstance().getSessionContext().setLessonInfo(lesson);

        manager.dispatchMessage(MessageFactory.create("Login", loginRequest(0)));

        LoginInfoRequest login = classroom.login();
        assertEquals("student-7", login.getUserName());
        assertEquals("secret", login.getUserPwd());
        assertEquals(1, manager.getActivitiesByType(ActType.STUDENT_LOGIN).size());
    }

    private static LoginRequest loginRequest(int requestCode) {
        LoginRequest request = new LoginRequest();
        request.setRequestCode(requestCode);
        request.setName("student-7");
        request.setPassword("secret");
        return request;
    }

    /** A wrong password and an unknown name are shown on the login page and the login is sent again, not at once
     * but after the time-out interval. */
    @Test
    public void wrongPasswordAndUnknownNameAreShownAndTheLoginRetried() throws Exception {
        teacherBeginsClass();
        classroom.answerLogin(2);
        assertNull(Classroom.teacher.awaitFrame(203, 300));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        Classroom.settle();
        classroom.answerLogin(1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        Classroom.settle();

        assertNotNull(classroom.login());
        List<String> shown = uiSaw("StudentLoginCallback");
        assertTrue(shown.get(0).contains(text(R.string.login_error_for_pwd_error)));
        assertTrue(shown.get(1).contains(text(R.string.login_error_for_user_nonentity)));
        assertEquals(ClassState.SIGN_OFF, manager.getCurrentState());
    }

    /** An account logged in elsewhere asks the student to confirm; the confirmation sends a forced login. */
    @Test
    public void accountLoggedInElsewhereAsksToConfirmAndTheConfirmationForcesTheLogin() throws Exception {
        teacherBeginsClass();
        classroom.answerLogin(4);

        assertTrue(uiSaw("StudentLoginConfirmCallback").get(0).contains(text(R.string.login_error_for_already_login)));
        assertNull(Classroom.teacher.awaitFrame(203, 300));

        manager.dispatchMessage(MessageFactory.create("LoginConfirm", loginRequest(1)));

        LoginInfoRequest forced = classroom.login();
        assertEquals("student-7", forced.getUserName());
        assertTrue(forced.isForceLogin());
    }

    /** No reply in three 6-second windows ends in the time-out message, and the login is sent again. */
    @Test
    public void unansweredLoginTimesOutAndIsSentAgain() throws Exception {
        teacherBeginsClass();
        String uuid = classroom.login().getUuid();

        for (int window = 0; window < 3; window++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
            Classroom.settle();
        }

        List<String> shown = uiSaw("StudentLoginCallback");
        assertTrue(shown.get(shown.size() - 1).contains(text(R.string.login_error_for_time_out)));
        assertNotEquals(uuid, classroom.login().getUuid());
    }

    /** 211: the student asks; the teacher's reply in two chunks restores each listed activity. */
    @Test
    public void stateSyncReplyInChunksRestoresEachListedActivity() throws Exception {
        teacherBeginsClass();
        classroom.answerLogin(0);
        classroom.sent(211);

        teacherAnswersStateSync("{\"activityType\":206,\"activityId\":\"teach-1\",\"data\":\"{}\"},"
                + "{\"activityType\":204,\"activityId\":\"named-1\",\"data\":\"{}\"},"
                + "{\"activityType\":397,\"activityId\":\"forbid-1\",\"data\":\"{\\\"op\\\":\\\"forbidden\\\"}\"},"
                + "{\"activityType\":391,\"activityId\":\"receive-1\",\"data\":\"{}\"},"
                + "{\"activityType\":399,\"activityId\":\"vr-1\",\"data\":\"{\\\"op\\\":\\\"play\\\","
                + "\\\"packageName\\\":\\\"com.demo.vr\\\",\\\"resType\\\":0}\"}", 2);

        assertEquals(ClassState.PLAY_VR, manager.getCurrentState());
        assertEquals(1, manager.getActivitiesByType(ActType.PLAY_VR).size());
        assertNotNull(Classroom.notification(1536));
        assertEquals(1, manager.getActivitiesByType(ActType.VR_RES_RECEIVE).size());
        assertTrue(manager.getActivitiesByType(ActType.CLASS_STATE_SYNC).isEmpty());
        List<String> status = uiSaw("StateRestoreStatusCallback");
        assertTrue(status.get(status.size() - 1).contains("\"status\":2"));
    }

    /** A reply that lists no activity ends the class. */
    @Test
    public void stateSyncReplyWithoutActivitiesEndsTheClass() throws Exception {
        teacherBeginsClass();
        classroom.answerLogin(0);

        teacherAnswersStateSync("", 1);

        assertEquals(ClassState.DISCONNECT, manager.getCurrentState());
        assertEquals(1, uiSaw("ShowEndLesson").size());
    }

    /** The state saved during a lesson is read back after a restart of the app, for the same lesson and user. */
    @Test
    public void lessonStateSavedBeforeARestartIsReadBackForTheSameUser() throws Exception {
        inLesson();
        classroom.send(206, "{}");
        assertNotNull(classroom.store.getString("SessionData_" + sessionId));

        // A new process: the manager starts again, with a fresh session and no local restore run yet.
        manager.initialize();
        SessionManager.getInstance().getSessionContext().reset();
        Field restored = StudentLoginActivity.class.getDeclaredField("sLoginRestored");
        restored.setAccessible(true);
        restored.set(null, false);
        teacherBeginsClass();
        classroom.answerLogin(0);

        assertTrue(Classroom.logged("缓存的课堂会话" + sessionId + "没有课堂活动状态数据"));
        assertNull(classroom.store.getString("SessionData_" + sessionId));
    }

    /** 212: battery and disk go to the teacher on request and when either crosses its threshold; a send left
     * unanswered is tried three times in all. */
    @Test
    public void deviceStatusIsSentOnRequestAndWhenBatteryOrDiskCrossesItsThreshold() throws Exception {
        String sdcard = Environment.getExternalStorageDirectory().getPath();
        ShadowStatFs.registerStats(sdcard, 100_000, 90_000, 90_000);
        manager.dispatchMessage(MessageFactory.create("DeviceStatusSync"));
        battery(80);
        DeviceStateInfo sent = deviceStatus();
        assertEquals(80, sent.getEnergy());
        assertEquals(90_000 * 4096L / (1024 * 1024), sent.getDiskFreeSpace());

        battery(60);
        battery(20);
        assertEquals(20, deviceStatus().getEnergy());

        ShadowStatFs.registerStats(sdcard, 100_000, 1_000, 1_000);
        manager.dispatchMessage(MessageFactory.create("CheckDiskFreeSpace"));
        assertEquals(1_000 * 4096L / (1024 * 1024), deviceStatus().getDiskFreeSpace());

        Classroom.teacher.setAcknowledging(false);
        battery(80);
        for (int tries = 0; tries < 3; tries++) {
            assertNotNull(Classroom.teacher.awaitFrame(212, 15_000));
        }
        assertNull(Classroom.teacher.awaitFrame(212, 11_000));
    }

    private void battery(int level) throws InterruptedException {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100));
        Classroom.settle();
    }

    private DeviceStateInfo deviceStatus() throws InterruptedException {
        return classroom.sent(212).message.parseProperties(DeviceStateInfo.class);
    }

    /** 204 and 206: the named class restored by the state sync locks the screen; then, while waiting for the
     * teacher, teaching starts, keeps the lesson state and locks it again. The lock goes to the class activities,
     * as ScreenLockController sends it. */
    @Test
    public void namedClassAndTeachingLockTheScreen() throws Exception {
        inLesson();
        assertTrue(Classroom.logged("type='LockScreen', properties='{\"lock\":0}'"));
        ShadowLog.clear();

        classroom.send(206, "{}");

        assertEquals(1, manager.getActivitiesByType(ActType.TEACHING).size());
        assertEquals(ClassState.WAITING_FOR_TEACHING, manager.getCurrentState());
        assertNotNull(classroom.store.getString("SessionData_" + sessionId));
        assertTrue(Classroom.logged("type='LockScreen', properties='{\"lock\":0}'"));
    }

    /** 210: class end shows the end of the lesson, clears the session and stored state, tells the update service
     * and listens for class begin again. */
    @Test
    public void classEndFrameEndsTheLessonAndClassBeginIsHeardAgain() throws Exception {
        inLesson();

        classroom.send(210, "{\"classSessionId\":\"" + sessionId + "\"}");

        assertEquals(ClassState.DISCONNECT, manager.getCurrentState());
        assertTrue(uiSaw("ShowEndLesson").get(0).contains(text(R.string.exit_app_msg_class_end)));
        assertNull(SessionManager.getInstance().getSessionContext().getLessonInfo());
        assertNull(classroom.store.getString("CurrentSessionId"));
        assertNull(classroom.store.getString("CurrentUserId"));
        assertEquals(Boolean.FALSE, updateServiceTold());

        String next = UUID.randomUUID().toString();
        classroom.send(202, "{\"classSessionId\":\"" + next + "\"}");
        assertEquals(next, classroom.login().getClassSessionId());
    }

    /** 200: class prepare while in a lesson exits with -2 and the exit rule ends the class. */
    @Test
    public void exitRuleStartsClassEndAfterClassPrepare() throws Exception {
        teacherBeginsClass();

        classroom.send(200, "{}");

        assertEquals(ClassState.DISCONNECT, manager.getCurrentState());
        assertNull(classroom.store.getString("CurrentSessionId"));
        assertTrue(SessionManager.getInstance().isExpiredSession(sessionId));
        assertTrue(manager.getActivitiesByType(ActType.CLASS_END).isEmpty());
        assertEquals(1, uiSaw("ShowEndLesson").size());
    }

    /** 213: kick-off tells the UI, clears the password, signs off and goes back to login with the stored name. */
    @Test
    public void kickOffSignsOffAndLogsInAgain() throws Exception {
        LoginPrefs.setUserName("student-7");
        inLesson();

        classroom.send(213, "{}");

        assertTrue(uiSaw("KickOff").get(0).contains(text(R.string.kick_off_hint)));
        assertEquals("", LoginPrefs.getPassword());
        assertEquals(ClassState.SIGN_OFF, manager.getCurrentState());
        assertTrue(manager.getActivitiesByType(ActType.KICK_OFF).isEmpty());
        assertEquals("student-7", classroom.login().getUserName());
    }

    /** 215: the student's logout reaches the teacher, closes the lesson's pages and returns to the login page, from
     * which the student logs in again. */
    @Test
    public void logoutReachesTheTeacherAndReturnsToLogin() throws Exception {
        inLesson();

        manager.dispatchMessage(MessageFactory.create("Logout"));
        classroom.sent(215);

        assertEquals(1, uiSaw("CloseUI").size());
        assertEquals(ClassState.SIGN_OFF, manager.getCurrentState());
        assertEquals(1, manager.getActivitiesByType(ActType.STUDENT_LOGIN).size());
        synchronized (ui) {
            assertTrue(ui.contains(PageNavigator.getInstance().getResetToLoginMsg()));
        }

        manager.dispatchMessage(MessageFactory.create("Login", loginRequest(0)));
        assertEquals(sessionId, classroom.login().getClassSessionId());
    }

    /** 1001: the lesson's module commands and data reach the network ability's receivers, those of another lesson
     * do not, and the module's own command and data reach the teacher. */
    @Test
    public void moduleChannelCarriesTheLessonsCommandsAndDataBothWays() throws Exception {
        teacherBeginsClass();
        List<String> heard = new ArrayList<>();
        listen("quiz", (event, payload) -> heard.add(new String(payload, StandardCharsets.UTF_8)));
        String lesson = "{\"classSessionId\":\"" + sessionId + "\"}";

        classroom.send(1001, lesson, event("quiz", "q1"));
        classroom.send(1001, "{\"classSessionId\":\"other\"}", event("quiz", "q2"));
        assertEquals("ack", Classroom.teacher.sendData(TeacherStandIn.message(1001, "module-1", lesson), event("quiz", "q3")));
        Classroom.settle();
        assertEquals(Arrays.asList("q1", "q3"), heard);

        Message command = MessageFactory.create("ModuleCmd");
        command.setBuffer(new byte[][] {event("answer", "a1")});
        manager.dispatchMessage(command);
        TeacherStandIn.Received sent = classroom.sent(1001);
        assertTrue(sent.message.getProperties().contains(sessionId));
        assertTrue(Arrays.equals(event("answer", "a1"), sent.payload));
        Message data = MessageFactory.create("ModuleData");
        data.setBuffer(new byte[][] {event("answer", "a2")});
        manager.dispatchMessage(data);
        sent = classroom.sent(1001);
        assertTrue(sent.message.getProperties().contains(sessionId));
        assertTrue(Arrays.equals(event("answer", "a2"), sent.payload));
    }

    /** Each drop of the link is told once to the lesson's modules, also when the class is already disconnected. */
    @Test
    public void droppedLinkIsToldOnceToTheModules() throws Exception {
        teacherBeginsClass();
        classroom.send(1001, "{\"classSessionId\":\"" + sessionId + "\"}", event("quiz", "q1"));
        List<String> heard = new ArrayList<>();
        listen("DISCONNECTED", (event, payload) -> heard.add(event));

        AdHocNetworkManager.getInstance().getConnectionChangedListener().onError("dropped");
        Classroom.settle();
        assertEquals(1, heard.size());
        AdHocNetworkManager.getInstance().getConnectionChangedListener().onError("dropped");
        Classroom.settle();
        assertEquals(2, heard.size());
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
                .put(event, Set.of(listener));
    }
}
