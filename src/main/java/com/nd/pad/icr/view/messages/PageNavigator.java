/*
 * Decides, for each UI message, whether the app must switch to another screen, and performs that
 * switch. scanUIClasses reads the UIEventRelation annotation on each listed screen class. From it,
 * it maps message types to screen classes and collects half-automatic types; navigate finds no
 * target until this has run. navigate compares the mapped class with the current activity, held
 * weakly, and starts the target activity with the message properties. It starts it from the
 * current activity or, if there is none, as a new task from the application context. The
 * page-change and page-close flags tell MessageDispatcher to buffer messages, and latestUIClass
 * records the last screen started.
 */
package com.nd.pad.icr.view.messages;

import android.app.Activity;
import android.content.Intent;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.message.Message;
import com.nd.pad.icr.message.MessageFactory;
import com.nd.pad.icr.model.classend.ClassEndResetState;
import com.nd.pad.icr.utils.log.LogTag;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.view.splash.StartupUI;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 页面导航器
 */
public class PageNavigator {
    /**
     * Tag pair attached to every log line written during annotation scanning.
     */
    private static LogTag[] logTagsInit = new LogTag[]{LogTag.USM, LogTag.USM_INIT};
    private static LogTag[] logTagsCur = new LogTag[]{LogTag.USM, LogTag.USM_CUR};
    private static LogTag[] logTagsNav = new LogTag[]{LogTag.USM, LogTag.USM_NAV};

    private static PageNavigator instance = new PageNavigator();
    /**
     * Compared by reference in navigate, so only this exact instance is exempt from navigation.
     */
    private static final Message resetToLoginMsg = new Message();

    /**
     * Weak, so a finished activity can be collected; getCurrentActivity yields null once the
     * referent is cleared or if the reference was never set.
     */
    private WeakReference<Activity> currentActivityRef;
    // 事件类型 ——> Activity类型
    private HashMap<String, Class<? extends Activity>> uiClassByType;
    /**
     * Types that open their screen only when some activity is already showing. With no current
     * activity, navigate returns false and the message goes to processors instead.
     */
    private HashSet<String> halfAutoTypes;
    /**
     * Set in navigate before starting an activity; MessageDispatcher buffers messages while it is
     * true.
     */
    private boolean waitingForPageChange;
    private boolean waitingForPageClose;
    private Activity closingActivity;
    /**
     * Last target screen started by navigate; cleared on end of lesson, or on CloseUI when reset
     * is requested.
     */
    private Class<? extends Activity> latestUIClass = null;

    private PageNavigator() {
        uiClassByType = new HashMap<String, Class<? extends Activity>>();
        halfAutoTypes = new HashSet<String>();
    }

    /**
     * 获取全局唯一实例
     *
     * @return 全局唯一实例
     */
    public static PageNavigator getInstance() {
        return instance;
    }


    /**
     * 扫描UI类
     */
    public void scanUIClasses() {
        // Maps each fullAutoEvents type to its class unless an earlier class already claimed it;
        // the first claim wins. A later duplicate is only logged and is removed from this class's
        // half-automatic set. Classes without the annotation are only logged.
        Class[] uiClasses = getUIClasses();
        for (Class clazz : uiClasses) {
            Annotation annotation = clazz.getAnnotation(UIEventRelation.class);
            if (annotation != null && annotation.annotationType() == UIEventRelation.class) {
                UIEventRelation ueAnno = (UIEventRelation) annotation;
                String[] fullAutoEvts = ueAnno.fullAutoEvents();
                String[] halfAutoEvts = ueAnno.halfAutoEvents();

                IcrLog.logTaggedDebugFile(logTagsInit,
                        "扫描到界面类 " + clazz.getName() + ", 全自动事件 = " + Arrays.toString(fullAutoEvts) + ", 半自动事件 = " + Arrays.toString(halfAutoEvts));

                // Built before the loop so duplicate full types can be removed from it.
                HashSet<String> halfAutoSet = buildHalfAutoSet(fullAutoEvts, halfAutoEvts);

                // Example: full {"A","B"}, half {"B","C"}. "C" is logged and dropped, "A" and "B"
                // map to this class, and "B" becomes half-automatic. If "B" were already taken,
                // the half set would end up empty and nothing would be added.
                if (fullAutoEvts != null && fullAutoEvts.length > 0) { // 跳过无事件的UI
                    // 每个请求对应唯一的界面
                    for (String evt : fullAutoEvts) {
                        Class<? extends Activity> prev = uiClassByType.get(evt);
                        if (prev != null) {
                            IcrLog.logTaggedError(logTagsInit, "事件 " + evt + " 已注册给界面 " + prev + ", 不允许在 " + clazz + " 中重复注册", null);
                            if (halfAutoSet != null) {
                                halfAutoSet.remove(evt);
                            }
                        } else {
                            uiClassByType.put(evt, clazz);
                            IcrLog.logTaggedDebugFile(logTagsInit, "绑定全自动事件 " + evt + " 到界面 " + clazz);
                        }
                    }

                    if (halfAutoSet != null && !halfAutoSet.isEmpty()) {
                        // 将半自动事件集注册到半自动事件集中去
                        halfAutoTypes.addAll(halfAutoSet);

                        IcrLog.logTaggedDebugFile(logTagsInit, "注册半自动事件集 " + halfAutoSet);
                    }
                }
            } else {
                IcrLog.logTaggedError(logTagsInit, "界面类" + clazz.getName() + "缺失@UIMsgRelation标签, 无法处理。", null);
            }
        }
    }

