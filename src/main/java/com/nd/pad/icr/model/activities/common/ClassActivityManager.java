/*
 * Keeps one process-wide record of running classroom activity instances, keyed by activity ID,
 * plus a per-type cache of singleton instances, and handles their creation, activation,
 * deactivation and cleanup. Activation asks ActivityTransitionRules which running activities
 * conflict, stops those, then records the new one. Deactivation stops active children, drops the
 * record and notifies the rule checker. Messages either go straight into the local
 * ActMessageDispatcher or through MessageDispatcher to both the activity and UI sides. The class
 * also tracks the current ClassState and saves active activities' state data per class session,
 * restoring it only after the cached session and user IDs match the current ones.
 */
package com.nd.pad.icr.model.activities.common;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.ability.persistence.PersistenceStore;
import com.nd.pad.icr.bridge.network.NetworkBridge;
import com.nd.pad.icr.message.Message;
import com.nd.pad.icr.message.MessageDispatcher;
import com.nd.pad.icr.message.MessageFactory;
import com.nd.pad.icr.model.SessionContext;
import com.nd.pad.icr.model.SessionManager;
import com.nd.pad.icr.model.activities.common.annotation.ActivityDefinition;
import com.nd.pad.icr.model.state.ActivityInfo;
import com.nd.pad.icr.model.state.ClassState;
import com.nd.pad.icr.model.state.LocalClassStateInfo;
import com.nd.pad.icr.model.state.RestoreInfo;
import com.nd.pad.icr.model.userinfo.UserInfo;
import com.nd.pad.icr.model.waitteacher.LessonInfo;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.StringUtils2;
import com.nd.pad.icr.utils.log.LogTag;
import com.nd.pad.vrclass.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 课堂样活动的逻辑管理器
 */
public class ClassActivityManager {

    /**
     * Each log call that passes this array is written under both tags at once.
     */
    private static final LogTag[] logTags = new LogTag[] {
            LogTag.CLASS_ACTIVITY, // 活动信息
            LogTag.ACT_LIFECYCLE // 活动生命周期
    };
    /**
     * 课堂活动信息管理
     */
    private static final ActivityRegistry infoManager = ActivityRegistry.getInstance();
    /**
     * 课堂活动逻辑管理器单例
     */
    private final static ClassActivityManager instance = new ClassActivityManager();
    /**
     * 所有课堂活动实例Map，以实例ID=>实例
     */
    private final Map<String, BaseActivity> activitiesById = new HashMap<String, BaseActivity>();
    /**
     * 所有课堂活动实例Map，以活动类型=>实例，用于记录单例活动的实例。单例活动可以直接读取活动类型，若单例活动实例存在则无需创建
     */
    private final Map<ActType, BaseActivity> singletonActivities = new HashMap<ActType, BaseActivity>();
    /**
     * 课堂活动触发准则检查器
     */
    private ActivityTransitionRules activityRuleChecker = new ActivityTransitionRules(this);
    /**
     * 课堂活动消息流处理器
     */
    private ActMessageDispatcher activityMessageHub = new ActMessageDispatcher(this);
    /**
     * 当前课堂状态
     */
    private ClassState currentState;
    /**
     * 和教室网络服务进行交互的桥梁类
     */
    private NetworkBridge networkBridge;
    /**
     * Captured once when the singleton is built; restoreLocalState reads user info from this field
     * but fetches lesson info fresh from SessionManager each time.
     */
    private SessionContext sessionContext = SessionManager.getInstance().getSessionContext();

    // ========================================================================
    // 上层类使用的方法(Client methods)
    // ========================================================================

    /**
     * 设置网络服务桥梁
     * @param networkBridge
     */
    public void bindNetworkBridge(NetworkBridge networkBridge) {
        // The bridge must be non-null, since it is dereferenced immediately below to attach the
        // listeners.
        this.networkBridge = networkBridge;
        // All three listeners come from the message hub, so incoming commands, data and files from
        // the classroom network all enter through activityMessageHub.
        this.networkBridge.setCommandReceivedListener(activityMessageHub.getCommandReceivedListener());
        this.networkBridge.setDataReceivedListener(activityMessageHub.getDataReceivedListener());
        this.networkBridge.setFileReceiveListener(activityMessageHub.getFileReceivedListener());
        // This only creates and initializes the activity, or returns the existing singleton.
        // start() is a separate step, and a failure in either step is logged as one error.
        BaseActivity networkStateActivity = createAndStartActivity(ActType.STUDENT_NETWORK_STATE);
        if (networkStateActivity != null && networkStateActivity.start()) {
            IcrLog.logTaggedDebugFile(logTags, "创建并激活" + ActType.STUDENT_NETWORK_STATE + "活动成功");
        } else {
            IcrLog.logTaggedError(logTags, "创建并激活" + ActType.STUDENT_NETWORK_STATE + "活动失败");
        }

    }

