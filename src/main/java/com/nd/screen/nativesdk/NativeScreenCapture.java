/*
 * Drives screen casting through a native module. The static block binds the native library, and
 * startScreenCaptureActivity opens the platform capture activity. startScreenCast and
 * stopScreenCast then record the wanted state and queue the real start or stop on one background
 * thread. The API level picks the backend: ScreencastActivity from 21, and on 19 and 20 either
 * ScreencastActivityForKitKat or a caller-supplied CaptureCallback. In the receive direction,
 * incoming video goes to AdhocScreenPlayerSource and mouse events go to the callback. All state is
 * static, so the class acts as a process-wide singleton, and pause and resume do nothing until a
 * start task has once completed without an exception.
 */
package com.nd.screen.nativesdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.nd.eci.sdk.lib.libadhoc;
import com.nd.eci.sdk.log.AppLogger;
import com.nd.screen.callback.CaptureCallback;
import com.nd.screen.callback.CaptureDataCallback;
import com.nd.screen.activity.ScreencastActivity;
import com.nd.screen.activity.ScreencastActivityForKitKat;
import com.nd.screen.source.AdhocScreenPlayerSource;
import com.nd.screen.event.MouseEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.exception.ExceptionUtils;

public class NativeScreenCapture {
    public static final String TAG = "NativeScreenCapture";
	static {
	    // initJNI runs before the module library loads. If loading or the class-init call fails,
	    // the error is only logged: the class still loads, but its native methods stay unbound, so
	    // calling them throws UnsatisfiedLinkError.
	    libadhoc.initJNI();
		try{
			System.loadLibrary("adhoc_screencast_module");
			native_screen_capture_class_init();
		}catch(UnsatisfiedLinkError ule){
			AppLogger.errorWithTag("NativeScreenCapture", ule.getMessage());
		}


    }

	
	public static native void native_screen_capture_class_init();

	public static native long native_sendScreenVideoStream(byte[] data, int len);
	
	/**
	 * Set by either start-activity method; onVideoReceivePrepared reports whether it has been set.
	 */
	private static Context sContext;
	private static CaptureCallback sCallback;
	/**
	 * Passed to the player source when video arrives; only startScreenCaptureActivity sets it.
	 */
	private static String packageName;
	
    /**
     * Last parameters given to startScreenCast, reused by resumeScreenCast.
     */
    private static int sWidth;
    private static int sHeight;
    private static int sFrameRate;
    private static int sBitRate;
    /**
     * API level parsed from the SDK string, e.g. "21" gives 21; every branch compares it against
     * 21 and 19.
     */
    private static int sysVersion = Integer.parseInt(Build.VERSION.SDK);
    /**
     * Turns true once a start task finishes its try block without an exception, is never reset in
     * the code shown, and gates pause and resume.
     */
    private static boolean sIsParamInit = false;
    /**
     * Wanted state; the start retry loop stops as soon as this turns false.
     */
    private static boolean sRunning = false;
    /**
     * One worker thread, so start and stop tasks run one at a time in the order they were
     * submitted, off the caller's thread.
     */
    private static ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    
    /**
     * Restarts with the stored parameters; does nothing before the first successful start.
     */
    public static void resumeScreenCast() {
        if (sIsParamInit) {
            startScreenCast(sWidth, sHeight, sFrameRate, sBitRate);
        }
    }
    
    public static void pauseScreenCast() {
        if (sIsParamInit) {
            stopScreenCast();
        }
    }
    
