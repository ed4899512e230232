/*
 * Holds the reply for an exam question: a result flag, a message and an ExamData payload with
 * question type, exam and question ids, and start and stop timestamps. All members are plain
 * getters and setters with no checks.
 */
package com.nd.pad.icr.model.playerevent.exercise;

/**
 * <p>
 * 标签<定义回调实体>
 * </p>
 */
public class ExamCallback {

    private boolean result;

    private String message;

    /**
     * Starts as an empty ExamData, so getData returns a usable object until setData is given
     * something else, null included.
     */
    private ExamData data = new ExamData();

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ExamData getData() {
        return data;
    }

    public void setData(ExamData data) {
        this.data = data;
    }

    public static class ExamData {
        private String questionType;
        private String examId;
        private String questionId;
        /**
         * Both timestamps are longs that default to 0 until set, and nothing here requires stop to
         * come after start.
         */
        private long startTimestamp;
        private long stopTimestamp;

        public long getStopTimestamp() {
            return stopTimestamp;
        }

        public void setStopTimestamp(long stopTimestamp) {
            this.stopTimestamp = stopTimestamp;
        }

        public long getStartTimestamp() {
            return startTimestamp;
        }

        public void setStartTimestamp(long startTimestamp) {
            this.startTimestamp = startTimestamp;
        }

        public String getQuestionType() {
            return questionType;
        }

        public void setQuestionType(String questionType) {
            this.questionType = questionType;
        }

        public String getExamId() {
            return examId;
        }

        public void setExamId(String examId) {
            this.examId = examId;
        }

        public String getQuestionId() {
            return questionId;
        }

        public void setQuestionId(String questionId) {
            this.questionId = questionId;
        }
    }
}