    /**
     * 获取当前教室网络服务桥梁
     */
    public NetworkBridge getNetworkBridge() {
        return networkBridge;
    }

    /**
     * 持久化存储服务
     */
    private PersistenceStore persistenceService;

    /**
     * 授权课堂状态持久化存储实现至此管理器。未授权则无法持久化课堂状态
     * @param persistenceService
     */
    public void setPersistenceService(PersistenceStore persistenceService) {
        this.persistenceService = persistenceService;
    }

    /**
     * 获取持久化存储服务对象
     */
    public PersistenceStore getPersistenceService() {
        return persistenceService;
    }

    /**
     * 获取课堂样活动管理器实例
     */
    public static ClassActivityManager getInstance(){
        return instance;
    }

    /**
     * 创建课堂活动管理器，私有化
     */
    private ClassActivityManager(){}

    /**
     * 初始化管理器
     */
    public void initialize() {
        IcrLog.logTaggedDebugFile(logTags, "初始化活动管理器");
        // 更改当前课堂状态为未上课
        IcrLog.logTaggedDebugFile(logTags, "重置课堂状态为「已下课」");
        // Any call to changeState before this line has run fails, because currentState starts out
        // null and changeState dereferences it.
        currentState = ClassState.DISCONNECT;
        // 清理活动
        clearAllActivities();
    }

    /**
     * 清理所有活动
     */
    public void clearAllActivities(){
        // A null exception matches no instance under the identity test, so every active activity
        // is stopped and the whole map is cleared.
        clearActivitiesExcept(null);
    }

    /**
     * 清理除了某个活动以外的所有活动
     * @param currentActivity 当前正在执行的活动，不清理之
     */
    public void clearActivitiesExcept(BaseActivity currentActivity) {
        IcrLog.logTaggedDebugFile(logTags, "清理活动管理器");
        // The message hub is started on every clear, before any activity is stopped, including the
        // call made from initialize.
        activityMessageHub.start();
        // 停止所有活动
        IcrLog.logTaggedDebugFile(logTags, "清理当前激活的课堂活动");
        final TriggerCondition trigger = new TriggerCondition(TriggerType.SYSTEM_INIT_STOP);
        // Works on a snapshot array, so stop() runs outside the lock and iteration is unaffected
        // if the map changes while activities stop.
        BaseActivity[] currentActivities = getSafeCurrentActivities();
        for (BaseActivity currentActivityItem : currentActivities) {
            // Compared by reference, so a different instance that happens to share the same
            // activity ID is still stopped.
            if (currentActivity == currentActivityItem) {
                IcrLog.logTaggedDebugFile(logTags, "跳过当前正在进行中的活动" + currentActivityItem);
                continue;
            }
            // 终止状态的活动不要停止
            if (currentActivityItem.isActive()) {
                currentActivityItem.stop(trigger);
            }
        }
        // 清理所有活动
        synchronized (activitiesById) {
            // With an exception given, only the instances in the snapshot are removed, so anything
            // registered after the snapshot survives; with null, clear() drops those too.
            if (currentActivity != null) {
                for (BaseActivity currentActivityItem : currentActivities) {
                    if (currentActivity == currentActivityItem) {
                        continue;
                    }
                    activitiesById.remove(currentActivityItem.getActivityId());
                }
            }
            else {
                activitiesById.clear();
            }
        }
    }

    /**
     * 向界面送消息
     * @param message 消息对象
     */
    public void deliverToUi(Message message) {
        MessageDispatcher.getInstance().dispatchToUi(message);
    }

    /**
     * Hands the message to the activity side of MessageDispatcher; postMessage pairs it with
     * deliverToUi.
     */
    public void registerMessageListener(Message message) {
        MessageDispatcher.getInstance().dispatchToActivity(message);
    }

