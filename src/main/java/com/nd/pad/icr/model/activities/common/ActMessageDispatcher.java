/*
 * Routes internal messages, and lookups from network listeners, to class activity objects. At
 * construction it registers itself as the activity listener of the shared MessageDispatcher. It
 * then scans each activity class from the registry for public Command-annotated methods that take
 * one Message and records them by command name. Last it builds the three network listeners, each
 * given a reference back to it. start() snapshots the scanned command-to-type map and reloads the
 * set of types allowed to receive network messages, so deliver() discards every message until
 * start() has run. For each delivered message it finds or creates activities of every mapped type
 * and invokes the matching bound methods reflectively on them.
 */
package com.nd.pad.icr.model.activities.common;

import com.nd.pad.icr.bridge.network.CommandReceiveListener;
import com.nd.pad.icr.bridge.network.DataReceiveListener;
import com.nd.pad.icr.bridge.network.FileReceiveListener;
import com.nd.pad.icr.message.Message;
import com.nd.pad.icr.message.MessageDispatcher;
import com.nd.pad.icr.message.MessageHandler;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.message.annotation.Command;
import com.nd.pad.icr.model.activities.common.dispatch.ActivityMessageDispatcher;
import com.nd.pad.icr.model.activities.common.dispatch.ActivityMethodBinding;
import com.nd.pad.icr.model.activities.common.dispatch.FileMessageDispatcher;
import com.nd.pad.icr.model.activities.common.dispatch.NetMessageDispatcher;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.log.LogTag;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 功能描述： 实现消息的分发<br>
 */
public class ActMessageDispatcher implements MessageHandler {

    /**
     * Tags passed to every log call in this class, so all of its output is filed under the
     * class-activity and dispatch categories.
     */
    private static final LogTag[] logTags = {LogTag.CLASS_ACTIVITY,
            LogTag.ACT_MSG_DISPATCH};

    // activity的注册管理类
    private ClassActivityManager registry;

    // 扫描得到的消息对应的可处理的活动类型集合
    private Map<String, Set<ActType>> msgToActTypes = new HashMap<String, Set<ActType>>();
    // 启动时从msgToActTypes复制的消息对应的活动类型集合，只包括非空集合
    private Map<String, Set<ActType>> activeMsgActTypes = new HashMap<String, Set<ActType>>();
    // 消息对应的处理类方法
    private Map<String, Set<ActivityMethodBinding>> msgHandlers = new HashMap<String, Set<ActivityMethodBinding>>();

    /**
     * 用于存放当前需要监听网络消息的活动类型
     */
    private Set<ActType> listeningActTypes = new HashSet<ActType>();

    /**
     * 下面是负责处理3种网络消息<br>
     */
    private ActivityMessageDispatcher commandListener;

    /**
     * Exposed as the DataReceiveListener by getDataReceivedListener(). Like the other two
     * listeners, it is constructed with a reference to this dispatcher and cleared on every
     * start().
     */
    private NetMessageDispatcher dataListener;

    /**
     * Exposed as the FileReceiveListener by getFileReceivedListener(), and cleared on each start()
     * together with the other two.
     */
    private FileMessageDispatcher fileListener;

    /**
     * Order matters here. scanHandlers() must fill msgHandlers and msgToActTypes before any
     * lookup, since nothing rescans them later. register() runs first, but a message delivered
     * between registration and start() still finds activeMsgActTypes empty and is dropped. The
     * listeners are created last, so they receive a dispatcher whose maps are already filled.
     */
    public ActMessageDispatcher(ClassActivityManager registry) {
        this.registry = registry;
        register();
        scanHandlers();

        commandListener = new ActivityMessageDispatcher(this);
        dataListener = new NetMessageDispatcher(this);
        fileListener = new FileMessageDispatcher(this);
    }

    /**
     * 初始化
     */
    public void start() {
        // Snapshot first: deliver() reads only activeMsgActTypes, so until this copy runs every
        // message type is unknown and discarded. Calling start() again rebuilds the snapshot from
        // the unchanged scan results.
        copyMsgActTypes();

        // Resets listeningActTypes to the registry's types, discarding any startListening() or
        // stopListening() changes made since the last start.
        reloadActTypes();

        // Clears whatever state the three listeners hold, so a restarted dispatcher does not carry
        // leftovers from the previous run.
        commandListener.clear();
        dataListener.clear();
        fileListener.clear();
    }

