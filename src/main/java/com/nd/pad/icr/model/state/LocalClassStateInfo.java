/*
 * Groups what is saved locally about a class: its lesson info, its class state and one
 * ActivityInfo per activity. The setter keeps the list reference it is given, so later changes to
 * that list show through the getter.
 */
package com.nd.pad.icr.model.state;

import com.nd.pad.icr.model.waitteacher.LessonInfo;

import java.util.List;

/**
 * 本地保存的课堂状态：课堂信息、课堂状态和各活动的状态数据
 */
public class LocalClassStateInfo {
    private LessonInfo lessonInfo;
    private ClassState classState;
    private List<ActivityInfo> activitiesState;

    public LessonInfo getLessonInfo() {
        return lessonInfo;
    }

    public void setLessonInfo(LessonInfo lessonInfo) {
        this.lessonInfo = lessonInfo;
    }

    public ClassState getClassState() {
        return classState;
    }

    public void setClassState(ClassState classState) {
        this.classState = classState;
    }

    public List<ActivityInfo> getActivitiesState() {
        return activitiesState;
    }

    public void setActivitiesState(List<ActivityInfo> activitiesState) {
        this.activitiesState = activitiesState;
    }
}
