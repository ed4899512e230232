package com.nd.smartcan.frame.exception;

import com.nd.smartcan.core.restful.ExtraErrorInfo;
import com.nd.smartcan.core.restful.ResourceException;
import com.nd.smartcan.core.restful.Status;
import com.nd.smartcan.datalayer.exception.SdkException;

/**
 * A failed DAO call: the status and server error info of the request, or a code and message.
 */
public class DaoException extends Exception {
    private static final long serialVersionUID = 1L;

    private final Status mStatus;
    private final ExtraErrorInfo mExtraErrorInfo;

    /**
     * Keeps the ResourceException as the cause, with its status and error info.
     */
    public DaoException(ResourceException e) {
        super(e.getMessage(), e);
        mStatus = e.getStatus();
        mExtraErrorInfo = e.getExtraErrorInfo();
    }

    /**
     * Keeps the SdkException as the cause, with its code.
     */
    public DaoException(SdkException e) {
        super(e.getMessage(), e);
        mStatus = new Status(e.getCode(), e.getMessage());
        mExtraErrorInfo = null;
    }

    public DaoException(int code, String message) {
        super(message);
        mStatus = new Status(code, message);
        mExtraErrorInfo = null;
    }

    public Status getStatus() {
        return mStatus;
    }

    public ExtraErrorInfo getExtraErrorInfo() {
        return mExtraErrorInfo;
    }
}