    /**
     * 处理消息
     * @param message 需要处理的消息对象
     */
    public void dispatchMessage(Message message) {
        // Unlike postMessage, this skips MessageDispatcher and the UI, passing the message
        // straight to the local hub.
        IcrLog.logTaggedDebug("直接处理消息 " + message.toString(), new LogTag[] {LogTag.MSG_DIS});
        activityMessageHub.deliver(message);
    }

    /**
     * 异步投递消息：同时发往活动和界面，由各自的处理者处理
     * @param message 消息对象
     */
    public void postMessage(Message message) {
        // The activity side is given the message before the UI side.
        registerMessageListener(message);
        deliverToUi(message);
    }

    // ========================================================================
    // 活动处理(Activity Manage methods)
    // ========================================================================

    /**
     * 停止某个活动类型的所有进行中的活动
     * @param activityType 活动类型
     */
    public void stopActivity(ActType activityType) {
        // getActivitiesByType returns a fresh list, so stopping can change the map safely; unlike
        // clearActivitiesExcept, instances are stopped without an isActive check, each with its
        // own STOP trigger.
        for (BaseActivity activity : getActivitiesByType(activityType)) {
            activity.stop(new TriggerCondition(TriggerType.STOP));
        }
    }

    /**
     * 根据活动ID获取在进行中的活动
     * @param activityId
     * @return null如果该活动ID的活动不存在
     */
    public BaseActivity getActivityById(String activityId) {
        BaseActivity activity = null;
        synchronized (activitiesById) {
            // A blank ID always yields null without touching the map.
            if (!StringUtils2.isBlank(activityId) && activitiesById.containsKey(activityId)) {
                activity = activitiesById.get(activityId);
            }
            return activity;
        }
    }

    /**
     * 根据活动类型获取在进行中的活动列表
     * @return 该类型的活动列表，activityType为null时返回空列表
     */
    public List<BaseActivity> getActivitiesByType(ActType actType) {
        // Always returns a new list copied under the lock, never null; a null type gives an empty
        // list, and types are matched by enum identity.
        List<BaseActivity> result = new ArrayList<BaseActivity>();
        if (actType != null) {
            synchronized (activitiesById) {
                for (BaseActivity activity : activitiesById.values()) {
                    if (actType == activity.getActivityType()) {
                        result.add(activity);
                    }
                }
            }
        }
        return result;
    }
    /**
     * 注册可以一个活动，并激活。注意只有满足「触发准则」的课堂活动才能进行激活
     * @param activity 当前激活的活动
     * @return 是否激活成功
     */
    public boolean activateActivity(BaseActivity activity) {
        boolean success = false;
        if (activity == null) {
            IcrLog.logTaggedDebugFile(logTags, "激活活动失败：activity对象为空");
        }
        else if (StringUtils2.isBlank(activity.getActivityId()) ||
                 activity.getActivityType() == null) {
            IcrLog.logTaggedDebugFile(logTags, "激活活动" + activity + "失败：活动ID或类型为空");
        }
        else {
            // tryTransition fills this list with running activities that cannot coexist with the
            // new one, and its result decides whether activation proceeds.
            List<BaseActivity> notAllowedActivies = new ArrayList<BaseActivity>();
            success = activityRuleChecker.tryTransition(activity.getActivityType(), notAllowedActivies, activity);
            // The trigger carries the new activity, so each stopped activity can tell what
            // displaced it.
            TriggerCondition trigger = new TriggerCondition(TriggerType.RULE_MUTEX_STOP);
            trigger.setTriggerActivity(activity);
            if (success) {
                // 停止这些不能同时存在的活动
                for (BaseActivity notAllowedActivity : notAllowedActivies) {
                    // Only conflicting activities that are still active get stop(); the rest are
                    // left as they are.
                    if (notAllowedActivity.isActive()) {
                        IcrLog.logTaggedDebugFile(logTags, "停止" + activity + "互斥的活动：" + notAllowedActivity);
                        notAllowedActivity.stop(trigger);
                    }
                }
                // 如果可以执行，则放入到当前正在执行的活动列表
                synchronized (activitiesById) {
                    // An existing entry with the same ID is replaced here without being stopped.
                    activitiesById.put(activity.getActivityId(), activity);
                }
                IcrLog.logTaggedDebugFile(logTags, "激活活动" + activity + "成功");
            }
        }
        // When the rules refuse, nothing is stopped, the map is unchanged and false is returned.
        return success;
    }

