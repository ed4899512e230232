package com.nd.screen.callback;

/**
 * Handed to CaptureCallback.start with the capture's parameters. The host app sends its encoded
 * frames with NativeScreenCapture.native_sendScreenVideoStream.
 */
public interface CaptureDataCallback {
}