    /**
     * The context is stored before the intent is sent. Below API 19 nothing is started, but
     * packageName is still recorded.
     */
    public synchronized static void startScreenCaptureActivity(Context context) {
        sContext = context;
        if (sysVersion >= 21) {
            Intent intent = new Intent(context, ScreencastActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            AppLogger.infoWithTag(TAG, "creating ScreencastService");
        } else if (sysVersion >= 19) {
            Intent intent = new Intent(context, ScreencastActivityForKitKat.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            AppLogger.infoWithTag(TAG, "creating ScreencastServiceForKitKat");
        } else {
            AppLogger.infoWithTag(TAG, "creating ScreencastService failed, sysver "  + sysVersion);
        }
        packageName = context.getPackageName();
    }
    
    /**
     * Stores the parameters and returns true at once; the actual start happens later on the
     * executor, so true does not mean capture is running.
     */
    public synchronized static boolean startScreenCast(int width, int height, int frameRate, int bitRate) {
        sWidth = width;
        sHeight = height;
        sFrameRate = frameRate;
        sBitRate = bitRate;
        sRunning = true;
        doStartScreenCast(sWidth, sHeight, sFrameRate, sBitRate);
        return true;
    }
    
    /**
     * sRunning is cleared before the stop is queued, so a pending start retry will not resubmit
     * itself.
     */
    public synchronized static boolean stopScreenCast() {
        AppLogger.debugWithTag(TAG, "stopScreenCast ");
        sRunning = false;
        doStopScreenCast();
        return true;
    }
    
    private static void doStartScreenCast(final int width, final int height, final int frameRate, final int bitRate) {
        AppLogger.debugWithTag(TAG, "doStartScreencast , sRunning " + sRunning);
        // When stopScreenCast has already run, no task is queued.
        if (sRunning) {
            sExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (sysVersion >= 21) {
                            ScreencastActivity.getInstance().start(width, height, frameRate, bitRate);
                        } else if (sysVersion >= 19) {
                            // On API 19–20 a registered ICR callback takes over starting and
                            // receives the shared empty data callback.
                            if (sIsCaptureForICR && sCallback != null) {
                                sCallback.start(width, height, frameRate, bitRate, getCaptureDataCallbackInstance());
                            } else {
                                ScreencastActivityForKitKat.getInstance().start(width, height, frameRate, bitRate);
                            }
                        } else {
                            AppLogger.infoWithTag(TAG, "start screencast failed, sysver " + sysVersion);
                        }
                        AppLogger.infoWithTag(TAG, "startScreenCast : width = " + width + ", height = " + height + ", framerate = " + frameRate + " success");
                        sIsParamInit = true;
                    } catch (Exception e) {
                        AppLogger.warnWithTag(TAG, "startScreenCast : width = " + width + ", height = " + height + ", framerate = " + frameRate + " failed, " + ExceptionUtils.getFullStackTrace(e));
                        // After logging, the task waits 300 ms and calls doStartScreenCast again.
                        // That call re-checks sRunning, so retries go on until a start succeeds or
                        // stopScreenCast runs.
                        try {
                            Thread.currentThread().sleep(300);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        // Takes the same lock as startScreenCast and stopScreenCast, so the retry
                        // reads sRunning consistently with them.
                        synchronized (NativeScreenCapture.class) {
                            doStartScreenCast(width, height, frameRate, bitRate);
                        }
                    }
                }
                
            });
        }

    }

    private static void doStopScreenCast(){
        // Stop failures are logged and not retried; unlike start, this is queued whatever sRunning
        // holds.
        sExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (sysVersion >= 21) {
                        ScreencastActivity.getInstance().stop();
                    } else if (sysVersion >= 19) {
                        if (sIsCaptureForICR && sCallback != null) {
                            sCallback.stop();
                        } else {
                            ScreencastActivityForKitKat.getInstance().stop();
                        }
                    } else {
                        AppLogger.infoWithTag(TAG, "stop screencast failed, sysver " + sysVersion);
                    }
                    AppLogger.infoWithTag(TAG, "stopScreenCast  success");
                } catch (Exception e) {
                    AppLogger.warnWithTag(TAG, "stopScreenCast : failed, " + ExceptionUtils.getFullStackTrace(e));
                }
            }
        });
    }
	
	/**
	 * Starts the player source with the incoming stream size and the stored packageName; returns
	 * true only if a start-activity method has set the context.
	 */
	public static boolean onVideoReceivePrepared(int width, int height, int frameRate){
		AppLogger.debugWithTag(TAG, "onVideoReceivePrepared width = " + width + ",height = " + height + ",frameRate = " + frameRate);
		AdhocScreenPlayerSource.getInstance().start(width, height, frameRate, packageName);
		return sContext != null;
	}
	
	/**
	 * Hands each frame to the player source; the result is always false.
	 */
	public static boolean onVideoDataReceived(byte[] data){
        AdhocScreenPlayerSource.getInstance().pushFrame(data);
		return false;
	}	
	
	public static void stopPlayVideo(){
	    AppLogger.debugWithTag(TAG, "stopPlayVideo");
		AdhocScreenPlayerSource.getInstance().stop();
	}

	public static EmptyCaptureDataCallback getCaptureDataCallbackInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Adds no members of its own; one shared instance is handed to the ICR callback on start.
	 */
	private static class EmptyCaptureDataCallback implements CaptureDataCallback {

	}

	/**
	 * The instance is created when getCaptureDataCallbackInstance first uses this holder class.
	 */
	private static final class InstanceHolder {//单例
		private static final EmptyCaptureDataCallback INSTANCE = new EmptyCaptureDataCallback();
	}


	/**
	 * Set to true only by startScreenCaptureActivityForICR and never cleared in the code shown; it
	 * gates the callback paths in start, stop and onMouseEvent.
	 */
	private static boolean sIsCaptureForICR = false;
	/**
	 * From API 21 this starts the same activity as startScreenCaptureActivity and leaves
	 * packageName unset; the callback gets the mouse events. Below 21 nothing is started, and the
	 * callback also starts and stops the capture.
	 */
	public static void startScreenCaptureActivityForICR(Context context,CaptureCallback callback) {
		sContext = context;
		sIsCaptureForICR = true;
		sCallback = callback;
		if (sysVersion >= 21) {
			Intent intent = new Intent(context, ScreencastActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			AppLogger.infoWithTag(TAG, "creating ScreencastService");
		}

	}

	/**
	 * Builds one MouseEvent per button entry from parallel arrays, so the other three arrays need
	 * at least buttons.length entries or an ArrayIndexOutOfBoundsException is thrown. The events
	 * are dropped unless an ICR callback is registered.
	 */
	public static void onMouseEvent(int [] buttons,float [] xPostions,float [] yPostions,long [] timestamps){
		AppLogger.debug2("on mouse event arrive,size:" +buttons.length);
		MouseEvent[] mouseEvents = new MouseEvent[buttons.length];
		for (int i = 0; i< mouseEvents.length ; ++i){
			mouseEvents[i] = new MouseEvent(buttons[i],xPostions[i],yPostions[i],timestamps[i]);
		}
		if (sIsCaptureForICR && sCallback != null ) {
			sCallback.onMouseEvent(mouseEvents);
		}

	}
}