    /**
     * 删除一个活动
     * @param activity 当前激活的活动
     * @return 是否删除成功
     */
    public boolean deactivateActivity(BaseActivity activity) {
        boolean success = false;
        if (activity == null) {
            IcrLog.logTaggedDebugFile(logTags,"删除活动失败：activity对象为空");
        }
        else if (StringUtils2.isBlank(activity.getActivityId())) {
            IcrLog.logTaggedDebugFile(logTags,"删除活动" + activity + "失败：活动ID或类型为空");
        }
        else if (!activity.isActive()) {
            IcrLog.logTaggedDebugFile(logTags,"删除活动" + activity + "失败：该课堂活动实例不在激活状态");
        }
        else {
            success = true;
            // Children are stopped with RULE_PARENT_STOP carrying the parent, iterating over
            // getSafeChildren and skipping children that are already inactive.
            TriggerCondition trigger = new TriggerCondition(TriggerType.RULE_PARENT_STOP);
            trigger.setTriggerActivity(activity);
            // 停止其所有的自活动
            if (activity.hasChildren()) {
                IcrLog.logTaggedDebugFile(logTags,"中止活动" + activity + "的所有子活动");
                for (BaseActivity child : activity.getSafeChildren()) {
                    if (child.isActive()) {
                        child.stop(trigger);
                    }
                }
            }
            // 清理活动对象
            synchronized (activitiesById) {
                // Removed only after the children have stopped; onActivityFinished then runs after
                // the record is gone.
                activitiesById.remove(activity.getActivityId());
            }
            IcrLog.logTaggedDebugFile(logTags,"删除活动" + activity + "成功");
            // 通知活动运行结束
            activityRuleChecker.onActivityFinished(activity);
        }
        return success;
    }

    /**
     * 创建并初始化一个课堂活动对象。单例活动若已存在则直接返回已有实例
     * @param activityType 活动类型
     * @return 活动实例，创建失败则返回null
     */
    public synchronized BaseActivity createAndStartActivity(ActType activityType) {
        // The method is synchronized on the manager, and singletonActivities is touched only here,
        // so for a singleton type the lookup and creation together happen once even when callers
        // race.
        Class<? extends BaseActivity> implClass = infoManager.getClassOf(activityType);
        ActivityDefinition annotation = infoManager.getAnnotationOf(activityType);
        if (implClass == null) {
            IcrLog.logTaggedDebugFile(logTags,"找不到课堂活动类型为" + activityType + "对应的实现类");
        }
        else if (annotation == null) {
            IcrLog.logTaggedDebugFile(logTags,"找不到课堂活动类型为" + activityType + "对应的@ClassAct注解，无法使用实现类");
        }
        else {
            BaseActivity instance;
            // Cached singleton instances are returned as they are, whatever their active state;
            // neither clearAllActivities nor deactivateActivity removes them from
            // singletonActivities.
            if (annotation.isSingleton()) {
                instance = singletonActivities.get(activityType);
                if (instance != null) {
                    IcrLog.logTaggedDebugFile(logTags,"课堂活动类型" + activityType + "是单例活动，当前已存在，无需重复创建");
                    return instance;
                }
            }
            try {
                // Needs an accessible no-argument constructor. Only InstantiationException and
                // IllegalAccessException are caught and turned into a null result; anything else
                // thrown by the constructor or initialize() propagates.
                Object activity = implClass.newInstance();
                if (activity instanceof BaseActivity) {
                    instance = (BaseActivity) activity;
                    // The manager is set before initialize() so the activity can already call back
                    // into it while initializing.
                    instance.setActivityManager(this);
                    IcrLog.logTaggedDebugFile(logTags,"创建了课堂活动类型为" + activityType + "的实例");
                    // 初始化活动
                    instance.initialize();
                    // A singleton is cached only after initialize() has returned, so an instance
                    // whose initialization throws is never reused.
                    if (annotation.isSingleton()) {
                        singletonActivities.put(activityType, instance);
                    }
                    return instance;
                }
                // Falls through to the shared null return below.
                IcrLog.logTaggedDebugFile(logTags,"创建了课堂活动类型为" + activityType + "的实例，但它并不是BaseClassAct的实例，无法使用");
            } catch (InstantiationException ex) {
                IcrLog.logTaggedError(logTags,"创建课堂活动类型为" + activityType
                        + "的实例失败，原因是InstantiationException："
                        + ex.getMessage(), ex);
            } catch (IllegalAccessException ex) {
                IcrLog.logTaggedError(logTags,"创建课堂活动类型为" + activityType
                        + "的实例失败，原因是IllegalAccessException："
                        + ex.getMessage(), ex);
            }
        }
        return null;
    }