    /**
     * 重新加载需要监听网络消息的活动类型
     */
    private void reloadActTypes() {
        // Clearing before adding makes the set equal the registry's current types, not a union
        // with earlier temporary additions.
        listeningActTypes.clear();

        Set<ActType> actTypes = registry.getInfoManager().getActTypes();
        listeningActTypes.addAll(actTypes);
    }

    /**
     * 复制<br>
     */
    private void copyMsgActTypes() {
        // Builds a fresh set per command, so the snapshot and msgToActTypes never share a set.
        // Entries whose set is null or empty are left out, so deliver() treats such a command like
        // an unknown one. For example, a map {"A"=[X,Y], "B"=[]} yields only "A"=[X,Y].
        activeMsgActTypes.clear();

        Set<ActType> copy;
        for (Map.Entry<String, Set<ActType>> entry : msgToActTypes.entrySet()) {
            Set<ActType> activities = entry.getValue();
            if (activities != null && !activities.isEmpty()) {
                copy = new HashSet<ActType>();

                for (ActType activity : activities) {
                    copy.add(activity);
                }

                activeMsgActTypes.put(entry.getKey(), copy);
            }
        }

    }

    /**
     * 临时增加对一个活动的网络消息的监听<br>
     * @param actType
     */
    public void startListening(ActType actType) {
        // A null type is logged and ignored; it is never added to the set.
        if (actType == null) {
            IcrLog.logTaggedDebugFile(logTags, "\u7533\u8bf7\u4e34\u65f6\u76d1\u542c\u7f51\u7edc\u6d88\u606f\uff0c\u4f46\u662f\u53c2\u6570\u4e3a\u7a7a");
            return;
        }

        // Adding a type that is already listening only logs, and the set stays unchanged. The
        // addition lasts until the next start(), which reloads the set from the registry.
        if (listeningActTypes.contains(actType)) {
            IcrLog.logTaggedDebugFile(logTags, actType + "\u7533\u8bf7\u4e34\u65f6\u76d1\u542c\u7f51\u7edc\u6d88\u606f\uff0c\u4f46\u662f\u8be5\u6d3b\u52a8\u5df2\u7ecf\u76d1\u542c\u3002");
        } else {
            IcrLog.logTaggedDebugFile(logTags, actType + "\u4e34\u65f6\u76d1\u542c\u4e86\u7f51\u7edc\u6d88\u606f");
            listeningActTypes.add(actType);
        }
    }

    /**
     * 临时停止对一个活动网络消息的监听<br>
     * @param actType
     */
    public void stopListening(ActType actType) {
        // Null is logged and ignored, matching startListening().
        if (actType == null) {
            IcrLog.logTaggedDebugFile(logTags, "\u7533\u8bf7\u4e34\u65f6\u53d6\u6d88\u76d1\u542c\u7f51\u7edc\u6d88\u606f\uff0c\u4f46\u662f\u53c2\u6570\u4e3a\u7a7a");
            return;
        }

        // Removing a type that is not in the set only logs. Removing a registry type here stops
        // findActivitiesFor() from serving it until start() reloads the set.
        if (!listeningActTypes.contains(actType)) {
            IcrLog.logTaggedDebugFile(logTags, actType + "\u7533\u8bf7\u4e34\u65f6\u53d6\u6d88\u76d1\u542c\u7f51\u7edc\u6d88\u606f\uff0c\u4f46\u662f\u8be5\u6d3b\u52a8\u5df2\u4e0d\u518d\u76d1\u542c\u3002");
        } else {
            IcrLog.logTaggedDebugFile(logTags, actType + "\u4e34\u65f6\u53d6\u6d88\u4e86\u7f51\u7edc\u6d88\u606f\u7684\u76d1\u542c");
            listeningActTypes.remove(actType);
        }
    }

