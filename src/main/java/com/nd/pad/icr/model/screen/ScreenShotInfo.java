package com.nd.pad.icr.model.screen;

public class ScreenShotInfo {
    /* current screenshot of screen bytes */
    private byte[] screenShotData;

    /* current screenshot of screen bytes md5 */
    private String screenshotMd5;

    public String getScreenshotMd5() {
        return screenshotMd5;
    }

    public void setScreenshotMd5(String screenshotMd5) {
        this.screenshotMd5 = screenshotMd5;
    }

    /**
     * The array is returned and stored as is. screenshotMd5 is not recomputed when the data
     * changes.
     */
    public byte[] getScreenShotData() {
        return screenShotData;
    }

    public void setScreenShotData(byte[] screenShotData) {
        this.screenShotData = screenShotData;
    }
}