    /**
     * 获取活动注册信息管理
     * @return 活动注册信息管理对象
     */
    public ActivityRegistry getInfoManager() {
        return infoManager;
    }

    /**
     * 激活某个活动类型的响应
     * @param activityType 活动类型
     */
    public void enableActivityType(ActType activityType) {
        // Passes the type to the hub's startListening; disableActivityType mirrors this with
        // stopListening.
        activityMessageHub.startListening(activityType);
    }

    /**
     * 关闭某个活动类型的响应
     * @param activityType 活动类型
     */
    public void disableActivityType(ActType activityType) {
        activityMessageHub.stopListening(activityType);
    }

    // ========================================================================
    // 课堂状态(Class State methods)
    // ========================================================================

    /**
     * 获取当前课堂状态
     */
    public ClassState getCurrentState() {
        return currentState;
    }

    /**
     * 切换课堂状态
     * @param state 需要切换至的课堂状态
     * @return 是否切换成功，若切换不被允许则返回false
     */
    public boolean changeState(ClassState state) {
        // The current state alone decides whether the target is reachable; on refusal currentState
        // stays as it was and false is returned.
        boolean isPermitted = currentState.isAllowChangeToState(state);
        if (isPermitted) {
            IcrLog.logTaggedDebugFile(logTags, currentState + "跳转到" + state);
            currentState = state;
        }
        else {
            IcrLog.logTaggedError(logTags, currentState + "不允许跳转到" + state);
        }
        return isPermitted;
    }

    // ========================================================================
    // 各种工具方法(Utility methods)
    // ========================================================================

    /**
     * 获取当前活动的数组
     * @return 当前活动的数组
     */
    public BaseActivity[] getSafeCurrentActivities() {
        synchronized (activitiesById) {
            // Both branches return a fresh array; toArray receives one sized to the map under the
            // same lock, so it is filled exactly.
            if (activitiesById.isEmpty()) {
                return new BaseActivity[0];
            }
            else {
                return activitiesById.values().toArray(new BaseActivity[activitiesById.size()]);
            }
        }
    }

    /**
     * 收集当前教室所有的课堂活动状态，并保存
     * @return 是否保存成功，如果保存成功但是没有课堂活动，仍然返回true
     */
    public boolean saveLocalState() {
        boolean result = false;
        LessonInfo lessonInfo = SessionManager.getInstance().getSessionContext().getLessonInfo();
        // Without lesson info or with a blank class session ID, nothing is written and false is
        // returned.
        if (lessonInfo == null || !StringUtils2.isNotBlank(lessonInfo.getClassSessionId())) {
            // 课堂会话ID为空，不存储
            IcrLog.logTaggedWarn(logTags, "试图更新本地状态，但是当前没有课堂会话ID，无法存储");
        }
        else {
            // 收集所有需要存储的活动
            BaseActivity[] currentActivities = getSafeCurrentActivities();
            List<ActivityInfo> activitiesInfo = new ArrayList<ActivityInfo>();
            IcrLog.logTaggedDebugFile(logTags, "获取激活的课堂活动状态");
            for (BaseActivity activity : currentActivities) {
                // Only active instances that return non-null state data are saved; the type is
                // stored as its code so restore can map it back through ActType.getActTypeByCode.
                if (activity.isActive()) {
                    String state = activity.getStateData();
                    if (state != null) {
                        ActivityInfo activityInfo = new ActivityInfo();
                        activityInfo.setActivityId(activity.getActivityId());
                        activityInfo.setActivityType(activity.getActivityType().getCode());
                        activityInfo.setData(state);
                        activitiesInfo.add(activityInfo);
                    }
                }
            }

            // Even with no entries collected, the empty list is still saved and the call returns
            // true.
            LocalClassStateInfo classState = new LocalClassStateInfo();
            classState.setLessonInfo(lessonInfo);
            classState.setClassState(currentState);
            classState.setActivitiesState(activitiesInfo);
            // 进行持久化
            if (persistenceService != null) {
                IcrLog.logTaggedDebugFile(logTags, "持久化课堂活动状态。课堂会话ID=" +
                        lessonInfo.getClassSessionId());
                // The key is "SessionData_" plus the session ID, for example "SessionData_abc" for
                // session "abc", which is the same key restoreLocalState reads and removes.
                persistenceService.putValue(
                        "SessionData_" + lessonInfo.getClassSessionId(),
                        classState);
                // Set to true once putValue returns; the store gives this method no other result
                // to check.
                result = true;
            }
            else {
                IcrLog.logTaggedError(logTags, "无法获取持久化能力");
            }
        }
        return result;
    }

