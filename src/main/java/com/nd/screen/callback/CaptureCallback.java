package com.nd.screen.callback;

import com.nd.screen.event.MouseEvent;

/**
 * The capture of a host app that registers with NativeScreenCapture.startScreenCaptureActivityForICR:
 * below API 21 it starts and stops the capture in place of ScreencastActivityForKitKat; it gets the
 * teacher's remote mouse events.
 */
public interface CaptureCallback {

    void start(int width, int height, int frameRate, int bitRate, CaptureDataCallback dataCallback);

    void stop();

    void onMouseEvent(MouseEvent[] mouseEvents);
}
