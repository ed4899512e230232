/*
 * Mutable snapshot of an exercise for syncing: a state held as a plain int, the paper name, start,
 * stop and submit timestamps, and an answer MD5. The state is not typed as ExerciseState, so a
 * reader must match it against getStateCode values, from 1 for EXAMING to 5 for EXERCISE_FINISH.
 * Timestamps start at 0 and strings at null until set.
 */
package com.nd.pad.icr.model.exercise;

/**
 * 随堂练习同步状态
 */
public class ExerciseSyncState {

    // 随堂练习状态
    private int exerciseState;
    
    // 试卷名称
    private String pageName;
    
    // 开始时间
    private long startTimestamp;
    
    // 停止时间
    private long stopTimestamp;
    
    // 提交时间
    private long submitTimestamp;
    
    // 答案MD5
    private String answerMd5;
    
    public int getExerciseState() {
        return exerciseState;
    }

    /**
     * Any int is accepted; no check against the ExerciseState codes 1 to 5 is made here.
     */
    public void setExerciseState(int exerciseState) {
        this.exerciseState = exerciseState;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public long getStopTimestamp() {
        return stopTimestamp;
    }

    public void setStopTimestamp(long stopTimestamp) {
        this.stopTimestamp = stopTimestamp;
    }

    public long getSubmitTimestamp() {
        return submitTimestamp;
    }

    public void setSubmitTimestamp(long submitTimestamp) {
        this.submitTimestamp = submitTimestamp;
    }

    public String getAnswerMd5() {
        return answerMd5;
    }

    public void setAnswerMd5(String answerMd5) {
        this.answerMd5 = answerMd5;
    }
}
