/*
 * Carries the record of one answered question. It holds the answer and state strings, start, stop
 * and submit timestamps, a submitted-data digest string, the exam and question ids, an int
 * submitTime and the elapsed time. Each field has a plain getter and setter that store values
 * exactly as given.
 */
package com.nd.pad.icr.model.playerevent.state;

public class Lesson {

    private String answer;

    private String state;

    /**
     * The three long timestamps default to 0, and nothing here relates them to each other or to
     * elpasedTime.
     */
    private long startTimestamp;

    private long stopTimestamp;

    private long submitTimestamp;

    private String submitDataMd5;

    private String examId;

    private String questionId;

    /**
     * The int submitTime is separate from the long submitTimestamp, and each is set on its own.
     */
    private int submitTime;

    // 耗费时长
    private int elpasedTime;

    public long getSubmitTimestamp() {
        return submitTimestamp;
    }

    public void setSubmitTimestamp(long submitTimestamp) {
        this.submitTimestamp = submitTimestamp;
    }

    public long getStopTimestamp() {
        return stopTimestamp;
    }

    public void setStopTimestamp(long stopTimestamp) {
        this.stopTimestamp = stopTimestamp;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public String getExamId() {
        return examId;
    }

    public void setExamId(String examId) {
        this.examId = examId;
    }

    public int getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(int submitTime) {
        this.submitTime = submitTime;
    }

    public String getSubmitDataMd5() {
        return submitDataMd5;
    }

    public void setSubmitDataMd5(String submitDataMd5) {
        this.submitDataMd5 = submitDataMd5;
    }

    /**
     * The accessor names keep the spelling elpased, so bean-style property names derived from them
     * carry that spelling too.
     */
    public int getElpasedTime() {
        return elpasedTime;
    }

    public void setElpasedTime(int elpasedTime) {
        this.elpasedTime = elpasedTime;
    }
}
