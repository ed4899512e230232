package com.nd.screen.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.nd.screen.nativesdk.NativeScreenCapture;
import com.nd.screen.sdk.IScreencastCallback;

public class ScreenCastService extends Service {

    /**
     * One stub is shared by every bound client. Pause and resume act only after a start task has
     * finished.
     */
    IScreencastCallback.Stub screencastStub = new IScreencastCallback.Stub() {
        
        @Override
        public void resumeScreencast() {
            NativeScreenCapture.resumeScreenCast();
        }
        
        @Override
        public void pauseScreencast() {
            NativeScreenCapture.pauseScreenCast();
        }
    };
    
    @Override
    public IBinder onBind(Intent i) {
        return screencastStub;
    }

    @Override
    public void onCreate() {
        super.onCreate();
                
        // Application context is passed because it is stored statically and outlives this service.
        NativeScreenCapture.startScreenCaptureActivity(this.getApplicationContext());
    }

}
