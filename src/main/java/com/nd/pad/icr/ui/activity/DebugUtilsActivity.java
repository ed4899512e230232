/*
 * Builds a debug screen that loads stored settings into its widgets and writes each change back,
 * mostly through DebugUtils. It covers the player update code, group and enable flag, every
 * generic switch listed in DebugBoolItems, the close-update-player mode, mock network events
 * posted on the default EventBus, the teacher IP and port, links to two other debug screens, and
 * deleting the student player directory in the background. Most widgets get their stored state
 * before their listener is attached, so loading the screen writes nothing back. The deleteTask
 * field is shared by the delete button, back handling and the task's completion: while it is
 * non-null, a second delete and leaving by back are both refused.
 */
package com.nd.pad.icr.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.model.StoragePaths;
import com.nd.pad.icr.network.mock.MockFileRef;
import com.nd.pad.icr.network.mock.MockReceivedCmd;
import com.nd.pad.icr.network.mock.MockReceivedData;
import com.nd.pad.icr.network.mock.MockReceivedFile;
import com.nd.pad.icr.utils.AppUtils;
import com.nd.pad.icr.utils.DebugBoolItems;
import com.nd.pad.icr.utils.DebugUtils;
import com.nd.pad.icr.utils.DeviceKeyUnlocker;
import com.nd.pad.icr.utils.DeviceStateBarManager;
import com.nd.pad.icr.utils.FileUtils2;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.SharedPrefsProvider;
import com.nd.pad.icr.utils.StringUtils2;
import com.nd.pad.icr.utils.ToastUtils;
import com.nd.pad.vrclass.R;
import com.nd.smartcan.frame.dao.GlobalHttpConfig;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * 调试页面
 * <p/>
 * 包含仅供调试的功能
 */
public class DebugUtilsActivity extends Activity {

    /**
     * Non-null from the moment a delete starts until showDeleteResult clears it on the main
     * thread; this is the only running-state flag used by the delete button and onBackPressed.
     */
    DeleteDirectoryTask deleteTask; // 删除播放器目录任务

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceStateBarManager.stateBarConnect();
        DeviceKeyUnlocker.unregisterHotKey(this);
        setContentView(R.layout.activity_debug);

        // 保持屏幕长亮（禁止自动休眠）
        if (DebugUtils.isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }


        // 播放器
        final EditText playerCodeEdit = (EditText) findViewById(R.id.editTextPlayer);
        playerCodeEdit.setText(DebugUtils.getPlayerUpdateCode());