    /**
     * 从本地存储的课堂状态中恢复课堂状态
     * @return 是否恢复课堂成功
     */
    public boolean restoreLocalState() {
        // The checks below run in order and return false at the first failure; the cache entry is
        // removed only on a session or user mismatch or incomplete cached data, while blank cached
        // IDs or missing current lesson info leave it in place.
        boolean result = false;
        if (persistenceService != null) {
            IcrLog.logTaggedDebugFile(logTags, "读取本地课堂活动缓存状态数据");
            // 读取缓存课堂会话ID
            String classSessionId =
                    persistenceService.getString("CurrentSessionId");
            if (StringUtils2.isBlank(classSessionId)) {
                IcrLog.logTaggedDebugFile(logTags, "缓存的课堂会话ID为空，无法恢复");
                // 缓存的课堂会话ID为空，无法恢复
                return result;
            }
            // 读取缓存课堂状态
            String cacheKey =
                    "SessionData_" + classSessionId;
            // 当前系统课堂会话信息
            LessonInfo lessonInfo = SessionManager.getInstance().getSessionContext().getLessonInfo();
            if (lessonInfo == null || StringUtils2.isBlank(lessonInfo.getClassSessionId())) {
                IcrLog.logTaggedDebugFile(logTags, "当前课堂会话信息为空，无法恢复");
                // 当前系统课堂会话信息为空，无法恢复
                return result;
            }
            IcrLog.logTaggedDebugFile(logTags, "本地缓存的课堂会话ID=" + classSessionId +
                    "，当前系统课堂会话信息=" + lessonInfo.getClassSessionId());
            // For example, cached "A" against current "B" removes "SessionData_A" and returns
            // false.
            if (!lessonInfo.getClassSessionId().equals(classSessionId)) {
                IcrLog.logTaggedDebugFile(logTags, "当前课堂会话信息与本地缓存的课堂会话ID不一致，无需恢复，清理缓存的课堂状态");
                persistenceService.remove(cacheKey);
                // 当前系统课堂会话信息与本地缓存的课堂会话ID不一致，无法恢复
                return result;
            }
            // 读取用户ID，判断是否同为当前用户的课堂状态
            String userId =
                    persistenceService.getString("CurrentUserId");
            if (StringUtils2.isBlank(userId)) {
                IcrLog.logTaggedDebugFile(logTags, "缓存的用户ID为空，无法恢复");
                // 缓存的用户ID为空，无法恢复
                return result;
            }
            // A null current user counts as a mismatch and also removes the cached state.
            UserInfo userInfo = sessionContext.getUserInfo();
            if (userInfo == null ||
                !userId.equals(userInfo.getUserId())) {
                IcrLog.logTaggedDebugFile(logTags, "缓存的用户ID与当前登录的用户ID不一致，无法恢复，清理缓存的课堂状态");
                persistenceService.remove(cacheKey);
                // 缓存的用户ID与当前登录的用户ID不一致，无法恢复
                return result;
            }
            // Read back into the same LocalClassStateInfo type that saveLocalState writes.
            LocalClassStateInfo classState =
                    persistenceService.getValue(cacheKey, LocalClassStateInfo.class);
            if (classState == null) {
                IcrLog.logTaggedError(logTags, "缓存的课堂会话" + classSessionId + "数据为空，无法恢复");
                // 缓存的课堂会话数据为空，无法恢复
                return result;
            }
            if (classState.getLessonInfo() == null) {
                IcrLog.logTaggedError(logTags, "缓存的课堂会话" + classSessionId + "课堂信息数据为空，无法恢复，清理缓存的课堂状态");
                persistenceService.remove(cacheKey);
                // 缓存的课堂会话数据为空，无法恢复
                return result;
            }
            if (classState.getClassState() == null) {
                IcrLog.logTaggedError(logTags, "缓存的课堂会话" + classSessionId + "课堂状态为空，无法恢复，清理缓存的课堂状态");
                persistenceService.remove(cacheKey);
                // 缓存的课堂会话数据为空，无法恢复
                return result;
            }
            List<ActivityInfo> activitiesState = classState.getActivitiesState();
            // An empty activity list is treated as unrestorable and removed, although
            // saveLocalState can write one.
            if (activitiesState == null || activitiesState.isEmpty()) {
                IcrLog.logTaggedError(logTags, "缓存的课堂会话" + classSessionId + "没有课堂活动状态数据，无法恢复，清理缓存的课堂状态");
                persistenceService.remove(cacheKey);
                // 缓存的课堂活动状态数据为空，无法恢复
                return result;
            }
            // 进入恢复状态
            RestoreInfo restoreInfo = new RestoreInfo();
            // The UI is told restoration has begun before any activity is touched;
            // restoreActivitiesState sends the matching finish message.
            restoreInfo.setTip(AppApplication.getAppContext().getString(R.string.local_state_restoring_lesson));
            deliverToUi(MessageFactory.create("StateRestoreCallback", restoreInfo));

            // The cached lesson info replaces the current one. The cached ClassState is only
            // checked for null above and is not copied into currentState.
            SessionManager.getInstance().getSessionContext().setLessonInfo(classState.getLessonInfo());
            // 恢复活动状态
            restoreActivitiesState(activitiesState);
            // True once restoreActivitiesState returns, even if some entries could not be applied.
            result = true;
        }
        else {
            IcrLog.logTaggedError(logTags, "无法获取持久化能力");
        }
        return result;
    }

