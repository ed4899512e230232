/*
 * Debug screen that installs VR media packages from the download directory, lists the installed
 * ones, and plays or uninstalls each one from its row. Each action first checks that
 * VRPlayerHelper reports READY; otherwise it only shows a toast naming the state. The install
 * button and the list rows feed file paths into installMedia and playMedia. Install and uninstall
 * callbacks reload installedPackages and notify mediaAdapter so the list follows. A successful
 * play records playingPath and posts stopPlaybackTask on handler, which later exits that resource
 * after the number of seconds typed in the end-time field.
 */
package com.nd.pad.icr.ui.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.model.StoragePaths;
import com.nd.pad.icr.utils.StringUtils2;
import com.nd.pad.icr.utils.ToastUtils;
import com.nd.pad.icr.utils.VRPlayerHelper;
import com.nd.pad.vrclass.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * VR媒资资源测试界面
 */
public class DebugVRMediaUtilsActivity extends Activity {

    /**
     * Set only after playResource succeeds and read by stopPlaybackTask when its timer fires, so a
     * newer play replaces the path that will be exited.
     */
    private String playingPath;//正在播放的资源路径
    private ListView resourceList;//vr资源列表
    /**
     * Replaced as a whole by getInstalledMediaFiles on load, refresh, install and uninstall rather
     * than changed in place. The adapter reads this field directly, so each replacement after the
     * adapter is attached is followed by notifyDataSetChanged.
     */
    private List<PackageInfo> installedPackages;//缓存的已安装VR资源
    private MediaAdapter mediaAdapter;

    /**
     * Holds a file name relative to StoragePaths.downloadDir, not a full path.
     */
    private EditText pathEdit;
    /**
     * Seconds before playback is stopped; playMedia falls back to 30 and rewrites the field when
     * it cannot use the text.
     */
    private EditText endTimeEdit;

