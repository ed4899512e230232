package com.nd.smartcan.datalayer.interfaces;

import android.os.Message;

/**
 * Handles a notification: message is the request, resultMsg carries the payload in obj.
 */
public interface ICallbackable {
    Object handleCallBack(Message message, Message resultMsg);
}