    /**
     * 向消息分发器注册自身<br>
     */
    private void register() {
        // Done once, from the constructor; start() does not register again.
        MessageDispatcher dispatcher = MessageDispatcher.getInstance();
        dispatcher.setActivityListener(this);
    }

    /**
     * 扫描所有的处理消息标注的方法<br>
     */
    private void scanHandlers() {
        // getDeclaredMethods() covers only methods declared on each class itself, so annotated
        // methods inherited from a superclass are not bound to the subclass. Each accepted method
        // is recorded twice. Its command name gains the class's activity type in msgToActTypes. A
        // binding of type, class, method and the annotation's enabled() flag goes into
        // msgHandlers.
        Iterator<Class> actClsIter = registry.getInfoManager().getActClasses();

        Class actCls;
        Method[] methods;
        Annotation anno;
        Command cmdAnno;
        ActType actType;

        while (actClsIter.hasNext()) {
            actCls = actClsIter.next();

            methods = actCls.getDeclaredMethods();

            // A class with no declared methods contributes nothing.
            if (methods != null && methods.length > 0) {
                for (Method method : methods) {
                    anno = method.getAnnotation(Command.class);
                    if (anno == null) {
                        continue;
                    }

                    // Non-public annotated methods are logged as errors and skipped rather than
                    // bound.
                    if (!Modifier.isPublic(method.getModifiers())) {
                        IcrLog.logTaggedError(logTags, "\u8bfe\u5802\u6d3b\u52a8\u5b9e\u73b0\u7c7b" + actCls.getName() + "\u7684\u65b9\u6cd5"
                                + method.getName() + "\u58f0\u660e\u4e86@MsgHandler\u4f46\u5e76\u4e0d\u662fpublic\u65b9\u6cd5\uff0c\u8bf7\u68c0\u67e5\u3002");
                        continue;
                    }

                    // 带@MsgHandler注解的方法，必须只有一个参数，且必须是Message类型。
                    if (method.getParameterTypes().length != 1
                            || method.getParameterTypes()[0] != Message.class) {
                        IcrLog.logTaggedError(logTags, "\u8bfe\u5802\u6d3b\u52a8\u5b9e\u73b0\u7c7b" + actCls.getName() + "\u7684\u65b9\u6cd5"
                                + method.getName() + "\u58f0\u660e\u4e86@MsgHandler\u4f46\u53c2\u6570\u4e0d\u5408\u6cd5\uff0c\u8bf7\u68c0\u67e5\u3002");
                        continue;
                    }

                    cmdAnno = (Command) anno;

                    // A method is accepted only with exactly one parameter whose declared type is
                    // Message itself. A supertype or subtype parameter is rejected.
                    actType = registry.getInfoManager().getActTypeOf(actCls);

                    // The annotation's name() is the key deliver() later uses to look up both
                    // maps. It must therefore equal the type string carried by the Message.
                    addMsgActType(cmdAnno.name(), actType);

                    // enabled() is stored as the binding's auto-create flag. findListeners() reads
                    // it to decide whether a missing activity of this type may be created for the
                    // message.
                    addHandler(actType, cmdAnno.name(), actCls, method,
                            cmdAnno.enabled());
                }
            }
        }

        // Logs the number of distinct command names that have at least one binding, then the
        // binding count of each.
        IcrLog.logTaggedDebugFile(logTags, "\u5171\u626b\u63cf\u5230" + msgHandlers.size() + "\u79cd\u6709\u5904\u7406\u5668\u7684\u6d88\u606f");

        for (Map.Entry<String, Set<ActivityMethodBinding>> entry : msgHandlers
                .entrySet()) {
            if (entry.getValue() != null) {
                IcrLog.logTaggedDebugFile(logTags, "\u6d88\u606f" + entry.getKey() + "\u5171\u6709"
                        + entry.getValue().size() + "\u4e2a\u5904\u7406\u5668\u3002");
            }
        }

    }