    private RadioGroup playTypeGroup;//播放资源的类型
    private RadioGroup formatGroup;//文件格式


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vr_media_debug);
        initViews();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        pathEdit = (EditText) findViewById(R.id.et_path);
        endTimeEdit = (EditText) findViewById(R.id.et_end_time);
        resourceList = (ListView) findViewById(R.id.vr_resource_list);
        playTypeGroup = (RadioGroup) findViewById(R.id.rg_play_type);
        formatGroup = (RadioGroup) findViewById(R.id.rg_play_format);
        final View installBtn = findViewById(R.id.btn_install);
        installBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, entering "a.zip" installs downloadDir + separator + "a.zip"; a
                // blank field only shows a toast.
                if (StringUtils2.isNotBlank(pathEdit.getText().toString())) {
                    String path = StoragePaths.downloadDir + File.separator + pathEdit.getText().toString();
                    installMedia(path);
                } else {
                    ToastUtils.showToast(AppApplication.getAppContext(), "文件名为空。", false);
                }
            }
        });
        resourceList = (ListView) findViewById(R.id.vr_resource_list);
        installedPackages = new ArrayList<PackageInfo>();
        // The list is filled at start only when the service is already READY; otherwise it stays
        // empty until the refresh button or an install callback reloads it.
        if (VRPlayerHelper.getCurServiceState().equals(VRPlayerHelper.ServiceState.READY)) {
            installedPackages = VRPlayerHelper.getInstalledMediaFiles();
        }
        mediaAdapter = new MediaAdapter();
        resourceList.setAdapter(mediaAdapter);
        final View refreshBtn = findViewById(R.id.btn_refresh);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh does nothing when the service is not READY, so the previous list stays
                // on screen.
                if (VRPlayerHelper.getCurServiceState().equals(VRPlayerHelper.ServiceState.READY)) {
                    installedPackages = VRPlayerHelper.getInstalledMediaFiles();
                    mediaAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Passed to installMediaFile. Only onInstalled acts: it shows the package and result code,
     * then reloads the list so the new package appears, without checking the service state first.
     */
    VRPlayerHelper.ResultListener playerCallback = new VRPlayerHelper.ResultListener() {
        @Override
        public void onServiceReady() {
        }

        @Override
        public void onServiceDisconnected() {
        }

        @Override
        public void onInstalled(String packageName, int resultCode, String key) {
            ToastUtils.showToast(AppApplication.getAppContext(), "安装VR媒体资源：" + packageName + "code:" + resultCode, false);
            installedPackages = VRPlayerHelper.getInstalledMediaFiles();
            mediaAdapter.notifyDataSetChanged();
        }

        @Override
        public void onUninstalled(String key) {

        }

    };

    /**
     * 播放定时停止任务
     */
    private Handler handler = new Handler();

    /**
     * Runs on handler after the delay chosen in playMedia and exits whatever playingPath holds at
     * that moment.
     */
    private Runnable stopPlaybackTask = new Runnable() {
        @Override
        public void run() {
            ToastUtils.showToast(AppApplication.getAppContext(), "关闭VR播放", false);
            if (StringUtils2.isNotBlank(playingPath)) {
                VRPlayerHelper.exitResource(playingPath);
            }else{
                ToastUtils.showToast(AppApplication.getAppContext(), "停止失败，包名为空", false);
            }
        }
    };

    /**
     * 调用VR助手播放VR资源，并在一定时间后关闭
     */
    private void playMedia(String path) {
        // Default duration in seconds. The field is parsed only when path is non-blank; a parse
        // failure or a blank path rewrites the field to 30 and keeps end at 30. For example, the
        // field text "abc" gives end 30 and the field then shows "30".
        int end = 30;
        if (StringUtils2.isNotBlank(path)) {
            try {
                end = Integer.parseInt(endTimeEdit.getText().toString());
            } catch (Exception e) {
                endTimeEdit.setText(String.valueOf(30));
            }
        } else {
            endTimeEdit.setText(String.valueOf(30));
        }

        if (VRPlayerHelper.getCurServiceState().equals(VRPlayerHelper.ServiceState.READY)) {
            File file = new File(path);
            // The file must exist on local storage because its path is turned into a file URI
            // below.
            if (!file.exists()) {
                Toast.makeText(this, "资源不存在,无法播放", Toast.LENGTH_SHORT).show();
            } else {
                int typeCode;
                // Any state other than the video button being checked, including no selection, is
                // sent as a picture (code 1); video is code 2.
                if (playTypeGroup.getCheckedRadioButtonId() == R.id.rb_video) {
                    typeCode = VRResType.VR_VIDEO.getCode();
                } else {
                    typeCode = VRResType.VR_PICTURE.getCode();
                }
                int formatCode;
                // Maps the checked format button to VRResFormat codes 3, 4 or 2; anything else,
                // including no selection, becomes NORMAL (1). For example, video with
                // top-to-bottom sends mediaType 2 and mediaLayoutType 4.
                int checkButtonId = formatGroup.getCheckedRadioButtonId();
                if (checkButtonId == R.id.rb_left_to_right) {
                    formatCode = VRResFormat.LEFT_RIGHT.getCode();
                } else if (checkButtonId == R.id.rb_top_to_bottom) {
                    formatCode = VRResFormat.TOP_BOTTOM.getCode();
                } else if (checkButtonId == R.id.rb_lig) {
                    formatCode = VRResFormat.LIG.getCode();
                } else {
                    formatCode = VRResFormat.NORMAL.getCode();
                }
                String playPath = "file://" + path;

                JSONObject object = new JSONObject();
                try {
                    object.put("mediaType", typeCode);
                    object.put("mediaLayoutType", formatCode);
                    object.put("path", playPath);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The JSON text is sent under PLAY_CONTEXT, and mediaType is also copied as a
                // separate int.
                Bundle bundle = new Bundle();
                bundle.putString("PLAY_CONTEXT", object.toString());
                bundle.putInt("mediaType", typeCode);
                VRPlayerHelper.exitResource("");
                // Only a successful play records playingPath and reschedules the stop. Removing
                // the old callback first keeps a single pending stop, so a value of 10 becomes a
                // 10000 ms delay counted from this play.
                if (VRPlayerHelper.playResource(playPath, bundle)) {
                    ToastUtils.showToast(AppApplication.getAppContext(), "播放VR媒体资源：" + path, false);
                    playingPath = path;
                    handler.removeCallbacks(stopPlaybackTask);
                    handler.postDelayed(stopPlaybackTask, end * 1000);
                } else {
                    ToastUtils.showToast(AppApplication.getAppContext(), "播放VR媒体资源失败", false);
                }
            }
        } else {
            ToastUtils.showToast(AppApplication.getAppContext(), "VR助手服务状态异常：" + VRPlayerHelper.getCurServiceState().name() + ";保存数据和状态等待服务恢复", false);
        }
    }

    /**
     * 安装媒体资源包
     */
    private void installMedia(String path) {
        // Passes the full path, the file name and a fixed version string "1.0". The outcome is
        // reported through playerCallback.onInstalled.
        if (VRPlayerHelper.getCurServiceState().equals(VRPlayerHelper.ServiceState.READY)) {
            File file = new File(path);
            if (!file.exists()) {
                Toast.makeText(this, "资源不存在", Toast.LENGTH_SHORT).show();
            } else {
                VRPlayerHelper.installMediaFile(path, file.getName(), "1.0", playerCallback);
            }
        } else {
            ToastUtils.showToast(AppApplication.getAppContext(), "VR助手服务状态异常：" + VRPlayerHelper.getCurServiceState().name() + ";保存数据和状态等待服务恢复", false);
        }

    }

    /**
     * VR媒资资源列表
     */
    private class MediaAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 when the list is null so the view shows nothing; getItem and getView index
            // the list directly.
            return installedPackages == null ? 0 : installedPackages.size();
        }

        @Override
        public Object getItem(int position) {
            return installedPackages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediaViewHolder holder;
            // Inflates a row and caches its child views in a holder only for new views; recycled
            // views reuse the holder stored in their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(DebugVRMediaUtilsActivity.this).inflate(R.layout.item_vr_resource, null);
                holder = new MediaViewHolder();
                convertView.setTag(holder);
                holder.packageNameView = (TextView) convertView.findViewById(R.id.tv_vr_package_name);
                holder.versionView = (TextView) convertView.findViewById(R.id.tv_vr_version);
                holder.playButton = (Button) convertView.findViewById(R.id.btn_vr_play);
                holder.uninstallButton = (Button) convertView.findViewById(R.id.btn_uninstall);
            } else {
                holder = (MediaViewHolder) convertView.getTag();
            }
            // Both click listeners are rebound on every call, so a recycled row acts on the
            // PackageInfo now at this position. For media entries, packageName holds a file path:
            // the row shows only its last segment, while play passes the full path to playMedia.
            final PackageInfo packageInfo = installedPackages.get(position);
            holder.packageNameView.setText(new File(packageInfo.packageName).getName());
            holder.versionView.setText(packageInfo.versionName);
            holder.playButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (VRPlayerHelper.getCurServiceState().equals(VRPlayerHelper.ServiceState.READY)) {
                        playMedia(packageInfo.packageName);
                    } else {
                        ToastUtils.showToast(DebugVRMediaUtilsActivity.this, "VR助手状态：" + VRPlayerHelper.getCurServiceState().name(), true);
                    }
                }
            });
            holder.uninstallButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (VRPlayerHelper.getCurServiceState().equals(VRPlayerHelper.ServiceState.READY)) {
                        String packageName = new File(packageInfo.packageName).getName();
                        if (TextUtils.isEmpty(packageName)) {
                            Toast.makeText(DebugVRMediaUtilsActivity.this, "文件名为空", Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            // The uninstall key is the part after the last underscore of the file
                            // name. For example, packageName "/dir/demo_42" gives the name
                            // "demo_42" and the key "42"; a name without an underscore is used
                            // whole.
                            packageName = packageName.contains("_") ? packageName.substring(packageName
                                    .lastIndexOf("_") + 1) : packageName;
                            VRPlayerHelper.uninstallMediaFile(packageName,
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

                                        // Shows the key, then reloads the list only if the service
                                        // is still READY when the uninstall completes.
                                        @Override
                                        public void onUninstalled(String key) {
                                            ToastUtils.showToast(DebugVRMediaUtilsActivity.this, key
                                                    + "卸载完成", true);
                                            if (VRPlayerHelper.getCurServiceState().equals(VRPlayerHelper.ServiceState.READY)) {
                                                installedPackages = VRPlayerHelper.getInstalledMediaFiles();
                                                mediaAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    });
                        }
                    } else {
                        ToastUtils.showToast(DebugVRMediaUtilsActivity.this, "VR助手状态：" + VRPlayerHelper.getCurServiceState().name(), true);
                    }

                }
            });

            return convertView;
        }

        /**
         * Caches the row's views so getView skips repeated findViewById on recycled rows.
         */
        private class MediaViewHolder {
            public TextView packageNameView;
            public TextView versionView;
            public Button playButton;
            public Button uninstallButton;
        }
    }

    /**
     * 启动播放格式
     */
    private enum VRResFormat {
        /**
         * These codes are sent as mediaLayoutType in the play JSON.
         */
        NORMAL(1), LIG(2), LEFT_RIGHT(3), TOP_BOTTOM(4);
        int code;

        public int getCode() {
            return code;
        }

        VRResFormat(int code) {
            this.code = code;
        }
    }

    /**
     * 播放资源类型
     */
    private enum VRResType {
        /**
         * These codes are sent as mediaType, both in the JSON and as a separate Bundle int.
         */
        VR_PICTURE(1), VR_VIDEO(2);
        int code;

        public int getCode() {
            return code;
        }

        VRResType(int code) {
            this.code = code;
        }
    }
}
