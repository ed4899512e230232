/*
 * Carries the stop time of an exercise hand-in request as a long, which is 0 until set.
 */
package com.nd.pad.icr.model.exercise;

/**
 * 随堂练习提交请求
 */
public class ExerciseHandInRequest {

    // 中止时间
    private long stopTimestamp;

    public long getStopTimestamp() {
        return stopTimestamp;
    }

    public void setStopTimestamp(long stopTimestamp) {
        this.stopTimestamp = stopTimestamp;
    }
}
