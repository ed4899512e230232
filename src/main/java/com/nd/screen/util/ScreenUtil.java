/*
 * Display helpers that report screen size in portrait orientation whatever the current rotation,
 * plus density and a fixed notification height.
 */
package com.nd.screen.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

public class ScreenUtil {

    private static final String tag = ScreenUtil.class.getSimpleName();

    private static int cachedWidth = 0;
    private static int cachedHeight = 0;
    private static float cachedDensity = 0f;
    private static float cachedScaledDensity = 0f;

    /**
     * With a null context, an error is logged and default-constructed metrics are returned.
     * Otherwise width and height are set so the shorter side is the width: a 1920x1080 landscape
     * display gives widthPixels 1080 and heightPixels 1920. The other fields keep the values from
     * display.getMetrics.
     */
    public static DisplayMetrics getMetrics(Context ctx) {
        DisplayMetrics metrics = new DisplayMetrics();
        if (ctx == null) {
            Log.e("ScreenUtil.getMetrics", "ApplicationContext is null!");
            return metrics;
        }
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        boolean isPortrait = display.getWidth() < display.getHeight();
        int width = isPortrait ? display.getWidth() : display.getHeight();
        int height = isPortrait ? display.getHeight() : display.getWidth();
        metrics.widthPixels = width;
        metrics.heightPixels = height;
        return metrics;
    }

    /**
     * Goes through getMetrics, so a null context yields the default-constructed densityDpi.
     */
    public static int getDensityDpi(Context ctx) {
        return getMetrics(ctx).densityDpi;
    }

    /**
     * A constant that does not depend on the device.
     */
    public static int getNotificationHeight() {
        return 25;
    }

}