    /**
     * 将扫描到的属于一个消息类型的活动类型添加到集合中<br>
     * @param msgCmd 消息类型命令字
     * @param actType 活动类型
     */
    private void addMsgActType(String msgCmd, ActType actType) {
        // The containsKey branch also covers a key mapped to null. A HashSet already ignores
        // duplicates, so the contains check only avoids a redundant add. Several classes sharing
        // one activity type leave a single entry for that type.
        if (msgToActTypes.containsKey(msgCmd)) {
            Set<ActType> actTypes = msgToActTypes.get(msgCmd);

            if (actTypes == null) {
                actTypes = new HashSet<ActType>();
                actTypes.add(actType);
                msgToActTypes.put(msgCmd, actTypes);
            } else {
                if (!actTypes.contains(actType)) {
                    actTypes.add(actType);
                }
            }
        } else {
            Set<ActType> actTypes = new HashSet<ActType>();
            actTypes.add(actType);
            msgToActTypes.put(msgCmd, actTypes);
        }
    }

    /**
     * 将扫描到的带@MsgHandler注解的方法添加到集合中<br>
     * @param actType 活动类型
     * @param msgCmd 消息类型命令字
     * @param cls {@link Class} 活动类
     * @param method 带@MsgHandler注解的方法
     */
    private void addHandler(ActType actType, String msgCmd, Class cls,
            Method method, boolean autoCreate) {
        ActivityMethodBinding binding = new ActivityMethodBinding(actType, cls,
                method, autoCreate);

        IcrLog.logTaggedDebugFile(logTags, "\u8bfe\u5802\u6d3b\u52a8\u5b9e\u73b0\u7c7b" + cls.getName() + "\u7684\u65b9\u6cd5"
                + method.getName() + " \u76d1\u542c\u4e86\u6d88\u606f" + msgCmd);

        // Same shape as addMsgActType(), keyed by command name. Whether two bindings count as the
        // same depends on ActivityMethodBinding's equals and hashCode.
        if (msgHandlers.containsKey(msgCmd)) {
            Set<ActivityMethodBinding> bindings = msgHandlers.get(msgCmd);

            if (bindings == null) {
                bindings = new HashSet<ActivityMethodBinding>();
                bindings.add(binding);
                msgHandlers.put(msgCmd, bindings);
            } else {
                if (!bindings.contains(binding)) {
                    bindings.add(binding);
                }
            }
        } else {
            Set<ActivityMethodBinding> bindings = new HashSet<ActivityMethodBinding>();
            bindings.add(binding);
            msgHandlers.put(msgCmd, bindings);
        }
    }

    @Override
    public synchronized void deliver(Message message) {
        // Synchronized, so deliveries on this instance run one at a time and also exclude
        // getOrCreateActivities() callers. Null messages and messages without a type are logged
        // and dropped before any map lookup, because the type is the key for every later step.
        if (message == null) {
            IcrLog.logTaggedDebugFile(logTags, "\u6536\u5230message\u4e3a\u7a7a");
            return;
        }

        if (message.getType() == null) {
            IcrLog.logTaggedDebugFile(logTags, "\u6536\u5230\u7684message\u7c7b\u578b\u7f3a\u5931\uff0cid\u4e3a" + message.getId());
            return;
        }

        // Only types present in the start() snapshot pass. A type that has handlers but no
        // snapshot entry, as before start(), stops here.
        if (!activeMsgActTypes.containsKey(message.getType())) {
            IcrLog.logTaggedDebugFile(logTags, "\u6536\u5230\u7684message{id=" + message.getId()
                    + ", type=" + message.getType() + "\uff0c\u627e\u4e0d\u5230\u6d3b\u52a8\u5904\u7406Message");
            return;
        }

        Set<ActType> activeActTypes = activeMsgActTypes.get(message.getType());

        if (activeActTypes != null && !activeActTypes.isEmpty()) {
            List<BaseActivity> listeners = findListeners(message,
                    activeActTypes);

            if (!listeners.isEmpty()) {
                // Each activity found is handed the message, and the successful method calls are
                // summed. For example, two activities with one and two matching methods log a
                // total of three.
                int count = 0;
                for (int i = 0; i < listeners.size(); i++) {
                    count += invokeHandlers(listeners.get(i), message);
                }

                IcrLog.logTaggedDebugFile(logTags, "\u5171\u6709" + count
                        + "\u4e2a\u65b9\u6cd5\u5904\u7406\u4e86Message{type=" + message.getType() + "}");
            } else {
                IcrLog.logTaggedDebugFile(logTags, "\u6536\u5230\u7684message{id=" + message.getId()
                        + ", type=" + message.getType() + "\uff0c\u6ca1\u6709\u6fc0\u6d3b\u7684\u6d3b\u52a8\u6765\u5904\u7406Message");
            }
        } else {
            IcrLog.logTaggedDebugFile(logTags, "\u6536\u5230\u7684message{id=" + message.getId()
                    + ", type=" + message.getType() + "\uff0c\u627e\u4e0d\u5230\u6d3b\u52a8\u5904\u7406Message");
        }
    }