    /**
     * 恢复每个课堂活动的状态
     * @param activitiesState
     */
    private void restoreActivitiesState(List<ActivityInfo> activitiesState) {
        IcrLog.logTaggedDebugFile(logTags, "本地状态恢复：处理课堂活动状态");
        // A single LOCAL_STATE_RESTORE_CREATE trigger is shared by every activity started during
        // this restore.
        final TriggerCondition trigger =
            new TriggerCondition(TriggerType.LOCAL_STATE_RESTORE_CREATE);
        for (ActivityInfo activityInfo : activitiesState) {
            // Entries whose stored code maps to no ActType are skipped with an error log.
            ActType actType = ActType.getActTypeByCode(activityInfo.getActivityType());
            if (actType == null) {
                IcrLog.logTaggedError(logTags,"本地状态恢复：找不到对应的活动类型" + activityInfo.getActivityType());
                continue;
            }
            // Instances are matched by type only; the saved activity ID is not used to pick one.
            List<BaseActivity> activeActivities = getActivitiesByType(actType);
            if (activeActivities == null || activeActivities.isEmpty()) {
                IcrLog.logTaggedDebugFile(logTags,"本地状态恢复：找不到已激活的活动" + actType + "，尝试创建");
                // 先创建活动
                BaseActivity activity = createAndStartActivity(actType);
                // State is applied to a newly created instance only after start(trigger) succeeds;
                // if creation or start fails, the entry is dropped.
                if (activity != null && activity.start(trigger)) {
                    IcrLog.logTaggedDebugFile(logTags, activity + "进行了本地状态恢复");
                    activity.onStateEvent(activityInfo);
                }
                else {
                    IcrLog.logTaggedDebugFile(logTags,"本地状态恢复：无法激活活动" + actType + "，无法恢复");
                }
            }
            else {
                // Every active instance of the type receives the same saved entry; inactive ones
                // are skipped.
                for (BaseActivity activeActivity : activeActivities) {
                    // 确保已激活的Activity才响应这个状态
                    if (activeActivity.isActive()) {
                        IcrLog.logTaggedDebugFile(logTags, activeActivity + "进行了本地状态恢复");
                        activeActivity.onStateEvent(activityInfo);
                    }
                }
            }
        }
        // 通知恢复完成
        RestoreInfo restoreInfo = new RestoreInfo();
        restoreInfo.setTip(AppApplication.getAppContext().getString(R.string.local_state_restore_finished));
        // The finish message is sent whatever happened to the individual entries.
        deliverToUi(MessageFactory.create("StateRestoreCallback", restoreInfo));
    }
}