        // 是否启用播放器
        boolean playerEnableDefault = !(DebugUtils.getEnvOrdinal() == 3);
        // The default is enabled unless the stored environment ordinal is 3, which the update
        // debug screen labels 生产; a saved PLAYER_STATE value overrides this default.
        boolean enablePlayer = DebugUtils.getBoolItemOrDefault(DebugBoolItems.PLAYER_STATE, playerEnableDefault);
        final CheckBox playerCheckBox = (CheckBox) findViewById(R.id.cb_open_player);
        playerCheckBox.setChecked(enablePlayer);
        // The checkbox saves PLAYER_STATE as soon as it is toggled, whether or not the confirm
        // button is pressed.
        playerCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DebugUtils.setBoolItem(DebugBoolItems.PLAYER_STATE, isChecked);
            }
        });
        // 播放器分组字段
        final EditText playerGroupEdit = (EditText) findViewById(R.id.et_player_group);
        playerGroupEdit.setText(DebugUtils.getPlayerUpdateGroup());

        // 播放器设置确定
        findViewById(R.id.btn_confirm_player).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = playerCodeEdit.getText().toString();
                // A blank code rejects the whole confirm, so neither the group nor the player
                // state is saved. A non-blank code saves the group text as typed, even when it is
                // empty.
                if (StringUtils2.isNotBlank(code)) {
                    IcrLog.logDebug("player set to " + code);
                    DebugUtils.setPlayerUpdateCode(code);
                    AppUtils.showToast(DebugUtilsActivity.this, getString(R.string.change_player_code_res, code));
                    DebugUtils.setPlayerUpdateGroup(playerGroupEdit.getText().toString());
                    DebugUtils.setBoolItem(DebugBoolItems.PLAYER_STATE, playerCheckBox.isChecked());
                    ToastUtils.showToast(AppApplication.getAppContext(), "成功设置播放器", false);
                } else {
                    IcrLog.logWarn("player is blank : " + code);
                    AppUtils.showToast(DebugUtilsActivity.this, getString(R.string.change_player_code_tip));
                }
            }
        });

        // 播放器"恢复默认设置"按钮
        findViewById(R.id.btn_reset_player).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText playerCodeEdit = (EditText) findViewById(R.id.editTextPlayer);
                // The default code comes from the "PLAY_CODE" argument in GlobalHttpConfig and is
                // written both to the edit box and to storage.
                String playCode = String.valueOf(GlobalHttpConfig.getArgument("PLAY_CODE"));
                playerCodeEdit.setText(playCode);
                // 重置播放器
                DebugUtils.setPlayerUpdateCode(playCode);
                // 生产环境默认关闭
                boolean playerEnableDefault = !(DebugUtils.getEnvOrdinal() == 3);
                // Uses the same environment rule as the initial default. The setChecked call below
                // also fires the checkbox listener, which writes this same value to PLAYER_STATE a
                // second time.
                DebugUtils.setBoolItem(DebugBoolItems.PLAYER_STATE, playerEnableDefault);
                // 设置界面中设置
                playerCheckBox.setChecked(playerEnableDefault);
                // 重置播放器分组
                DebugUtils.setPlayerUpdateGroup("student");
                playerGroupEdit.setText("student");

                ToastUtils.showToast(AppApplication.getAppContext(), "重置成功", false);
            }
        });

        // 设置所有常用开关
        for (final DebugBoolItems items : DebugBoolItems.values()) {
            // Binds only items whose id resolves to a CompoundButton in this layout; items with a
            // missing view or any other view type are skipped.
            View v = findViewById(items.getId());
            if (v == null || !(v instanceof CompoundButton)) {
                continue;
            }
            CompoundButton check = (CompoundButton) v;
            // PLAYER_STATE为没有默认值的设置项
            if (items.getId() != R.id.cb_open_player) {
                // The checkbox state is set before its listener is attached, so loading the screen
                // neither writes values back nor fires item callbacks. cb_open_player is left out
                // here because it was bound above with its environment-based default.
                check.setChecked(DebugUtils.getBoolItem(items));
                check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        DebugUtils.setBoolItem(items, isChecked);
                        // A callback is optional per item and runs only after the new value is
                        // stored.
                        if (items.getCallback() != null) {
                            items.getCallback().onChanged(isChecked);
                        }
                    }
                });
            }
        }

        RadioGroup closePlayerGroup = (RadioGroup) findViewById(R.id.rg_close_update_player_mode);
        final RadioButton assets = (RadioButton) findViewById(R.id.rb_close_update_player_assets);
        final RadioButton sd = (RadioButton) findViewById(R.id.rb_close_update_player_sd);

        final CheckBox closeUpdate = (CheckBox) findViewById(R.id.cb_close_update_player);
        // At startup only the radio text colour reflects the flag, black when closing is on and
        // grey when it is off; clickability changes only inside the listener below.
        closeUpdate.setChecked(DebugUtils.isCloseUpdatePlayer());
        if (DebugUtils.isCloseUpdatePlayer()) {
            assets.setTextColor(Color.BLACK);
            sd.setTextColor(Color.BLACK);
        } else {
            assets.setTextColor(Color.GRAY);
            sd.setTextColor(Color.GRAY);
        }
        closeUpdate.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DebugUtils.setCloseUpdatePlayer(isChecked);
                // 设置不可点击
                assets.setClickable(isChecked);
                sd.setClickable(isChecked);
                // 设置颜色
                if (isChecked) {
                    assets.setTextColor(Color.BLACK);
                    sd.setTextColor(Color.BLACK);
                } else {
                    assets.setTextColor(Color.GRAY);
                    sd.setTextColor(Color.GRAY);
                }
            }
        });

        //初始化模式选择
        if (DebugUtils.getCloseUpdatePlayerMode() == DebugUtils.CloseUpdatePlayerMode.USE_ASSETS_PLAYER) {
            assets.setChecked(true);
        } else {
            sd.setChecked(true);
        }

        closePlayerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Checked ids other than the two mode buttons are ignored and leave the stored
                // mode as it is.
                if (checkedId == R.id.rb_close_update_player_assets) {
                    DebugUtils.setCloseUpdatePlayerMode(DebugUtils.CloseUpdatePlayerMode.USE_ASSETS_PLAYER);
                } else if (checkedId == R.id.rb_close_update_player_sd) {
                    DebugUtils.setCloseUpdatePlayerMode(DebugUtils.CloseUpdatePlayerMode.USE_SD_PLAYER);
                }
            }
        });

        // 网络模拟
        OnClickListener mockConnListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_connect) {
                    // The three connection buttons post a MockFileRef that differs only in size
                    // (0, 1 or 2); the congestion button leaves path unset. Subscribers on the
                    // default EventBus read these values.
                    MockFileRef test = new MockFileRef();
                    test.path = "adfsa";
                    test.size = 0;
                    EventBus.getDefault().post(test);
                } else if (v.getId() == R.id.btn_disconnect) {
                    MockFileRef test = new MockFileRef();
                    test.path = "adfsa";
                    test.size = 1;
                    EventBus.getDefault().post(test);
                } else if (v.getId() == R.id.btn_congestion) {
                    MockFileRef test = new MockFileRef();
                    test.size = 2;
                    EventBus.getDefault().post(test);
                } else if (v.getId() == R.id.btn_rcv_cmd) {
                    MockReceivedCmd data = new MockReceivedCmd();
                    // Each mock message uses fixed sample values: session 1090, a delay of 2000,
                    // and activity types 20, 30 and 40 for command, data and file.
                    data.sessionId = 1090;
                    data.delay = 2000;
                    data.message = new NetworkMessage();
                    data.message.setActivityType(20);
                    data.message.setActivityId("1203910990");
                    data.message.setProperties("adjfosid");
                    EventBus.getDefault().post(data);
                } else if (v.getId() == R.id.btn_rcv_data) {
                    MockReceivedData data = new MockReceivedData();
                    data.sessionId = 1090;
                    data.dataDelay = 2000;
                    data.dataInfo = new NetworkMessage();
                    data.dataInfo.setActivityType(30);
                    data.dataInfo.setActivityId("21214");
                    data.dataInfo.setProperties("datainfo");
                    // The data mock carries a 300-byte zero-filled payload and asks for 5 progress
                    // steps at an interval of 200.
                    data.data = new byte[300];
                    data.progressCount = 5;
                    data.progressInterval = 200;
                    data.needToReceive = true;
                    EventBus.getDefault().post(data);
                } else if (v.getId() == R.id.btn_rcv_file) {
                    MockReceivedFile data = new MockReceivedFile();
                    data.sessionId = 1090;
                    data.delay = 2000;
                    data.fileInfo = new NetworkMessage();
                    data.fileInfo.setActivityType(40);
                    data.fileInfo.setActivityId("141241");
                    data.fileInfo.setProperties("fileInfo");
                    data.filePath = "sdcard/mock";
                    data.fileSize = 89757;
                    data.needToReceive = true;
                    data.progressCount = 5;
                    data.progressInterval = 200;
                    data.success = true;
                    EventBus.getDefault().post(data);
                }
            }
        };

        findViewById(R.id.btn_connect).setOnClickListener(mockConnListener);
        findViewById(R.id.btn_disconnect).setOnClickListener(mockConnListener);
        findViewById(R.id.btn_congestion).setOnClickListener(mockConnListener);
        findViewById(R.id.btn_rcv_cmd).setOnClickListener(mockConnListener);
        findViewById(R.id.btn_rcv_data).setOnClickListener(mockConnListener);
        findViewById(R.id.btn_rcv_file).setOnClickListener(mockConnListener);


        // 教师端地址
        final String ip = DebugUtils.getTeacherIp();
        final int port = DebugUtils.getTeacherPort();

        final EditText ipEdit = (EditText) findViewById(R.id.editTextIp);
        final EditText portEdit = (EditText) findViewById(R.id.editTextPort);
        ipEdit.setText(ip);
        portEdit.setText(Integer.toString(port));
        findViewById(R.id.btn_change_ip_port).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int newPort;
                try {
                    // Only the port is parsed. A parse failure logs a warning and returns, so the
                    // IP is not saved either; otherwise both are written under "IP" and "PORT" in
                    // the default shared preferences with an asynchronous apply().
                    newPort = Integer.parseInt(portEdit.getText().toString());
                } catch (NumberFormatException e) {
                    IcrLog.logWarn("port is invalid : " + portEdit.getText().toString());
                    return;
                }
                SharedPrefsProvider.getDefaultSharedPreference().edit()
                        .putString("IP", ipEdit.getText().toString())
                        .putInt("PORT", newPort)
                        .apply();
            }
        });

        findViewById(R.id.btn_to_vr_debug).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(DebugUtilsActivity.this, DebugVRUtilsActivity.class);
                startActivity(intent);
            }
        });

        // 点击删除播放器目录
        findViewById(R.id.btn_delete_player_directory).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This path must match the one the delete task builds from StoragePaths.h5Dir,
                // because the check here and the deletion there work on separate copies of the
                // string.
                String playerDirPath = StoragePaths.h5Dir + "/player_student";
                File playerFileDir = new File(playerDirPath);

                // A missing path or a plain file only shows a toast, so no task is created and
                // back navigation stays open.
                if (playerFileDir.exists() && playerFileDir.isDirectory()) {
                    // 判断是否开启删除播放器目录 判空
                    if (deleteTask == null) {
                        // 提示开始删除
                        ToastUtils.showToast(AppApplication.getAppContext(), "开始删除任务，请稍等", true);
                        deleteTask = new DeleteDirectoryTask();
                        // Runs on the shared thread pool rather than the default serial executor.
                        // It passes no arguments, so strings is empty and deletePlayerDirectory
                        // ignores it.
                        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        ToastUtils.showToast(AppApplication.getAppContext(), "正在删除中…请稍等！", false);
                    }
                } else {
                    ToastUtils.showToast(AppApplication.getAppContext(), "目录不存在无需删除", false);
                }
            }
        });

        // 点击进入vr媒体调试页面
        findViewById(R.id.btn_vr_media).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(DebugUtilsActivity.this, DebugVRMediaUtilsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Back is refused with a toast while deleteTask is non-null, that is, until the delete result
     * has been shown.
     */
    @Override
    public void onBackPressed() {
        if (deleteTask == null) {
            super.onBackPressed();
        } else {
            ToastUtils.showToast(AppApplication.getAppContext(), "正在删除中…请稍等！", false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 删除播放器目录
     */
    private class DeleteDirectoryTask extends AsyncTask<String, Boolean, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            // Runs on a worker thread and returns the result of the directory delete; the string
            // arguments are not used.
            return deletePlayerDirectory(strings);
        }

        /**
         * 删除播放器文件夹
         */
        protected Boolean deletePlayerDirectory(String... strings) {
            // Rebuilds the same path the click handler checked and returns FileUtils2's result
            // directly.
            return FileUtils2.deleteDirectory(StoragePaths.h5Dir + "/player_student");
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Runs on the main thread after doInBackground, so the toast and the reset of
            // deleteTask do not overlap the click handlers.
            showDeleteResult(aBoolean);
        }

        /**
         * 删除结果显示
         */
        protected void showDeleteResult(Boolean aBoolean) {
            // Shows a toast for success or failure and then clears deleteTask, which lets a new
            // delete start and lets back leave the screen again.
            if (aBoolean) {
                ToastUtils.showToast(AppApplication.getAppContext(), "删除成功", false);
            } else {
                ToastUtils.showToast(AppApplication.getAppContext(), "删除失败", false);
            }

            // 置空删除任务
            deleteTask = null;

            super.onPostExecute(aBoolean);
        }
    }
}
