/*
 * Builds a debug screen for the SDP update check. It shows the stored environment, whether the
 * check is on, and the check interval in minutes, and it writes each change back through
 * DebugUtils. One click listener serves all five environment buttons and the restart button,
 * telling them apart by view id. A switch turns the check on or off and enables or disables every
 * other control with it, so the controls can be used only while the check is on. Environment
 * changes update the label at once through showCurrentEnv.
 */
package com.nd.pad.icr.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.service.update.UpdateServiceHelper;
import com.nd.pad.icr.utils.DebugUtils;
import com.nd.pad.icr.utils.DeviceKeyUnlocker;
import com.nd.pad.icr.utils.DeviceStateBarManager;
import com.nd.pad.vrclass.R;

public class DebugUpdateUtilsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceStateBarManager.stateBarConnect();
        DeviceKeyUnlocker.unregisterHotKey(this);
        setContentView(R.layout.activity_update_debug);

        // 保持屏幕长亮（禁止自动休眠）
        if (DebugUtils.isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The stored ordinal uses the same indices as env.ordinal() in the click listener, so the
        // label at startup and after a switch both go through the 0–4 mapping in showCurrentEnv.
        showCurrentEnv(DebugUtils.getEnvOrdinal());

        Switch mSwitchUpdate = (Switch) findViewById(R.id.switch_update);
        // 关闭sdp更新检查
        final boolean isCloseSdp = DebugUtils.isCloseSdpUpdate();
        // The switch shows whether checking is on, which is the inverse of the stored close flag;
        // a stored true leaves it unchecked.
        mSwitchUpdate.setChecked(!isCloseSdp);

        // 设置sdp更新检查时间
        int checkTimeM = (int) (DebugUtils.getSdpUpdateCheckTime() / 60 / 1000);
        final EditText mCheckTimeEdit = (EditText) findViewById(R.id.et_check_time);
        // The stored interval is in milliseconds, because the restart button saves minutes × 60 ×
        // 1000, so it is divided back to minutes for display; for example 300000 shows as 5.
        mCheckTimeEdit.setText(String.valueOf(checkTimeM));

        // 切换环境
        OnClickListener envSwitchListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // env stays null for the restart button and for any other id, so the block at the
                // end saves no environment and shows no toast for them.
                DebugUtils.Env env = null;
                if (v.getId() == R.id.btn_env_dev) {
                    env = DebugUtils.Env.DEV;
                } else if (v.getId() == R.id.btn_env_test) {
                    env = DebugUtils.Env.TEST;
                } else if (v.getId() == R.id.btn_env_inte) {
                    env = DebugUtils.Env.INTE;
                } else if (v.getId() == R.id.btn_env_prod) {
                    env = DebugUtils.Env.PROD;
                } else if (v.getId() == R.id.btn_pre_prod) {
                    env = DebugUtils.Env.PRE;
                } else if (v.getId() == R.id.btn_restart_now) {
                    try {
                        // The text is read as whole minutes and saved in milliseconds, so "5"
                        // becomes 300000. Empty or non-numeric text throws NumberFormatException,
                        // which shows a toast and returns before the update service is touched.
                        DebugUtils.setSdpUpdateCheckTime(Long.parseLong(mCheckTimeEdit.getText().toString())
                                * 60 * 1000);
                    } catch (NumberFormatException e) {
                        Toast.makeText(getApplicationContext(), "检查时间无效",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Sends the immediate-check action to the update service, then stops and
                    // starts the service again; this branch returns early and never changes the
                    // environment.
                    UpdateServiceHelper.sendAction(AppApplication.getAppContext(),
                            "com.nd.pad.icr.service.update.CHECK_NOW");
                    UpdateServiceHelper.stop(getApplicationContext());
                    UpdateServiceHelper.start(getApplicationContext());
                    return;
                }

                if (env != null) {
                    DebugUtils.setEnvironment(env);
                    Toast.makeText(getApplicationContext(), "切换环境为" + env.name(),
                            Toast.LENGTH_SHORT).show();

                    showCurrentEnv(env.ordinal());
                }
            }
        };

        final Button mBtnEnvDev = (Button) findViewById(R.id.btn_env_dev);
        mBtnEnvDev.setOnClickListener(envSwitchListener);
        final Button mBtnEnvTest = (Button) findViewById(R.id.btn_env_test);
        mBtnEnvTest.setOnClickListener(envSwitchListener);
        final Button mBtnEnvInte = (Button) findViewById(R.id.btn_env_inte);
        mBtnEnvInte.setOnClickListener(envSwitchListener);
        final Button mBtnEnvPre = (Button) findViewById(R.id.btn_pre_prod);
        mBtnEnvPre.setOnClickListener(envSwitchListener);
        final Button mBtnEnvProd = (Button) findViewById(R.id.btn_env_prod);
        mBtnEnvProd.setOnClickListener(envSwitchListener);

        final Button mBtnRestartNow = (Button) findViewById(R.id.btn_restart_now);
        mBtnRestartNow.setOnClickListener(envSwitchListener);

        // The controls start enabled only while checking is on, the same state the switch listener
        // sets on every later change.
        mCheckTimeEdit.setEnabled(!isCloseSdp);
        mBtnEnvDev.setEnabled(!isCloseSdp);
        mBtnEnvTest.setEnabled(!isCloseSdp);
        mBtnEnvInte.setEnabled(!isCloseSdp);
        mBtnEnvProd.setEnabled(!isCloseSdp);
        mBtnEnvPre.setEnabled(!isCloseSdp);
        mBtnRestartNow.setEnabled(!isCloseSdp);
        mSwitchUpdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves the inverse of the switch, because the stored flag means the check is
                // closed; turning the switch on writes false.
                DebugUtils.setCloseSdpUpdate(!isChecked);
                // 设置环境状态
                mCheckTimeEdit.setEnabled(isChecked);
                mBtnEnvDev.setEnabled(isChecked);
                mBtnEnvTest.setEnabled(isChecked);
                mBtnEnvInte.setEnabled(isChecked);
                mBtnEnvProd.setEnabled(isChecked);
                mBtnEnvPre.setEnabled(isChecked);
                mBtnRestartNow.setEnabled(isChecked);
            }
        });
    }


    /**
     * Maps an environment index to its label: 0 开发, 1 测试, 2 集成, 3 生产, 4 预生产. Index 1 shows
     * "(当前环境为:测试)". Any index outside 0–4 leaves envName empty, and the label is cleared rather
     * than showing empty parentheses.
     */
    private void showCurrentEnv(int index) {
        String envName = "";
        switch (index) {
            case 0:
                envName = "开发";
                break;
            case 1:
                envName = "测试";
                break;
            case 2:
                envName = "集成";
                break;
            case 3:
                envName = "生产";
                break;
            case 4:
                envName = "预生产";
                break;
        }
        if ("".equals(envName)) {
            ((TextView) findViewById(R.id.tv_current_env)).setText("");
        } else {
            ((TextView) findViewById(R.id.tv_current_env)).setText("(当前环境为:" + envName + ")");
        }
    }


}
