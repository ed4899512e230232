/*
 * A bound service that, when created, opens the screen capture activity and a player for incoming
 * casts. It hands clients a Binder whose pause and resume calls map to
 * NativeScreenCapture.pauseScreenCast and resumeScreenCast.
 */
package com.nd.screen.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.nd.eci.sdk.log.AppLogger;
import com.nd.screen.nativesdk.NativeScreenCapture;
import com.nd.screen.sdk.IScreencastCallback;
import com.nd.screen.source.AdhocScreenPlayer;

import java.io.IOException;

public class ScreenCastService extends Service {

    private AdhocScreenPlayer player;

    /**
     * Both calls do nothing until a cast has started once, since NativeScreenCapture checks for
     * that first.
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
                
        NativeScreenCapture.startScreenCaptureActivity(this.getApplicationContext());
        // the player end of the teacher's cast (AdhocScreenPlayerSource)
        try {
            // If the player cannot be created, the service keeps running without one, and
            // onDestroy skips the close.
            player = new AdhocScreenPlayer(getApplicationContext());
        } catch (IOException e) {
            AppLogger.errorWithTag("ScreenCastService", "screen player not listening, " + e);
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.close();
        }
        super.onDestroy();
    }

}
