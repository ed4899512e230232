/*
 * Holds one submission as an answer string, a state code string and a submit timestamp, with plain
 * accessors and no validation.
 */
package com.nd.pad.icr.model.playerevent.exercise;

public class Submit {

    private String answer;

    // 提交时状态码
    private String state;

    /**
     * Defaults to 0 until set, and no unit is fixed here.
     */
    private long submitTimestamp;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getSubmitTimestamp() {
        return submitTimestamp;
    }

    public void setSubmitTimestamp(long submitTimestamp) {
        this.submitTimestamp = submitTimestamp;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
