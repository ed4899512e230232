package com.nd.screen.activity;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.view.Surface;

/**
 * ScreencastActivity for API 19 and 20, which have no screen capture consent: a public virtual
 * display mirrors the screen, which needs the CAPTURE_VIDEO_OUTPUT permission of a system app.
 */
public class ScreencastActivityForKitKat extends ScreencastActivity {

    @Override
    protected void requestCapture() {
        moveTaskToBack(true);
    }

    @Override
    protected VirtualDisplay createDisplay(int width, int height, int dpi, Surface surface) {
        DisplayManager manager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        return manager.createVirtualDisplay(getClass().getSimpleName(), width, height, dpi, surface,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC);
    }
}