    /**
     * 根据接收到的message对象和消息对应的活动类型集合信息，找到可以处理该消息的所有活动对象<br>
     * @param message 接收到的message对象
     * @param types 消息对应的活动类型集合
     * @return 可以处理该消息的所有活动对象
     */
    private List<BaseActivity> findListeners(Message message,
            Set<ActType> types) {
        // Works per activity type. For each type mapped to the command it keeps that type's
        // bindings, and only when some exist does it ask for existing or new activities of the
        // type. A type whose bindings are all absent adds nothing to the result.
        List<BaseActivity> listeners = new ArrayList<BaseActivity>();

        Set<ActivityMethodBinding> bindings = msgHandlers.get(message.getType());

        if (bindings != null && !bindings.isEmpty()) {

            List<ActivityMethodBinding> filteredBindings;

            for (ActType cs : types) {
                filteredBindings = filterHandlers(bindings, cs);

                if (filteredBindings != null && !filteredBindings.isEmpty()) {
                    // 判断对应消息是否需要创建活动
                    boolean canCreate = false;

                    // Creation is allowed when at least one of the type's bindings has the
                    // auto-create flag set. For example, bindings with flags false and true give
                    // canCreate = true.
                    for (ActivityMethodBinding binding : filteredBindings) {
                        if (binding.isAutoCreateActivity()) {
                            canCreate = true;
                            break;
                        }
                    }

                    // activate is always true here and no network message is passed. A newly
                    // created activity is therefore started with a MESSAGE_CREATE trigger that
                    // carries this message.
                    listeners.addAll(getOrCreateActivities(cs, canCreate, true,
                            null, message));
                }
            }
        } else {
            IcrLog.logTaggedDebugFile(logTags, "\u627e\u4e0d\u5230\u53ef\u4ee5\u5904\u7406" + message.getType()
                    + "\u7684\u65b9\u6cd5");
        }

        return listeners;
    }

    /**
     * 根据给定的活动类型从处理Message的方法集合中过滤该活动处理Message的方法<br>
     * @param bindings 处理Message的方法集合
     * @param actType 活动类型
     * @return 活动处理Message的方法集合
     */
    private List<ActivityMethodBinding> filterHandlers(
            Set<ActivityMethodBinding> bindings, ActType actType) {
        List<ActivityMethodBinding> filteredBindings = new ArrayList<ActivityMethodBinding>();

        for (ActivityMethodBinding binding : bindings) {
            // Compares activity types by reference, so only the identical ActType object matches.
            // A type absent from every binding yields an empty list, never null.
            if (actType == binding.getActType()) {
                filteredBindings.add(binding);
            }
        }

        return filteredBindings;
    }

