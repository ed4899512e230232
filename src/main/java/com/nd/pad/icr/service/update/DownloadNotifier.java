/*
 * Shows one download-progress notification, under the package name as tag and id 1000001, built
 * from a custom RemoteViews layout. showDownloading posts a new notification with a shortened
 * title, setProgress updates its percent text and bar and reposts it, and dismiss cancels it. The
 * title is kept so setProgress can rebuild a dismissed notification.
 */
package com.nd.pad.icr.service.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.nd.pad.vrclass.R;

/**
 * 下载进度通知
 */

public class DownloadNotifier {

    private Context context;
    private NotificationManager notificationManager;
    /**
     * Titles longer than twice this value (26 characters) keep 13 characters from each end: a
     * 30-character name becomes its first 13, then "...", then its last 13.
     */
    private int titleEdgeLength = 13;
    private String title;
    private Notification notification;

    private String packageName;

    public DownloadNotifier(Context c) {
        this.context = c;
        notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        packageName = context.getPackageName();
    }

    /**
     * 文件名截取,超出titleEdgeLength*2的长度的文件名不显示中间的字符
     */
    public void showDownloading(String title) {
        // The unshortened title is stored, so a rebuild in setProgress shortens it again.
        this.title = title;
        // Cancelling first means each call posts a new notification and resets any progress shown.
        dismiss();

        notification = new Notification();
        notification.icon = android.R.drawable.stat_sys_download;
        notification.contentView = new RemoteViews(context.getPackageName()
                , R.layout.view_download_notification);

        if (!TextUtils.isEmpty(title) && title.length() > (titleEdgeLength << 1)) {

            int lastIndex = title.length();

            String t1 = title.substring(0, titleEdgeLength);
            String t2 = title.substring(lastIndex - 13, lastIndex);
            title = t1 + "..." + t2;
        }

        notification.contentView.setTextViewText(R.id.txt_title, title);
        notificationManager.notify(packageName, 1000001, notification);
    }

    /**
     * 更新进度
     */
    public void setProgress(int progress) {
        // After dismiss, a progress update rebuilds the notification from the saved title; with no
        // title yet the update is dropped.
        if (notification == null || notification.contentView == null) {
            if (TextUtils.isEmpty(title)) {
                return;
            } else {
                showDownloading(title);
            }
        }

        notification.contentView.setTextViewText(R.id.txt_progress, String.valueOf(progress) + "%");
        notification.contentView.setProgressBar(R.id.download_progressbar, 100, progress, false);
        notificationManager.notify(packageName, 1000001, notification);
    }

    /**
     * 取消
     */
    public void dismiss() {
        if (notification != null) {
            notificationManager.cancel(packageName, 1000001);
            notification = null;
        }
    }
}
