/*
 * Mutable request carrying one answer submission: the answer text with its type, a submit flag,
 * the submission timestamp and an answer MD5. The caller sets the answer and its MD5 separately;
 * nothing here derives one from the other or checks that they match. Until set, the flag is false,
 * the timestamp 0 and the strings null.
 */
package com.nd.pad.icr.model.exercise;

/**
 * 答案提交
 */
public class SubmitRequest {
    
    // 答案类型
    private String type;

    // 是否提交
    private boolean isSubmit;

    // 答案
    private String answer;
    
    // 提交时间戳
    private long submitTimestamp;
    
    // 答案MD5
    private String answerMd5;
    
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getIsSubmit() {
        return isSubmit;
    }

    public void setIsSubmit(boolean isSubmit) {
        this.isSubmit = isSubmit;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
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
