package com.nd.smartcan.datalayer.tools;

import com.nd.smartcan.datalayer.interfaces.ICallbackable;

/**
 * A receiver of a notification with the object it was registered with.
 */
public class ActionCallBack {

    private final ICallbackable mCallback;
    private final Object mUserObject;

    public ActionCallBack(ICallbackable callback, Object userObject) {
        mCallback = callback;
        mUserObject = userObject;
    }
}
