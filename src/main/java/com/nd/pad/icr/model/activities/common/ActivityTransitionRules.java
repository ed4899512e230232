/*
 * Decides what class activity runs next and how a new activity is placed among the running ones,
 * using rule tables the constructor fills once. Exit rules map a finished activity's type and exit
 * code to a target type. onActivityFinished creates and starts that target through the manager,
 * and starts a TRANS_EXCEPTION activity when that fails. Flow rules name the running activity
 * types that tryTransition gathers as related before it links the new activity to a parent chosen
 * by the type's ActivityDefinition annotation. Lookups of running activities, creation and
 * annotations all go through the ClassActivityManager given at construction.
 */
package com.nd.pad.icr.model.activities.common;

import com.nd.pad.icr.model.activities.TransExceptionActivity;
import com.nd.pad.icr.model.activities.common.annotation.ActivityDefinition;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.log.LogTag;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActivityTransitionRules {
    /**
     * Tag pair passed to every IcrLog call in this class.
     */
    private static final LogTag[]               logTags                 = { LogTag.CLASS_ACTIVITY, LogTag.ACT_LIFECYCLE };

    private ClassActivityManager                manager;
    /**
     * Source type, then exit code, then target type, with at most one target per code (see
     * addExitRule). For example, CLASS_BEGIN maps 2 to STUDENT_LOGIN and -2 to CLASS_END, so any
     * other exit code of CLASS_BEGIN starts nothing.
     */
    private Map<ActType, Map<Integer, ActType>> exitTransitions         = new HashMap<ActType, Map<Integer, ActType>>();
    /**
     * Maps a source type to the set of types whose running instances count as related when the
     * source is entered. The relation is one-way: TEACHER_NAMEDCLASS lists TEACHING, but TEACHING
     * does not list TEACHER_NAMEDCLASS.
     */
    private Map<ActType, Set<ActType>>          relatedActivityTypes    = new HashMap<ActType, Set<ActType>>();
    /**
     * Maps a type to the types whose running presence blocks entering it; read by
     * hasRequiredActivity.
     */
    private Map<ActType, Set<ActType>>          requiredActivityTypes   = new HashMap<ActType, Set<ActType>>();

    public ActivityTransitionRules(ClassActivityManager manager) {
        this.manager = manager;

        // The tables are filled before the constructor returns, so every public call sees the full
        // rule set.
        initRules();
    }

    private void initRules() {
        // The integer is the source's exit code as returned by getExitCode. In this table the only
        // negative code, -2, leads to CLASS_END from each of its three sources.
        addExitRule(ActType.CLASS_BEGIN, 2, ActType.STUDENT_LOGIN);
        addExitRule(ActType.CLASS_BEGIN, -2, ActType.CLASS_END);
        addExitRule(ActType.STUDENT_LOGIN, 1, ActType.STUDENT_COURSEWARE_PLAY);
        addExitRule(ActType.CLASS_PREPARE, -2, ActType.CLASS_END);
        addExitRule(ActType.KICK_OFF, 3, ActType.STUDENT_LOGIN);
        addExitRule(ActType.CLASS_STATE_SYNC, -2, ActType.CLASS_END);
        addExitRule(ActType.LOG_OUT, 2, ActType.STUDENT_LOGIN);

        // 流程转换规则
        addFlowRule(ActType.EXERCISE, ActType.TEACHING);
        addFlowRule(ActType.EXERCISE, ActType.SYNC_SCREEN_SHOT);
        addFlowRule(ActType.EXERCISE, ActType.PLAY_VR);
        addFlowRule(ActType.TEACHING, ActType.EXERCISE);
        addFlowRule(ActType.TEACHING, ActType.SYNC_SCREEN_SHOT);
        addFlowRule(ActType.TEACHING, ActType.SUBJECTTOOL_SYNC);
        addFlowRule(ActType.TEACHING, ActType.PLAY_VR);
        addFlowRule(ActType.SYNC_SCREEN_SHOT, ActType.TEACHING);
        addFlowRule(ActType.SYNC_SCREEN_SHOT, ActType.EXERCISE);
        addFlowRule(ActType.SYNC_SCREEN_SHOT, ActType.SUBJECTTOOL_SYNC);
        addFlowRule(ActType.SYNC_SCREEN_SHOT, ActType.PLAY_VR);
        addFlowRule(ActType.SUBJECTTOOL_SYNC, ActType.SYNC_SCREEN_SHOT);
        addFlowRule(ActType.SUBJECTTOOL_SYNC, ActType.TEACHING);
        addFlowRule(ActType.SUBJECTTOOL_SYNC, ActType.PLAY_VR);
        addFlowRule(ActType.PLAY_VR, ActType.SYNC_SCREEN_SHOT);
        addFlowRule(ActType.PLAY_VR, ActType.TEACHING);
        addFlowRule(ActType.PLAY_VR, ActType.SUBJECTTOOL_SYNC);
        addFlowRule(ActType.PLAY_VR, ActType.EXERCISE);
        addFlowRule(ActType.TEACHER_NAMEDCLASS, ActType.TEACHING);
        addFlowRule(ActType.TEACHER_NAMEDCLASS, ActType.SYNC_SCREEN_SHOT);
        addFlowRule(ActType.TEACHER_NAMEDCLASS, ActType.EXERCISE);
    }

    /**
     * 添加退出的转换规则
     * 
     * @param type
     *            源活动类型
     * @param exitCode
     *            源活动退出代码
     * @param targetType
     *            目标活动类型
     */
    private void addExitRule(ActType type, Integer exitCode, ActType targetType) {
        // The first rule for a source type creates its inner map; later rules for the same type
        // add to it.
        if (exitTransitions.get(type) == null) {
            Map<Integer, ActType> transition = new HashMap<Integer, ActType>();
            transition.put(exitCode, targetType);

            exitTransitions.put(type, transition);
        } else {
            Map<Integer, ActType> transition = exitTransitions.get(type);
            // A second rule for the same type and code is logged and dropped, so the first target
            // stays. For example, adding CLASS_BEGIN with code 2 again, with any target, keeps
            // STUDENT_LOGIN.
            if (transition.containsKey(exitCode)) {
                IcrLog.logTaggedError(logTags, "重复配置了活动" + type + "（退出代码为" + exitCode + "）的跳转");
            } else {
                transition.put(exitCode, targetType);
            }
        }
    }

    /**
     * 添加触发的前后活动创建规则
     * 
     * @param type
     *            源活动类型
     * @param targetType
     *            目标活动类型
     */
    private void addFlowRule(ActType type, ActType targetType) {
        // Flow rules are stored through the shared set-based helper addToRuleMap.
        addToRuleMap(relatedActivityTypes, type, targetType);
    }

    private void addToRuleMap(Map<ActType, Set<ActType>> ruleMap, ActType type,
            ActType targetType) {
        // The set for a source type is created on first use; adding a pair that already exists
        // changes nothing.
        if (ruleMap.get(type) == null) {
            Set<ActType> types = new HashSet<ActType>();
            types.add(targetType);

            ruleMap.put(type, types);
        } else {
            Set<ActType> types = ruleMap.get(type);
            if (!types.contains(targetType)) {
                types.add(targetType);
            }
        }
    }

    /**
     * 尝试进入指定类型的活动
     * 
     * @param type
     *            活动类型
     * @param relatedActivities
     *            关联的活动
     * @return 是否成功，存在阻碍当前希望进入的活动的活动时为失败
     */
    public boolean tryTransition(ActType type, List<BaseActivity> relatedActivities,
            BaseActivity triggerActivity) {
        // The blocking check runs first, so a refused type neither collects related activities nor
        // touches parent links.
        if (hasRequiredActivity(type)) {
            // 有阻碍，肯定失败，因为自己肯定不能建立了
            return false;
        }

        // Related activities are appended to the caller's list before resolveParent runs, so they
        // are there even when the parent step fails.
        collectRelatedActivities(type, relatedActivities);

        // The result of the whole attempt is the parent step's result, which is true when the type
        // has no parent type.
        return resolveParent(type, triggerActivity);
    }

    /**
     * 处理父链关系
     * 
     * @param type
     *            希望进入的活动类型
     * @param triggerActivity
     *            触发的活动实例
     * @return 是否成功，成功且存在父活动时触发的活动会成为父活动的子活动
     */
    private boolean resolveParent(ActType type, BaseActivity triggerActivity) {
        // Looked up by the requested type and dereferenced directly, so every type that reaches
        // here needs an ActivityDefinition.
        ActivityDefinition annotation = manager.getInfoManager().getAnnotationOf(type);

        boolean suc = true;
        BaseActivity parent = null;
        // UNDEFINED, the annotation default, skips parent handling entirely and leaves suc true.
        if (annotation.parentType() != ActType.UNDEFINED) {
            // 需要处理父类关系
            switch (annotation.refType()) {
                case CREATE: {
                    // 尝试创建父活动，那就简单了
                    List<BaseActivity> parents = manager
                            .getActivitiesByType(annotation.parentType());
                    // A parent is created only when no instance of the parent type is running;
                    // otherwise the first listed instance is reused.
                    if (parents == null || parents.isEmpty()) {
                        IcrLog.logTaggedDebugFile(logTags, type + "的父活动" + annotation.parentType()
                                + "不存在，创建父活动");
                        parent = manager.createAndStartActivity(annotation.parentType());

                        // The condition first records the requested type as trigger type.
                        // setTriggerActivity below then replaces it with the trigger activity's
                        // own type whenever triggerActivity is non-null.
                        TriggerCondition condition = new TriggerCondition(
                                TriggerType.RULE_PARENT_CREATE);
                        condition.setTriggerActivityType(type);
                        condition.setTriggerActivity(triggerActivity);

                        // A null parent counts as success; with parent null the linking step below
                        // is skipped, so the new activity ends up without a parent.
                        suc = parent != null ? parent.start(condition) : true;
                    } else {
                        // When several parents are running, the first one in the manager's list is
                        // chosen.
                        parent = parents.get(0);
                    }
                    break;
                }
                case DEPENDENCY: {
                    // 只能查询是否存在，否则丢弃
                    List<BaseActivity> parents = manager
                            .getActivitiesByType(annotation.parentType());
                    // DEPENDENCY never creates a parent: a missing parent refuses the new
                    // activity.
                    if (parents == null || parents.isEmpty()) {
                        // 父活动不存在，不能创建当前依赖于父活动的活动，被丢弃
                        IcrLog.logTaggedDebugFile(logTags, type + "的父活动不存在，禁止创建");
                        suc = false;
                    } else {
                        parent = parents.get(0);
                    }
                    break;
                }
                default:
                    // Any other reference type is only logged; suc stays true and parent stays
                    // null, so the activity proceeds unlinked.
                    IcrLog.logTaggedError(logTags, "无法处理的父子课堂活动关系：" + annotation.refType());

                    break;
            }
        }

        // Links are made both ways, and only after a successful parent step.
        if (suc && parent != null) {
            triggerActivity.setParent(parent);
            parent.addChild(triggerActivity);
        }

        return suc;
    }

    /**
     * 收集可以前后触发关联的活动
     * 
     * @param type
     *            希望进入的活动
     * @param activities
     *            结果存放位置
     */
    private void collectRelatedActivities(ActType type, List<BaseActivity> activities) {
        // The outer loop runs over rule types and the inner one over the manager's current
        // activities, so results come grouped by type in set iteration order, not in running
        // order. Each activity has one type and the set holds each type once, so this call adds no
        // activity twice; entries already in the list are kept.
        Set<ActType> prev = relatedActivityTypes.get(type);
        if (prev != null && !prev.isEmpty()) {
            for (ActType actType : prev) {
                for (BaseActivity activity : manager.getSafeCurrentActivities()) {
                    if (actType == activity.getActivityType()) {
                        activities.add(activity);
                    }
                }
            }
        }
    }

    /**
     * Returns true as soon as any running activity has one of the blocking types listed for the
     * requested type; a type with no entry never blocks.
     */
    private boolean hasRequiredActivity(ActType type) {
        Set<ActType> required = requiredActivityTypes.get(type);
        if (required != null && !required.isEmpty()) {
            for (ActType actType : required) {
                for (BaseActivity activity : manager.getSafeCurrentActivities()) {
                    if (actType == activity.getActivityType()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * 某活动完成，处理后续相关转移
     * 
     * @param sourceActivity
     *            完成的活动实例
     * @return 处理是否成功，活动或其类型为空、或存在跳转规则而目标活动未能成功启动时为false
     */
    public boolean onActivityFinished(BaseActivity sourceActivity) {
        if (sourceActivity == null || sourceActivity.getActivityType() == null) {
            IcrLog.logTaggedError(logTags, "完成的活动类型为空");
            return false;
        }

        // A type without exit rules, or an exit code without a target, finishes quietly and
        // returns true; only an attempted transition can return false.
        if (exitTransitions.containsKey(sourceActivity.getActivityType())) {
            IcrLog.logTaggedDebugFile(logTags, "处理" + sourceActivity + "结束后续事宜");
            Map<Integer, ActType> transition = exitTransitions
                    .get(sourceActivity.getActivityType());
            if (transition != null && transition.containsKey(sourceActivity.getExitCode())) {
                ActType type = transition.get(sourceActivity.getExitCode());
                if (type != null) {
                    return transitionTo(sourceActivity, type);
                }
            }
        }

        return true;
    }

    private boolean transitionTo(BaseActivity sourceActivity, ActType targetType) {
        // Stays false on both failure paths, so the caller sees the transition as failed even when
        // the fallback activity starts.
        boolean suc = false;

        IcrLog.logTaggedDebugFile(logTags, "源活动" + sourceActivity.getActivityType() + "（退出代码："
                + sourceActivity.getExitCode() + "）完成，尝试转移到活动" + targetType);
        // Creation and start are separate steps. A null here means creation failed and is reported
        // with transition exit code 0; a failed start below reports the target's own exit code.
        BaseActivity target = manager.createAndStartActivity(targetType);
        if (target == null) {
            transitionException(sourceActivity, targetType, 0);
        } else {
            // The finished activity is the trigger, and setTriggerActivity copies its type into
            // the condition.
            TriggerCondition condition = new TriggerCondition(TriggerType.RULE_FLOW_CREATE);
            condition.setTriggerActivity(sourceActivity);
            if (target.start(condition)) {
                IcrLog.logTaggedDebugFile(logTags, "源活动" + sourceActivity.getActivityType()
                        + "（退出代码：" + sourceActivity.getExitCode() + "）成功转移到活动" + targetType);
                suc = true;
            } else {
                transitionException(sourceActivity, targetType, target.getExitCode());
            }
        }

        return suc;
    }

    private void transitionException(BaseActivity sourceActivity, ActType targetType, int transitionExitCode) {
        // Fallback path whose own failures are only logged, so the caller cannot tell whether the
        // fallback ran.
        BaseActivity transActivity = manager.createAndStartActivity(ActType.TRANS_EXCEPTION);
        if (transActivity == null) {
            IcrLog.logTaggedError(logTags, "异常转换活动创建失败");
        } else {
            TriggerCondition condition = new TriggerCondition(TriggerType.RULE_FLOW_CREATE);
            condition.setTriggerActivity(sourceActivity);
            // The cast relies on the manager returning a TransExceptionActivity for
            // TRANS_EXCEPTION; any other class throws ClassCastException. The activity is notified
            // only after its start succeeds, with the source's exit code and the failed target's
            // code (0 when the target was never created).
            if (transActivity.start(condition)) {
                ((TransExceptionActivity) transActivity).onTransitionException(
                        sourceActivity.getActivityType(), targetType, sourceActivity.getExitCode(),
                        transitionExitCode);
            } else {
                IcrLog.logTaggedError(logTags, "异常转换活动创建失败，退出代码："
                        + transActivity.getExitCode());
            }
        }
    }
}