    /**
     * 根据活动类型取得/创建活动，如果设置了需要激活参数，则同时激活活动<br>
     * @param type 活动类型
     * @param autoCreate 是否需要创建活动
     * @param activate 是否需要激活活动
     * @param networkMessage 触发条件的网络消息
     * @param linkMessage 触发条件的内部消息
     * @return 活动对象
     */
    private synchronized List<BaseActivity> getOrCreateActivities(
            ActType type, boolean autoCreate, boolean activate,
            NetworkMessage networkMessage, Message linkMessage) {
        // Existing activities of the type are returned as they are, without being activated or
        // checked. The autoCreate and activate flags, and both messages, matter only when the
        // registry has none. Being synchronized, two callers on this instance cannot both see an
        // empty list and each create an activity of the same type.
        List<BaseActivity> activities = new ArrayList<BaseActivity>();

        List<BaseActivity> tmpList = registry.getActivitiesByType(type);

        if (tmpList == null || tmpList.isEmpty()) {

            if (autoCreate) {
                IcrLog.logTaggedDebugFile(logTags, "\u627e\u4e0d\u5230\u6fc0\u6d3b\u7684" + type
                        + "\u6d3b\u52a8\u6765\u5904\u7406Message\uff0c\u5c1d\u8bd5\u521b\u5efa\u65b0\u6d3b\u52a8\u5b9e\u4f8b");

                // When both messages are given, the network message decides the trigger.
                // findListeners() passes only the internal message, and findActivitiesFor() passes
                // only the network message.
                BaseActivity activity = registry.createAndStartActivity(type);

                TriggerCondition trigger;

                if (networkMessage != null) {
                    trigger = new TriggerCondition(
                            TriggerType.NETWORK_MESSAGE_CREATE);

                    trigger.setTriggerNetworkMessage(networkMessage);
                } else {
                    trigger = new TriggerCondition(TriggerType.MESSAGE_CREATE);
                    trigger.setTriggerMessage(linkMessage);
                }
                if (activity != null) {
                    // With activate set, a new activity is returned only if start(trigger) reports
                    // success. A failed start is logged and leaves the returned list empty.
                    if (activate) {
                        if (activity.start(trigger)) {
                            IcrLog.logTaggedDebugFile(logTags, "\u521b\u5efa\u5e76\u6fc0\u6d3b" + type
                                    + "\u6d3b\u52a8\u6210\u529f");
                            activities.add(activity);
                        } else {
                            IcrLog.logTaggedDebugFile(logTags, "\u521b\u5efa\u5e76\u6fc0\u6d3b" + type
                                    + "\u6d3b\u52a8\u5931\u8d25");
                        }
                    } else {
                        // Without activation, the new instance is returned without this method
                        // calling start() on it.
                        IcrLog.logTaggedDebugFile(logTags, "\u521b\u5efa" + type + "\u6d3b\u52a8\u6210\u529f");
                        activities.add(activity);
                    }
                } else {
                    IcrLog.logTaggedDebugFile(logTags, "\u521b\u5efa" + type + "\u6d3b\u52a8\u5931\u8d25");
                }
            } else {
                IcrLog.logTaggedDebugFile(logTags, "\u627e\u4e0d\u5230\u6fc0\u6d3b\u7684" + type
                        + "\u6d3b\u52a8\u6765\u5904\u7406Message");
            }
        } else {
            activities.addAll(tmpList);
        }

        return activities;
    }

