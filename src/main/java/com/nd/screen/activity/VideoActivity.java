/*
 * Plays an H.264 stream on a full-screen SurfaceView by feeding event-bus frames into a MediaCodec
 * decoder that renders straight to the surface. The decoder is built or rebuilt in two places: on
 * every surfaceChanged, and lazily in decodeFrame once an SPS or PPS unit has been captured. Each
 * incoming frame fills one input buffer, and at most one output buffer is then dequeued and
 * rendered. A stop request unregisters from the bus, finishes the activity and waits up to 3 s on
 * stopLock for onDestroy to release the decoder and notify.
 */
package com.nd.screen.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.nd.eci.sdk.events.EventBusHolder;
import com.nd.eci.sdk.log.AppLogger;
import com.nd.screen.util.ActivityRegistry;
import com.nd.screen.event.FrameEvent;
import com.nd.screen.event.StopPlayEvent;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 播放 视频
 */

public class VideoActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Null until initDecoder succeeds; replaced on each rebuild and released in onDestroy, both
     * under the monitor on this.
     */
    private MediaCodec decoder;
    private SurfaceHolder holder;
    private SurfaceView surfaceView;

    /**
     * Whole NAL units, start code included, held by reference and passed as csd-1 (pps) and csd-0
     * (sps) when the decoder is built; they are only captured while decoder is null.
     */
    private byte[] pps;
    private byte[] sps;
    private ByteBuffer inputBuffer;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Width and height come from the launching intent, default 1280x720, and size the AVC format
     * in initDecoder.
     */
    private int width;
    private int height;
    private int frameRate;
    private boolean decoderPending;
    private boolean surfaceReady;

    /**
     * Pairs stopPlay's timed wait with the notify at the end of onDestroy.
     */
    private Object stopLock = new Object();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        surfaceView = new SurfaceView(this);
        holder = surfaceView.getHolder();
        // The callback is added before the view is shown, so surfaceChanged reaches this activity
        // and builds the first decoder.
        holder.addCallback(this);
        setContentView(surfaceView);

        AppLogger.debugWithTag("VideoActivity", "onCreate ver = 1, surfaceHolder = " + holder);

        EventBusHolder.getEventbus().register(this);

        // The dimensions are read here so they are set before the first decoder is configured.
        readIntentExtras();
        ActivityRegistry.register(this);
    }

    private void readIntentExtras() {
        Intent args = getIntent();
        if (args != null) {
            width = args.getIntExtra("width", 1280);
            height = args.getIntExtra("height", 720);
            frameRate = args.getIntExtra("frame_rate", 30);
        } else {
            width = 1280;
            height = 720;
            frameRate = 30;
        }
        decoderPending = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        AppLogger.debugWithTag("VideoActivity", "surfaceCreated surfaceHolder = " + holder);
        surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        AppLogger.debugWithTag("VideoActivity", "surfaceChanged format = " + format + " width = " + width + " height = " + height);

        // Every surface change discards the current codec and builds a new one with whatever
        // sps/pps are known, which may be none yet.
        initDecoder();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        AppLogger.debugWithTag("VideoActivity", "surfaceDestoryed surfaceHolder = " + holder);
        surfaceReady = false;
    }

    /**
     * Synchronized with onDestroy's release block. An IOException from createDecoderByType leaves
     * decoder null, so start is skipped; other exceptions from configure are not caught here.
     */
    private synchronized void initDecoder() {
        MediaFormat mediaFormat = null;

        AppLogger.debugWithTag("VideoActivity", "initMediaConfig");

        mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);

        if (sps != null) {
            mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
        }
        if (pps != null) {
            mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
        }
        String mine = mediaFormat.getString(MediaFormat.KEY_MIME);

        try {
            // The old codec is released first so only one codec is bound to the surface.
            if (decoder != null) {
                decoder.release();
                decoder = null;
            }
            decoder = MediaCodec.createDecoderByType(mine);
            AppLogger.debugWithTag("VideoActivity", "mediacodec with surfaceholder = " + holder);

            decoder.configure(mediaFormat, holder.getSurface(), null, 0);
        } catch (IOException e) {
            AppLogger.errorWithTag("VideoActivity", "create mediacodec failed. " + e.getLocalizedMessage());
        }

        if (decoder != null) {
            decoder.start();
        }
        bufferInfo = new MediaCodec.BufferInfo();
    }


    /**
     * The negative INFO_* codes mean no buffer is available; any other index is a decoded frame,
     * released with render=true so it is drawn. Callers ignore the result.
     */
    private boolean renderOutputBuffer(int index) {
        boolean rendered = false;
        switch (index) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                break;
            default:
                decoder.releaseOutputBuffer(index, true);
                rendered = true;
                break;
        }
        return rendered;
    }

    /**
     * Null payloads are skipped; any exception while decoding is printed and swallowed, so one bad
     * frame does not stop later ones.
     */
    public void onEventMainThread(FrameEvent event) {
        if (event.getData() != null) {
            try {
                decodeFrame(event.getData());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onEvent(StopPlayEvent stopPlayEvent) {
        stopPlay();
    }

    /**
     * Before a decoder exists, frames are dropped until one is an SPS or PPS. For example, a frame
     * starting 00 00 00 01 67 has 0x67 & 0x1f = 7, so it is stored as sps, the decoder is built,
     * and the same frame is then queued.
     */
    private void decodeFrame(byte[] data) {
        if (decoder == null) {
            if (isSpsNal(data)) {
                setSps(data);
            }
            if (isPpsNal(data)) {
                setPps(data);
            }
            if (sps != null || pps != null) {
                initDecoder();
            } else {
                return;
            }
        }

        if (data == null || data.length == 0) {
            return;
        }
        // The timeout is in microseconds; if no input buffer frees up within 1 ms, the frame is
        // dropped.
        int index = decoder.dequeueInputBuffer(1000);
        if (index >= 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                inputBuffer = decoder.getInputBuffer(index);
            } else {
                inputBuffer = decoder.getInputBuffers()[index];
            }

            inputBuffer.clear();
            inputBuffer.put(data, 0, data.length);
            // Every frame is queued with presentation time 0 and no flags.
            decoder.queueInputBuffer(index, 0, data.length, 0, 0);
            // Only one output is pulled per input, so rendered frames can trail the input by
            // several buffers.
            int outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 1000);

            renderOutputBuffer(outputIndex);
        }

    }

    // NAL unit type follows the 4-byte start code
    private boolean isSpsNal(byte[] data) {
        if (data != null && data.length > 4 && (data[4] & 0x1f) == 0x07) {
            return true;
        }
        return false;
    }

    private boolean isPpsNal(byte[] data) {
        if (data != null && data.length > 4 && (data[4] & 0x1f) == 0x08) {
            return true;
        }
        return false;
    }

    private void setSps(byte[] data) {
        // The array is stored by reference, not copied.
        sps = data;
    }

    private void setPps(byte[] data) {
        pps = data;
    }


    /**
     * Back and Home are consumed by returning true, so Back does not close the player; all other
     * keys get default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

        } else if (keyCode == KeyEvent.KEYCODE_HOME) {

        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        AppLogger.debugWithTag("VideoActivity", "onDestroy");
        EventBusHolder.getEventbus().unregister(this);
        holder.removeCallback(this);
        // This shares the lock with initDecoder, so a rebuild cannot run while the codec is being
        // released.
        synchronized (this) {
            if (decoder != null) {
                decoder.release();
            }
        }
        ActivityRegistry.unregister(this);
        super.onDestroy();
        // The notify comes after the rest of teardown, so a thread waiting in stopPlay resumes
        // only once the decoder is released.
        synchronized (stopLock) {
            AppLogger.debugWithTag("VideoActivity", "destroy notify");
            stopLock.notify();
        }
    }

    /**
     * Unregistering first stops further frames from arriving. finish only requests destruction, so
     * the thread then waits up to 3000 ms for onDestroy's notify; an interrupt ends the wait
     * early.
     */
    private void stopPlay() {
        AppLogger.debugWithTag("VideoActivity", "doStopPlay");
        EventBusHolder.getEventbus().unregister(this);
        finish();
        synchronized (stopLock) {
            try {
                AppLogger.debugWithTag("VideoActivity", "waiting destroy");
                stopLock.wait(3000);
                AppLogger.debugWithTag("VideoActivity", "waiting destroy finished");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

}