    /**
     * 构建半自动页面集合
     *
     * @param fullAutoEvts 全自动事件集合
     * @param halfAutoEvts 半自动事件集合
     * @return 半自动事件集合
     */
    private HashSet<String> buildHalfAutoSet(String[] fullAutoEvts, String[] halfAutoEvts) {
        // Returns the half-automatic types that also appear in the full list. Returns null when
        // none qualify or when either list is empty; an empty half list is the only case that
        // returns null without logging.
        HashSet<String> subset = null;
        if (halfAutoEvts != null && halfAutoEvts.length != 0) {
            if (fullAutoEvts != null && fullAutoEvts.length != 0) {
                // 全自动事件
                HashSet<String> fullAutoEvtSet = new HashSet<String>();
                // Duplicate full types are only reported here; the set still keeps one copy.
                for (String fullAutoEvt : fullAutoEvts) {
                    if (!fullAutoEvtSet.contains(fullAutoEvt)) {
                        fullAutoEvtSet.add(fullAutoEvt);
                    } else {
                        IcrLog.logTaggedError(logTagsInit, "全自动事件 " + fullAutoEvt + " 在自动事件列表中重复", null);
                    }
                }

                // 半自动事件
                HashSet<String> halfAutoEvtSet = new HashSet<String>();
                for (String halfAutoEvt : halfAutoEvts) {
                    if (fullAutoEvtSet.contains(halfAutoEvt)) {
                        halfAutoEvtSet.add(halfAutoEvt);
                    } else {
                        IcrLog.logTaggedError(logTagsInit, "半自动事件 " + halfAutoEvt + " 不存在于全自动事件列表中", null);
                    }
                }

                if (!halfAutoEvtSet.isEmpty()) {
                    subset = halfAutoEvtSet;
                }
            } else {
                // 半自动事件不是全自动事件的子集
                IcrLog.logTaggedError(logTagsInit, "半自动事件集 " + Arrays.toString(halfAutoEvts) + " 不是全自动事件集 "
                        + Arrays.toString(fullAutoEvts) + " 的子集", null);
            }
        }
        return subset;
    }


    /**
     * 获取所有UI类
     *
     * @return 所有UI类组成的数组
     */
    private Class[] getUIClasses() {
        // The array holds one class, StartupUI, so only its annotation contributes mappings.
        return new Class[]{
                StartupUI.class
        };
    }

    private synchronized Activity getCurrentActivity() {
        Activity activity = null;
        if (currentActivityRef != null) {
            activity = currentActivityRef.get();
        }
        return activity;
    }