    /**
     * 活动响应指定类型消息的方法<br>
     * @param listener 监听对象
     * @param message 指定类型的消息
     * @return 处理了消息的方法个数
     */
    @SuppressWarnings("rawtypes")
    private int invokeHandlers(BaseActivity listener, Message message) {

        // These asserts run only when the JVM enables assertions; deliver() has already checked
        // all three conditions before calling here.
        assert listener != null;
        assert message != null;
        assert message.getType() != null;

        int count = 0;

        String type = message.getType();

        // Uses all bindings for the command rather than the per-type list from findListeners(),
        // then narrows them by class below.
        Set<ActivityMethodBinding> bindings = msgHandlers.get(type);

        if (bindings != null && !bindings.isEmpty()) {
            Class cls;
            Method method;

            for (ActivityMethodBinding binding : bindings) {
                cls = binding.getClazz();

                // The binding's class must be exactly the listener's runtime class. A subclass
                // instance does not run handlers scanned from its parent. An activity of another
                // class that shares the same ActType is skipped as well.
                if (cls == null || cls != listener.getClass()) {
                    continue;
                }

                method = binding.getMethod();
                if (method == null) {
                    continue;
                }

                try {
                    IcrLog.logTaggedDebugFile(logTags, listener.getClass() + "\u8c03\u7528\u4e86\u65b9\u6cd5"
                            + method.getName() + "\u5904\u7406Message{type=" + type + "}");
                    // Each binding is invoked on its own. An IllegalAccessException or
                    // InvocationTargetException from one call is logged and the loop moves to the
                    // next binding, and only calls that return normally are counted. For example,
                    // three bindings, one for another class and one that throws, give a count of
                    // one.
                    method.invoke(listener, message);
                    count++;
                } catch (IllegalAccessException e) {
                    IcrLog.logTaggedError(logTags,
                            "\u5904\u7406Message{type=" + type + "}\u8c03\u7528@MsgHandler\u7684\u65b9\u6cd5\u62a5IllegalAccessException\u9519\uff1a"
                                    + e.getMessage(), e);
                } catch (InvocationTargetException e) {
                    IcrLog.logTaggedError(logTags,
                            "\u5904\u7406Message{type=" + type + "}\u8c03\u7528@MsgHandler\u7684\u65b9\u6cd5\u62a5InvocationTargetException\u9519\uff1a"
                                    + e.getMessage(), e);
                }
            }
            IcrLog.logTaggedDebugFile(logTags, listener.getClass() + "\u5171\u6709" + count
                    + "\u4e2a\u65b9\u6cd5\u5904\u7406\u4e86Message{type=" + type + "}");
        } else {
            IcrLog.logTaggedDebugFile(logTags,
                    "Message{type=" + message.getType() + "}\u6ca1\u6709\u7ed1\u5b9aMsgHandler");
        }

        return count;
    }

    /**
     * 接收到网络消息时查找活动<br>
     *
     * <p>
     * 如果找不到已激活的活动，则根据活动类型创建该活动，需要时同时以该网络消息为触发条件激活活动。
     * </p>
     * @param networkMessage 网络消息
     * @param type 活动类型
     * @param autoCreate 是否需要激活新创建的活动
     * @return 处理该网络消息的所有活动
     */
    public List<BaseActivity> findActivitiesFor(
            final NetworkMessage networkMessage, final ActType type,
            boolean autoCreate) {
        // Returns null, not an empty list, when the type is null or not currently listening, so
        // callers must check for null as well as empty. Otherwise creation of a missing activity
        // is always permitted. The autoCreate argument is passed on as the activate flag: true
        // starts the new activity with a NETWORK_MESSAGE_CREATE trigger carrying this network
        // message, while false returns it without that start.
        List<BaseActivity> listeners = null;

        // 没有对应的活动类型则不处理
        if (type == null) {
            IcrLog.logTaggedDebugFile(logTags, "\u6ca1\u6709\u5bf9\u5e94ActivityType="
                    + networkMessage.getActivityType() + "\u7684\u6d3b\u52a8");
            return listeners;
        }

        // 如果该活动当前不需要接受网络消息，则直接丢弃
        if (!listeningActTypes.contains(type)) {
            IcrLog.logTaggedDebugFile(logTags, "\u6d3b\u52a8" + type + "\u5f53\u524d\u4e0d\u5904\u7406\u4efb\u4f55\u7f51\u7edc\u6d88\u606f");
            return listeners;
        }

        listeners = getOrCreateActivities(type, true, autoCreate,
                networkMessage, null);

        if (listeners == null || listeners.isEmpty()) {
            IcrLog.logTaggedDebugFile(logTags, "\u5f53\u524d\u6ca1\u6709\u6fc0\u6d3b\u7684\u6d3b\u52a8" + type + "\u6765\u5904\u7406\u6d88\u606f");
        }

        return listeners;
    }

    /**
     * 获取监听3种消息类型的监听器<br>
     * @return 返回对应的监听器
     */
    public CommandReceiveListener getCommandReceivedListener() {
        // The three getters return the listeners created in the constructor, typed by the
        // interface each implements. The same instances survive start(), which only clears them.
        return commandListener;
    }

    public DataReceiveListener getDataReceivedListener() {
        return dataListener;
    }

    public FileReceiveListener getFileReceivedListener() {
        return fileListener;
    }
}
