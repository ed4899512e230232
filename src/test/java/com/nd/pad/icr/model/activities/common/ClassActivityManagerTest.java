package com.nd.pad.icr.model.activities.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.nd.pad.icr.ability.network.NetworkAbility;
import com.nd.pad.icr.ability.persistence.PersistenceStore;
import com.nd.pad.icr.ability.persistence.SharedPersistence;
import com.nd.pad.icr.message.MessageDispatcher;
import com.nd.pad.icr.message.MessageFactory;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.model.SessionManager;
import com.nd.pad.icr.model.login.LoginInfoRequest;
import com.nd.pad.icr.model.login.LoginRequest;
import com.nd.pad.icr.model.state.ClassState;
import com.nd.pad.icr.model.waitteacher.LessonInfo;
import com.nd.pad.icr.network.NetworkMessageConverter;
import com.nd.pad.icr.network.TeacherNetworkBridge;
import com.nd.pad.icr.utils.HandlerManager;
import com.nd.pad.icr.utils.JsonUtils2;
import com.nd.pad.store.ObjectStore;

import de.greenrobot.event.EventBus;

/** The classroom jobs through ClassActivityManager, wired as InitBackgroundService.initApp wires it. */
@RunWith(RobolectricTestRunner.class)
public class ClassActivityManagerTest {

    private ClassActivityManager manager;
    private TeacherNetworkBridge teacher;
    private PersistenceStore store;
    private final String sessionId = UUID.randomUUID().toString();

    @Before
    public void wireAsInitAppDoes() {
        HandlerManager.getInstance().initHandlers();
        ObjectStore.getInstance().put("network", new NetworkAbility());
        ObjectStore.getInstance().put("data_persist_service", new SharedPersistence());
        if (!EventBus.getDefault().isRegistered(MessageDispatcher.getInstance())) {
            MessageDispatcher.getInstance().register();
        }
        manager = ClassActivityManager.getInstance();
        manager.initialize();
        teacher = new TeacherNetworkBridge();
        manager.bindNetworkBridge(teacher);
        store = (PersistenceStore) ObjectStore.getInstance().get("data_persist_service");
        manager.setPersistenceService(store);
    }

    /** Lets the messages the test queued run, then stops the activities while this test's application is current. */
    @After
    public void clearActivities() throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        HandlerManager.getInstance().getHandler().post(drained::countDown);
        drained.await(5, TimeUnit.SECONDS);
        manager.clearAllActivities();
        EventBus.getDefault().unregister(MessageDispatcher.getInstance());
    }

    private static byte[] frame(int activityType, Object properties) {
        NetworkMessage message = new NetworkMessage();
        message.setActivityType(activityType);
        message.setActivityId("teacher-" + activityType);
        message.setProperties(properties instanceof String ? (String) properties : JsonUtils2.toJson(properties));
        return NetworkMessageConverter.toBytes(message);
    }

    private void teacherBeginsClass() {
        LessonInfo lesson = new LessonInfo();
        lesson.setClassSessionId(sessionId);
        lesson.setTeacherId("teacher-1");
        assertTrue(teacher.teacherSends(frame(202, lesson)));
    }

    /** 202: the class begin activity is created, keeps the lesson and hands on to login, which asks the teacher. */
    @Test
    public void classBeginFrameKeepsTheLessonAndMovesOnToLogin() {
        teacherBeginsClass();

        assertEquals(ClassState.SIGN_OFF, manager.getCurrentState());
        assertEquals(sessionId, SessionManager.getInstance().getSessionContext().getLessonInfo().getClassSessionId());
        assertEquals(sessionId, store.getString("CurrentSessionId"));
        assertEquals("teacher-1", teacher.teacherId);
        assertTrue(manager.getActivitiesByType(ActType.CLASS_BEGIN).isEmpty());
        assertEquals(1, manager.getActivitiesByType(ActType.STUDENT_LOGIN).size());
        LoginInfoRequest login = teacher.lastSent(203).parseProperties(LoginInfoRequest.class);
        assertEquals(sessionId, login.getClassSessionId());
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

    /** 200 while in a lesson: class prepare exits with -2 and the exit rule creates and starts class end. */
    @Test
    public void exitRuleStartsClassEndAfterClassPrepare() {
        teacherBeginsClass();

        assertTrue(teacher.teacherSends(frame(200, new LessonInfo())));

        assertEquals(ClassState.DISCONNECT, manager.getCurrentState());
        assertNull(store.getString("CurrentSessionId"));
        assertTrue(SessionManager.getInstance().isExpiredSession(sessionId));
        assertTrue(manager.getActivitiesByType(ActType.CLASS_END).isEmpty());
    }

    /** A successful login exits with 1 towards a type that has no class: the rule ends in TransExceptionActivity. */
    @Test
    public void exitRuleWhoseTargetCannotStartEndsInTransException() {
        teacherBeginsClass();
        String uuid = teacher.lastSent(203).parseProperties(LoginInfoRequest.class).getUuid();

        assertTrue(teacher.teacherSends(frame(203, "{\"uuid\":\"" + uuid + "\",\"resultCode\":0,"
                + "\"userInfo\":{\"userId\":\"u-1\"}}")));

        assertTrue(manager.getActivitiesByType(ActType.STUDENT_LOGIN).isEmpty());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= item.msg.contains("活动转换异常") && item.msg.contains("code=401");
        }
        assertTrue(logged);
    }
}
