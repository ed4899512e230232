package com.nd.screen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;

import com.nd.eci.sdk.log.AppLogger;
import com.nd.screen.nativesdk.NativeScreenCapture;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Casts this screen (API 21 and up): asks the user for screen capture, then stays in the
 * background. start mirrors the screen onto a virtual display whose surface feeds an H.264 encoder;
 * a thread hands each encoded buffer, the codec config (SPS and PPS) first, to
 * NativeScreenCapture.native_sendScreenVideoStream. NativeScreenCapture's worker retries start
 * until the instance exists and capture is allowed. When the system stops the capture, the user is
 * asked again.
 */
public class ScreencastActivity extends Activity {
    private static final String TAG = "ScreencastActivity";
    private static final int REQUEST_CAPTURE = 1;
    private static final int I_FRAME_INTERVAL_SECONDS = 1;

    private static ScreencastActivity instance;

    private MediaProjection projection;
    private MediaCodec encoder;
    private VirtualDisplay display;
    private Thread drainThread;
    private volatile boolean running;

    public static ScreencastActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        requestCapture();
    }

    protected void requestCapture() {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        MediaProjection granted = manager.getMediaProjection(resultCode, data);
        AppLogger.infoWithTag(TAG, "screen capture " + (granted == null ? "refused" : "allowed"));
        if (granted == null) {
            finish();
            return;
        }
        granted.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                projection = null;
                stop();
                if (!isDestroyed()) {
                    requestCapture();
                }
            }
        }, null);
        projection = granted;
        moveTaskToBack(true);
    }

    protected VirtualDisplay createDisplay(int width, int height, int dpi, Surface surface) {
        if (projection == null) {
            throw new IllegalStateException("screen capture not allowed yet");
        }
        return projection.createVirtualDisplay(TAG, width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
    }

    /** (Re)starts the capture with these parameters. */
    public synchronized void start(int width, int height, int frameRate, int bitRate) throws IOException {
        stop();
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_SECONDS);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            Surface surface = codec.createInputSurface();
            codec.start();
            display = createDisplay(width, height, getResources().getDisplayMetrics().densityDpi, surface);
        } catch (RuntimeException e) {
            codec.release();
            throw e;
        }
        encoder = codec;
        running = true;
        drainThread = new Thread(new Runnable() {
            @Override
            public void run() {
                drain(codec);
            }
        }, TAG);
        drainThread.start();
    }

    public synchronized void stop() {
        if (encoder == null) {
            return;
        }
        running = false;
        try {
            drainThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        display.release();
        encoder.stop();
        encoder.release();
        encoder = null;
        display = null;
    }

    private void drain(MediaCodec codec) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (running) {
            int index = codec.dequeueOutputBuffer(info, 10000);
            if (index < 0) {
                continue;
            }
            ByteBuffer buffer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? codec.getOutputBuffer(index) : codec.getOutputBuffers()[index];
            byte[] frame = new byte[info.size];
            buffer.position(info.offset);
            buffer.get(frame);
            codec.releaseOutputBuffer(index, false);
            if (frame.length > 0) {
                NativeScreenCapture.native_sendScreenVideoStream(frame, frame.length);
            }
        }
    }

    @Override
    protected void onDestroy() {
        stop();
        if (projection != null) {
            projection.stop();
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
