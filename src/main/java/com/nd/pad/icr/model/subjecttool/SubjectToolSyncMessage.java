/*
 * Wraps a sync message read from JSON and decides whether it can be accepted. A caller gets an
 * instance from fromJson and then calls isValid, which checks source and type first and checks the
 * nested SyncValue only when those pass. Each failed check logs the offending field under TAG and
 * makes the result false. The checks only read fields and never change them, so isValid can be
 * called repeatedly with the same result.
 */
package com.nd.pad.icr.model.subjecttool;

import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.JsonUtils2;
import com.nd.pad.icr.utils.StringUtils2;
import com.nd.pad.icr.utils.log.LogTag;

public class SubjectToolSyncMessage {
    /**
     * MSG_TYPE_START and MSG_TYPE_STOP are the only type values the checks accept. A start message
     * also needs a non-negative startTimestamp.
     */
    public static final String MSG_TYPE_START = "start";
    public static final String MSG_TYPE_STOP = "stop";
    /**
     * This is the only source value accepted. The comparison uses equals, so it is case-sensitive
     * and "app" is rejected.
     */
    private static final String SOURCE_TYPE_APP = "APP";
    private static final LogTag[] TAG  = new LogTag[]{LogTag.SUBJECTTOOL_SYNC};
    
    private String source;
    private String type;
    private SyncValue value;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(SyncValue value) {
        this.value = value;
    }

    public SyncValue getValue() {
        return value;
    }

    /**
     * The parsed object is not validated here, so call isValid before trusting any field.
     */
    public static SubjectToolSyncMessage fromJson(String json) {
        return JsonUtils2.fromJson(json, SubjectToolSyncMessage.class);
    }
    
    /**
     * The checks short-circuit, so value is inspected and logged only for a message whose source
     * and type already passed. The method returns true only when both stages return true.
     */
    public boolean isValid() {
        boolean result = isSourceAndTypeValid();
        if (result) {
            result = isOtherValid();
        }
        return result;
    }
    
    /**
     * The checks are nested and run in this order: source is not blank, source equals "APP", type
     * is not blank, type is start or stop. The first check that fails logs and leaves the result
     * false. For example, source "APP" with type "pause" logs the type error and returns false.
     */
    private boolean isSourceAndTypeValid() {
        boolean result = false;
        if (StringUtils2.isNotBlank(source)) {
            if (SOURCE_TYPE_APP.equals(source)) {
                if (StringUtils2.isNotBlank(type)) {
                    if (MSG_TYPE_START.equals(type) || MSG_TYPE_STOP.equals(type)) {
                        IcrLog.logTaggedDebugFile(TAG, "source和type 字段正常");
                        result = true;
                    } else {
                        IcrLog.logTaggedError(TAG, "type字段异常:" + type);
                    }
                } else {
                    IcrLog.logTaggedError(TAG, "type 字段为空");
                }
            } else {
                IcrLog.logTaggedError(TAG, "source字段异常:" + source);
            }
        } else {
            IcrLog.logTaggedError(TAG, "source 字段为空");
        }
        return result;
    }
    
    /**
     * The result starts true and any failed check sets it to false. Value must be non-null, and
     * message, syncId and pageName must each be non-blank. After that the type decides what else
     * is needed. eventName, eventData and result are never checked.
     */
    private boolean isOtherValid() {
        boolean result = true;
        if (value != null) {
            if (StringUtils2.isNotBlank(value.getMessage())) {
                if (StringUtils2.isNotBlank(value.getSyncId())) {
                    if (StringUtils2.isNotBlank(value.getPageName())) {
                        if (MSG_TYPE_START.equals(type)) {
                            // Zero passes because the test is inclusive. startTimestamp is a
                            // primitive long, so it is 0 when never set and is accepted. A value
                            // of -1 fails, and a stop message ignores this field entirely.
                            if (0 <= value.getStartTimestamp()) {
                                IcrLog.logTaggedDebugFile(TAG, "value对象正常");
                            } else {
                                IcrLog.logTaggedError(TAG, "startTimestamp字段异常:" + value.getStartTimestamp());
                                result = false;
                            }
                        } else if (MSG_TYPE_STOP.equals(type)) {
                            IcrLog.logTaggedDebugFile(TAG, "value对象正常");
                        } else {
                            IcrLog.logTaggedError(TAG, "type字段异常:" + type);
                            result = false;
                        }
                    } else {
                        IcrLog.logTaggedError(TAG, "value-pageName字段为空");
                        result = false;
                    }
                } else {
                    IcrLog.logTaggedError(TAG, "value-syncId字段为空");
                    result = false;
                }
            } else {
                IcrLog.logTaggedError(TAG, "value-message字段为空");
                result = false;
            }
        } else {
            IcrLog.logTaggedError(TAG, "数据异常:value为空");
            result = false;
        }
        return result;
    }
    
    

    /**
     * This is the payload of the message. The validation reads only message, syncId and pageName,
     * plus startTimestamp when the type is start.
     */
    public static class SyncValue {
        
        /**
         * No validation reads this flag; it is carried with its setter and getter only.
         */
        private boolean result;
        
        
        /**
         * 返回的消息
         */
        private String message;
        /**
         * 同步内容id
         */
        private String syncId;
        /**
         * 同步内容名称
         */
        private String pageName;
        /**
         * 同步payload
         */
        private String eventName;
        
        /**
         * The checks never look at this field, so it may be null in a message that passes isValid.
         */
        private String eventData;
        
        /**
         * 操作时间,start时需要
         */
        private long startTimestamp;
        
        public void setResult(boolean result) {
            this.result = result;
        }
        public void setMessage(String message) {
            this.message = message;
        }
        public void setSyncId(String syncId) {
            this.syncId = syncId;
        }
        public void setPageName(String pageName) {
            this.pageName = pageName;
        }
        public void setStartTimestamp(long startTimestamp) {
            this.startTimestamp = startTimestamp;
        }
        public void setEventName(String eventName) {
            this.eventName = eventName;
        }
        public void setEventData(String eventData) {
            this.eventData = eventData;
        }
        
        
        public boolean isResult() {
            return result;
        }
        public String getMessage() {
            return message;
        }
        public String getSyncId() {
            return syncId;
        }
        public String getPageName() {
            return pageName;
        }
        public long getStartTimestamp() {
            return startTimestamp;
        }
        public String getEventName() {
            return eventName;
        }
        public String getEventData() {
            return eventData;
        }
    }
}