    /**
     * 引导消息并返回 是否进行界面跳转
     */
    synchronized boolean navigate(Message msg) {
        // Returns true only when a switch was started, so the caller must not pass the message to
        // processors. waitingForPageChange is set before the launch.
        boolean ret = false;

        if (msg == resetToLoginMsg) { // 重置到登录界面的消息不做跳转
            IcrLog.logTaggedDebugFile(logTagsNav, "重置最新界面为登录界面");
        } else {
            ret = needsNavigation(msg);
            if (ret) {
                Class targetUIClass = uiClassByType.get(msg.getType());
                Activity currentActivity = getCurrentActivity();
                Intent intent;
                // Starts the target from the current activity, then finishes the current one so it
                // is replaced rather than kept underneath.
                if (currentActivity != null) {
                    waitingForPageChange = true;
                    intent = new Intent(currentActivity, targetUIClass);
                    // The receiving screen gets the message properties under the "navigate_data"
                    // extra.
                    intent.putExtra("navigate_data", msg.getProperties());

                    currentActivity.startActivity(intent);

                    currentActivity.finish();

                    IcrLog.logTaggedDebugFile(logTagsNav, "从当前界面 " + currentActivity + " 跳转到 " + targetUIClass);
                    latestUIClass = targetUIClass;
                } else {
                    // With no activity, the application context is used, which Android requires to
                    // carry FLAG_ACTIVITY_NEW_TASK. Half-automatic types skip the launch and
                    // return false.
                    if (!halfAutoTypes.contains(msg.getType())) {
                        waitingForPageChange = true;
                        IcrLog.logTaggedDebugFile(logTagsNav, "当前无界面, 创建新任务, 跳转到 " + targetUIClass);

                        intent = new Intent(AppApplication.getAppContext(), targetUIClass);
                        intent.putExtra("navigate_data", msg.getProperties());

                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        AppApplication.getAppContext().startActivity(intent);

                        latestUIClass = targetUIClass;
                    } else {
                        ret = false;
                        IcrLog.logTaggedDebugFile(logTagsNav, "当前无界面, 且为半自动消息, 不需要跳转到 " + targetUIClass);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * 判断当前消息是否需要跳转到目标界面
     *
     * @param msg 消息
     * @return {@code true}：需要跳转
     */
    private synchronized boolean needsNavigation(Message msg) {
        // True when the type has a mapped screen and either no activity is current or the current
        // activity's exact class differs; a subclass counts as different because equals is used.
        // Example: a type mapped to StartupUI while StartupUI is showing gives false, so the
        // message goes to processors.
        boolean ret = false;
        // type : Class for Activity
        Class targetUIClass = uiClassByType.get(msg.getType());
        if (targetUIClass != null) {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity != null) {
                if (!currentActivity.getClass().equals(targetUIClass)) {
                    ret = true;
                }
                if (ret) {
                    IcrLog.logTaggedDebugFile(logTagsNav,
                                    "界面不同, 当前界面是 " + currentActivity.getClass() + ", 目标界面是 " + targetUIClass + ", 需要跳转");
                } else {
                    IcrLog.logTaggedDebugFile(logTagsNav,
                                    "界面相同, 当前界面是 " + currentActivity.getClass() + ", 目标界面是 " + targetUIClass + ", 无需跳转");
                }

            } else {
                IcrLog.logTaggedDebugFile(logTagsNav, "当前无界面, 直接跳转");
                ret = true;
            }
        } else {
            // 通过消息类型未找到对应的界面
            ret = false;
            IcrLog.logTaggedDebugFile(logTagsNav, "消息 " + msg + " 未指定界面, 无需跳转");
        }

        return ret;
    }

    // 是否为关闭界面的消息
    boolean isClosingMessage(Message message) {
        // Matches exactly two type strings, case-sensitively. The constant comes first, so a null
        // type gives false.
        return "ShowEndLesson".equals(message.getType()) ||
                "CloseUI".equals(message.getType());
    }

    /**
     * 是否正在等待界面切换
     *
     * @return {@code true}：正在等待
     */
    public synchronized boolean isWaitingForPageChange() {
        return waitingForPageChange;
    }


    /**
     * 是否正在等待界面关闭
     *
     * @return {@code true}：正在等待
     */
    public synchronized boolean isWaitingForPageClose() {
        return waitingForPageClose;
    }

    /**
     * Records the activity being closed and may clear latestUIClass, depending on the closing
     * type.
     */
    synchronized void setWaitingForPageClose(Message msg) {
        waitingForPageClose = true;
        closingActivity = getCurrentActivity();
        resetLatestOnClose(msg);
    }

    /**
     * 获得最新的界面
     *
     * @return 界面
     */
    public synchronized Class<? extends Activity> getLatestUIClass() {
        return latestUIClass;
    }

    /**
     * 重置最新的界面
     *
     * @param msg 消息
     */
    private synchronized void resetLatestOnClose(Message msg) {
        // ShowEndLesson always clears it. CloseUI clears it only when the parsed
        // ClassEndResetState asks for a reset; a null parse result leaves it unchanged.
        if ("ShowEndLesson".equals(msg.getType())) {
            latestUIClass = null;
            IcrLog.logTaggedDebugFile(logTagsNav, "下课，重置最新界面");
        } else if ("CloseUI".equals(msg.getType())) {
            ClassEndResetState resetMsg = MessageFactory.parse(msg, ClassEndResetState.class);
            if (resetMsg != null && resetMsg.getNeedToReset()) {
                latestUIClass = null;
                IcrLog.logTaggedDebugFile(logTagsNav, "主动退出，重置最新界面");
            }
        }
    }

    /**
     * 获取重置登录页面消息
     *
     * @return 登录页面消息
     */
    public Message getResetToLoginMsg() {
        // Callers must pass this same instance for navigate to recognise it.
        return resetToLoginMsg;
    }
}
