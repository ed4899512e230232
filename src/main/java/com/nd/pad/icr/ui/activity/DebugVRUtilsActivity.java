/*
 * Debug screen that launches VR apps by package name, lists installed apps, and plays or
 * uninstalls each one from its row. The typed package name is saved to the default shared
 * preferences and restored on the next launch; the duration field starts from a stored value. Each
 * play posts stopPlaybackTask on handler, which exits playingPackage after the duration in
 * seconds. Each action first checks that VRPlayerHelper reports READY. Uninstall callbacks and the
 * refresh button reload installedApps and notify packageAdapter.
 */
package com.nd.pad.icr.ui.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.model.StoragePaths;
import com.nd.pad.icr.utils.SharedPrefsProvider;
import com.nd.pad.icr.utils.StringUtils2;
import com.nd.pad.icr.utils.ToastUtils;
import com.nd.pad.icr.utils.VRPlayerHelper;
import com.nd.pad.vrclass.R;

import java.util.LinkedList;
import java.util.List;

/**
 * VR工具测试界面
 */
public class DebugVRUtilsActivity extends Activity {
    private EditText packageEdit;
    private EditText durationEdit;
    private ListView resourceList;
    /**
     * Replaced as a whole by getInstalledApps rather than changed in place; the adapter reads this
     * field directly.
     */
    private List<PackageInfo> installedApps;
    private PackageAdapter packageAdapter;
    /**
     * The last package passed to playResource; the stop timer exits whatever this holds when it
     * fires.
     */
    private String playingPackage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vr_debug);
        packageEdit = (EditText) findViewById(R.id.et_package_name);
        // Restores the last played package name, or the shown default when none has been saved.
        String path = SharedPrefsProvider.getDefaultSharedPreference().getString("VR_PACKAGE_NAME", "com.lorletix.UnitySample");
        packageEdit.setText(path);
        durationEdit = (EditText) findViewById(R.id.et_end_count);
        // Duration in seconds, defaulting to 15 when the key is absent; this screen only reads it.
        int time = SharedPrefsProvider.getDefaultSharedPreference().getInt("VR_TIME_MAX", 15);
        durationEdit.setText(time + "");
        resourceList = (ListView) findViewById(R.id.vr_resource_list);
        final View playBtn = findViewById(R.id.btn_playvr);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String packageName = packageEdit.getText().toString();
                // The name is stored before playing, so it is restored on the next launch even if
                // the service is not READY.
                if (StringUtils2.isNotBlank(packageName)) {
                    SharedPrefsProvider.getDefaultSharedPreference()
                            .edit()
                            .putString("VR_PACKAGE_NAME", packageName)
                            .apply();
                    playPackage(packageName);
                } else {
                    ToastUtils.showToast(AppApplication.getAppContext(), "包名为空！", false);
                }
            }
        });
        final View refreshBtn = findViewById(R.id.btn_refresh);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VRPlayerHelper.getCurServiceState().equals(VRPlayerHelper.ServiceState.READY)) {
                    installedApps = VRPlayerHelper.getInstalledApps();
                    packageAdapter.notifyDataSetChanged();
                }
            }
        });
        // The adapter is attached to an empty list, which is filled here only if the service is
        // already READY; otherwise only refresh or an uninstall callback loads it.
        installedApps = new LinkedList<PackageInfo>();
        packageAdapter = new PackageAdapter();
        resourceList.setAdapter(packageAdapter);
        if (VRPlayerHelper.getCurServiceState().equals(VRPlayerHelper.ServiceState.READY)) {
            installedApps = VRPlayerHelper.getInstalledApps();
        }
        findViewById(R.id.btn_start_debug_install).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the download directory with a trailing slash.
                VRPlayerHelper.launchTraceView(StoragePaths.downloadDir + "/");
            }
        });
    }

    private Handler handler = new Handler();
    /**
     * Shows a toast, then exits playingPackage; a blank playingPackage only shows the failure
     * toast.
     */
    private Runnable stopPlaybackTask = new Runnable() {
        @Override
        public void run() {
            ToastUtils.showToast(AppApplication.getAppContext(), "关闭VR播放", false);
            String packageName = playingPackage;
            if (StringUtils2.isNotBlank(packageName)) {
                VRPlayerHelper.exitResource(packageName);
            } else {
                ToastUtils.showToast(AppApplication.getAppContext(), "停止失败，包名为空", false);
            }

        }
    };

    private void playPackage(String packageName) {
        // Default of 200 seconds. The duration is parsed only when the package field is non-blank,
        // even when the name comes from a list row. A parse failure or a blank field rewrites the
        // field to 200; for example, the duration text "x" gives end 200.
        int end = 200;
        if (StringUtils2.isNotBlank(packageEdit.getText().toString())) {
            try {
                end = Integer.parseInt(durationEdit.getText().toString());
            } catch (Exception e) {
                durationEdit.setText(new StringBuilder().append("").append(end));
            }
        } else {
            durationEdit.setText(new StringBuilder().append("").append(end));
        }

        if (VRPlayerHelper.getCurServiceState().equals(VRPlayerHelper.ServiceState.READY)) {
            ToastUtils.showToast(AppApplication.getAppContext(), "播放VR：" + packageName, false);
            // Unlike media playback, no extras are put in the Bundle.
            VRPlayerHelper.playResource(packageName, new Bundle());
            playingPackage = packageName;
            // Any earlier stop task is removed first, so only the latest play's timer remains. It
            // exits whatever playingPackage holds when it fires. For example, 15 becomes 15000 ms.
            handler.removeCallbacks(stopPlaybackTask);
            handler.postDelayed(stopPlaybackTask, end * 1000);
        } else {

            ToastUtils.showToast(AppApplication.getAppContext(), "VR助手服务状态异常：" + VRPlayerHelper.getCurServiceState().name() + ";保存数据和状态等待服务恢复", false);
        }

    }

    private class PackageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 when the list is null; getItem and getView index the list directly.
            return installedApps == null ? 0 : installedApps.size();
        }

        @Override
        public Object getItem(int position) {
            return installedApps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PackageViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(DebugVRUtilsActivity.this).inflate(R.layout.item_vr_resource, null);
                holder = new PackageViewHolder();
                convertView.setTag(holder);
                holder.packageNameView = (TextView) convertView.findViewById(R.id.tv_vr_package_name);
                holder.versionView = (TextView) convertView.findViewById(R.id.tv_vr_version);
                holder.playButton = (Button) convertView.findViewById(R.id.btn_vr_play);
                holder.uninstallButton = (Button) convertView.findViewById(R.id.btn_uninstall);
            } else {
                holder = (PackageViewHolder) convertView.getTag();
            }
            // Listeners are rebound on every call so a recycled row acts on this position's
            // package. Here packageName is shown and used whole.
            final PackageInfo packageInfo = installedApps.get(position);
            holder.packageNameView.setText(packageInfo.packageName);
            holder.versionView.setText(packageInfo.versionName);
            holder.playButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (VRPlayerHelper.getCurServiceState().equals(VRPlayerHelper.ServiceState.READY)) {
                        playPackage(packageInfo.packageName);
                    } else {
                        ToastUtils.showToast(DebugVRUtilsActivity.this, "VR助手状态：" + VRPlayerHelper.getCurServiceState().name(), true);
                    }

                }
            });
            holder.uninstallButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (VRPlayerHelper.getCurServiceState().equals(VRPlayerHelper.ServiceState.READY)) {
                        // Uninstalls by the full package name; the completion callback reloads the
                        // list only if the service is still READY.
                        VRPlayerHelper.uninstall(packageInfo.packageName,
                                new VRPlayerHelper.ResultListener() {

                                    @Override
                                    public void onServiceReady() {

                                    }

                                    @Override
                                    public void onServiceDisconnected() {

                                    }

                                    @Override
                                    public void onInstalled(String packageName, int resultCode, String key) {

                                    }

                                    @Override
                                    public void onUninstalled(String packageName) {
                                        ToastUtils.showToast(DebugVRUtilsActivity.this, "卸载完成", true);
                                        if (VRPlayerHelper.getCurServiceState().equals(VRPlayerHelper.ServiceState.READY)) {

                                            installedApps = VRPlayerHelper.getInstalledApps();
                                            packageAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                    } else {
                        ToastUtils.showToast(DebugVRUtilsActivity.this, "VR助手状态：" + VRPlayerHelper.getCurServiceState().name(), true);
                    }

                }
            });

            return convertView;
        }

        /**
         * Caches the row's views, stored as the view tag, so recycled rows skip findViewById.
         */
        private class PackageViewHolder {
            public TextView packageNameView;
            public TextView versionView;
            public Button playButton;
            public Button uninstallButton;
        }
    }


}
