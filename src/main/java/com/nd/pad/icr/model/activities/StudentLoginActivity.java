/*
 * Drives the student side of logging in to a teacher's class session. It takes a name and password
 * from saved preferences, from the login page or from the device serial, sends a login request
 * over the network bridge, and turns the teacher's reply into UI messages and session data. Each
 * attempt made in startLogin gets a fresh UUID, which the response handler compares against the
 * reply, and a LoginRequestCallback whose valid flag lets canEnd or a final timeout silence stale
 * send results. Two Runnables share one Handler: timeoutRunnable re-arms every 6000 ms until the
 * attempt counter passes 2, and retryRunnable restarts a login after a rejected or unsent request.
 * Logging in is only allowed while the class state is SIGN_OFF or DISCONNECT, and most failure
 * paths answer a DISCONNECT with a confirm message instead of a plain login message.
 */
package com.nd.pad.icr.model.activities;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.bridge.network.ChannelStateListener;
import com.nd.pad.icr.bridge.network.CommandReceiveListener;
import com.nd.pad.icr.message.Message;
import com.nd.pad.icr.message.MessageFactory;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.message.annotation.Command;
import com.nd.pad.icr.ability.persistence.PersistenceStore;
import com.nd.pad.icr.model.SessionManager;
import com.nd.pad.icr.model.activities.common.ActType;
import com.nd.pad.icr.model.activities.common.annotation.ActivityDefinition;
import com.nd.pad.icr.model.activities.common.BaseActivity;
import com.nd.pad.icr.model.activities.common.TriggerCondition;
import com.nd.pad.icr.model.activities.common.TriggerType;
import com.nd.pad.icr.model.login.LoginInfoRequest;
import com.nd.pad.icr.model.login.LoginInfoResponse;
import com.nd.pad.icr.model.login.LoginRequest;
import com.nd.pad.icr.model.login.LoginSession;
import com.nd.pad.icr.model.login.LoginState;
import com.nd.pad.icr.model.login.LoginStatus;
import com.nd.pad.icr.model.login.StudentLoginResult;
import com.nd.pad.icr.model.state.ClassState;
import com.nd.pad.icr.model.userinfo.UserInfo;
import com.nd.pad.icr.model.waitteacher.LessonInfo;
import com.nd.pad.icr.utils.HandlerManager;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.JsonUtils2;
import com.nd.pad.icr.utils.LoginPrefs;
import com.nd.pad.icr.utils.StringUtils2;
import com.nd.pad.icr.utils.log.LogTag;
import com.nd.pad.icr.view.messages.PageNavigator;
import com.nd.pad.vrclass.R;

import java.util.UUID;

/**
 * 学生端登录活动。
 *
 */
@ActivityDefinition(activityType = ActType.STUDENT_LOGIN,
        isSingleton = true)
public class StudentLoginActivity extends BaseActivity {

    /**
     * Passed to every log call in this activity so its lines carry both the class-activity and
     * login tags.
     */
    private static final LogTag[] LOG_TAGS = new LogTag[] {LogTag.CLASS_ACTIVITY,
            LogTag.LOGIN};

    /**
     * 登录用户名，保留了上次登录输入的名字
     */
    private String userName;

    /**
     * 登录密码，保留了上次登录输入的密码
     */
    private String password;

    /**
     * 本地是否存储登录信息。
     */
    private boolean saveLoginInfo;

    /**
     * 标识是否是强制登录，如果是，保证用户信息一定获取。
     */
    private boolean forceLogin = false;

    /**
     * 本地模拟登录超时方案
     */
    private volatile int loginCount = 0;

    /**
     * 登录重试方案，本地模拟超时
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the shared handler 6000 ms after startTimeoutWatch posts it; onLoginTimeout
            // decides whether to re-arm or give up.
            onLoginTimeout();
        }
    };

    /**
     * 发送失败或登录被拒后的延迟重试
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted only by retryLoginLater, and removed again by canEnd, so a pending retry does
            // not outlive the activity.
            retryLogin();
        }
    };

    /**
     * 登录活动内部使用的计时器工具。
     */
    private Handler handler = HandlerManager.getInstance().getHandler();

    /**
     * 网络消息处理句柄。
     */
    private CommandReceiveListener networkHandler;

    /**
     * Send-result callback of the most recent request; replaced on each startLogin, and disarmed
     * then nulled by canEnd or a final timeout so results for an abandoned request are dropped.
     */
    private LoginRequestCallback requestCallback;

    /**
     * 创建网络处理句柄
     */
    @Override
    public void onCreate() {
        // Created once per activity; queryNetwork hands out this same instance.
        networkHandler = new LoginResponseHandler();
    }

    @Override
    public CommandReceiveListener queryNetwork(long classActivityId) {
        // The classActivityId is ignored: every login reply reaches the single handler built in
        // onCreate.
        return networkHandler;
    }

    /**
     * 处理教师端返回的登录结果消息。
     *
     */
    private class LoginResponseHandler implements CommandReceiveListener {

        /**
         * Runs five gates in order before acting; a failed gate logs and drops the message,
         * leaving timers and state untouched so the timeout path can still end the attempt.
         */
        @Override
        public void onCommandReceived(long connectionId, NetworkMessage msg) {
            // 1、判断课堂状态为未登录或断开连接时，才能处理
            ClassState classState = activityManager.getCurrentState();
            // Replies that arrive after the class has moved past SIGN_OFF or DISCONNECT belong to
            // a login that is already settled.
            if (classState != ClassState.SIGN_OFF &&
                    classState != ClassState.DISCONNECT) {
                IcrLog.logTaggedWarn(LOG_TAGS,
                        "当前课堂状态为" + classState + "，抛弃登录消息。");
                return;
            }

            // 2、判断当前活动需要接收登录消息时，才能处理
            if (state != LoginState.LOG_IN_ING) {
                IcrLog.logTaggedWarn(LOG_TAGS,
                        "当前登录活动状态为" + state + "，抛弃登录消息。");
                return;
            }

            // 3、判断消息，并获取登录请求的消息
            if (msg == null) {
                IcrLog.logTaggedError(LOG_TAGS, "登录回调消息为空，无法处理");
                return;
            }
            LoginInfoResponse loginResponse = msg.parseProperties(LoginInfoResponse.class);
            // A null result means the payload could not be read as a LoginInfoResponse; the raw
            // properties are logged for diagnosis.
            if (loginResponse == null) {
                IcrLog.logTaggedError(LOG_TAGS, "登录回调消息格式有误，无法处理。"
                        + "消息内容为：" + msg.getProperties());
                return;
            }

            // 4、比较登录请求发送和登录返回的唯一标识
            String selfUuid = ((LoginState) state).getUuid();
            String messageUuid = loginResponse.getUuid();
            // startLogin stores a fresh UUID in the login state for every attempt, so a null here
            // means no attempt is waiting, and a mismatch means the reply answers an earlier
            // attempt, e.g. one sent before a retry issued a new UUID.
            if (selfUuid == null) {
                IcrLog.logTaggedDebugFile(LOG_TAGS, "收到登录结果时唯一标识已为空，应该"
                        + "是超时或断线等原因触发了登录失败，抛弃该结果");
                return;
            } else if (!selfUuid.equals(messageUuid)) {
                IcrLog.logTaggedWarn(LOG_TAGS, "登录结果的uuid与请求的不一致，"
                        + "收到的为：" + messageUuid + ", "
                        + "当前等待的为：" + selfUuid);
                return;
            }

            // 5、根据结果进行处理
            if (loginResponse.getResultCode() == StudentLoginResult.SUCCESS.getCode()) {
                // 登录成功
                handleLoginSuccess(loginResponse);
                return;
            } else {
                // 登录失败
                handleLoginFailure(loginResponse);
            }
        }

        /**
         * Order matters: the timeout is cancelled first so it cannot fire mid-way, credentials and
         * SSID are stored before user info is checked, and user info is set before the class state
         * is advanced.
         */
        private void handleLoginSuccess(LoginInfoResponse loginResponse) {
            IcrLog.logTaggedDebugFile(LOG_TAGS, "登录成功");

            ((LoginState) state).loginSuccess(StudentLoginActivity.this);

            // 取消超时
            cancelTimeout(true);

            // 保存登录信息
            persistLoginInfo();

            // 登录后记录最近连接的SSID
            recordSsid();

            // 保存用户信息
            if (loginResponse.getUserInfo() == null) {
                // A success code without user info is reported to the UI as an unknown error and
                // stops here, before the class state or the sync listeners are touched; the
                // credentials and SSID written above stay stored.
                String result = AppApplication.getAppContext().getString(
                        R.string.login_error_for_unknown_error, "用户信息为空");
                IcrLog.logTaggedError(LOG_TAGS, "获取的用户信息为空");
                ((LoginState) state).loginFailed(StudentLoginActivity.this, result);
                sendLoginMessage(result, false);
                return;
            }
            applyUserInfo(loginResponse.getUserInfo());

            // 处理课堂状态，要在处理用户信息后
            ClassState classState = activityManager.getCurrentState();
            // From SIGN_OFF the class state completes its login and exit code 1 marks success;
            // from DISCONNECT only an empty confirm message goes to the UI and finishLogin is not
            // called.
            if (classState == ClassState.SIGN_OFF) {
                // 登录后，置结束码为成功
                setExitCode(1);
                activityManager.getCurrentState().finishLogin();

                String loginSuccess = AppApplication.getAppContext().getString(
                        R.string.user_login_success);
                IcrLog.logTaggedDebugFile(LOG_TAGS, "登录成功");
            } else if (classState == ClassState.DISCONNECT) {
                sendLoginConfirm("");
            }

            // The flag is static, so restoreLocalState runs on the first successful login in the
            // process and is skipped for every later one, including logins of new instances of
            // this activity.
            if (!sLoginRestored) {
                sLoginRestored = true;

                // 执行本地状态恢复
                activityManager.restoreLocalState();
            } else {
                IcrLog.logTaggedDebugFile(LOG_TAGS, "已执行过本地状态恢复，不再重复执行");
            }

            // The user ID is kept under the key CurrentUserId in the activity manager's
            // persistence store; when no store is available only an error is logged and the login
            // still completes.
            if (loginResponse.getUserInfo() != null) {
                PersistenceStore store = activityManager.getPersistenceService();
                if (store != null) {
                    IcrLog.logTaggedDebugFile(LOG_TAGS, "持久化当前用户ID");
                    store.putString("CurrentUserId",
                            loginResponse.getUserInfo().getUserId());
                } else {
                    IcrLog.logTaggedError(LOG_TAGS, "无法获取持久化能力");
                }
            }

            // Listeners for device-status and class-state sync messages are registered on every
            // successful login, before the activity finishes.
            Message devMsg = MessageFactory.create("DeviceStatusSync");
            activityManager.registerMessageListener(devMsg);

            Message stateMsg = MessageFactory.create("ClassStateSync");
            activityManager.registerMessageListener(stateMsg);

            finish();

            // Sessions are cleared only after finish(), once the sync messages have been posted.
            SessionManager sm = SessionManager.getInstance();
            sm.clearExpiredSessions();
            sm.clearActiveSessions();
        }

        /**
         * 获取当前WIFI的SSID，保留至SessionManager的SessionContext中
         */
        private void recordSsid() {
            // 记录当前SSID
            WifiManager mgr = (WifiManager) AppApplication.getAppContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // When there is no connection info or the SSID is empty, nothing is recorded and the
            // login continues.
            WifiInfo info = mgr.getConnectionInfo();
            if (info == null || TextUtils.isEmpty(info.getSSID())) {
                IcrLog.logTaggedDebugFile(LOG_TAGS, "未获取到SSID");
                return;
            }

            SessionManager sm = SessionManager.getInstance();
            sm.getSessionContext().setCurrentSSID(info.getSSID());
            IcrLog.logTaggedDebugFile(LOG_TAGS, "记录当前SSID：" + info.getSSID());
        }

        /**
         * Maps the result code to a localized message, marks the attempt failed and picks the
         * follow-up: an already-logged-in account goes to a confirm dialog, a disconnected class
         * restarts login with the device serial, and otherwise the UI is told and a retry is
         * scheduled.
         */
        private void handleLoginFailure(LoginInfoResponse loginResponse) {
            String result;
            Context context = AppApplication.getAppContext();

            int errorCode = loginResponse.getResultCode();
            StudentLoginResult loginResult = StudentLoginResult.getResultByCode(errorCode);
            // A null lookup and the switch default both give the same unknown-code text with the
            // numeric code formatted in, e.g. a code of 7 appears inside
            // login_error_for_unknown_result_code.
            if (loginResult == null) {
                IcrLog.logTaggedError(LOG_TAGS, "登录失败，未知的错误代码："
                        + errorCode);
                result = context.getString(
                        R.string.login_error_for_unknown_result_code, errorCode);
            } else {
                switch (loginResult) {
                    case FAIL_ALREADY_LOGIN:
                        IcrLog.logTaggedDebugFile(LOG_TAGS, "登录失败，该账号已经登录，进行登录确认");
                        // Returns before loginFailed and any retry, so the attempt waits for the
                        // user's answer through onLoginConfirmFromUI instead of resending on its
                        // own.
                        handleAlreadyLogin();
                        return;

                    case FAIL_INVALID_SESSION_ID:
                        IcrLog.logTaggedDebugFile(LOG_TAGS, "登录失败，课堂会话ID无效");
                        result = context.getString(
                                R.string.login_error_for_lesson_session_error);
                        break;
                    case FAIL_PASSWORD:
                        IcrLog.logTaggedDebugFile(LOG_TAGS, "登录失败，密码错误。");
                        result = context.getString(R.string.login_error_for_pwd_error);
                        break;
                    case FAIL_USERNAME:
                        IcrLog.logTaggedDebugFile(LOG_TAGS, "登录失败，用户名不存在。");
                        result = context.getString(R.string.login_error_for_user_nonentity);
                        break;
                    default:
                        IcrLog.logTaggedError(LOG_TAGS, "登录失败，未知的错误代码："
                                + errorCode);
                        result = context.getString(
                                R.string.login_error_for_unknown_result_code, errorCode);
                        break;
                }
            }
            ((LoginState) state).loginFailed(StudentLoginActivity.this, result);
            // Resets loginCount to 0 and removes the pending timeout, since this attempt has ended
            // with a definite answer.
            cancelTimeout(true);

            if (activityManager.getCurrentState() == ClassState.DISCONNECT) {
                // applyLoginInfo(null) replaces the name with the device serial (or a timestamp),
                // clears the password, forces the login and immediately starts a new attempt.
                applyLoginInfo(null);
                IcrLog.logTaggedError(LOG_TAGS, "未连接状态下登录失败，理论上这里只会"
                        + "因为教师端重新上课导致课堂会话id不一致");
            } else {
                sendLoginMessage(result, false);
                // The retry reuses the same stored name and password, so a rejected name or
                // password is sent again only after the time-out interval.
                if (loginResult == StudentLoginResult.FAIL_PASSWORD
                        || loginResult == StudentLoginResult.FAIL_USERNAME) {
                    retryLoginLater();
                } else {
                    // Other known codes, such as an invalid class session ID, and unknown codes
                    // resend at once through retryLogin.
                    retryLogin();
                }
            }
        }
    }

    /**
     * 处理登录的网络发送回调。
     *
     */
    private class LoginRequestCallback implements ChannelStateListener {

        /**
         * 该回调是否有效
         */
        private boolean valid = true;

        /**
         * Called by startLogin to arm the callback and by canEnd and onLoginTimeout to disarm it.
         */
        public synchronized void setValid(boolean valid) {
            this.valid = valid;
        }

        @Override
        public void onStateChanged(boolean s) {
            // A disarmed callback belongs to an attempt that was ended, so its result must not
            // change the current login.
            if (!valid) {
                IcrLog.logTaggedWarn(LOG_TAGS, "接收到无效登录发送回调，抛弃");
                return;
            }
            IcrLog.logTaggedDebugFile(LOG_TAGS, "登录请求发送结果 " + s);

            if (!s) {
                // Runs before the state check, so a failed send always removes the pending timeout
                // and resets loginCount to 0, even when the rest is skipped.
                cancelTimeout(true); // 取消超时

                // 1、判断当前状态，是否需要响应该回调
                if (state != LoginState.LOG_IN_ING) {
                    IcrLog.logTaggedError(LOG_TAGS, "当前登录活动状态不是登录中，不处理");
                    return;
                }

                // 2、断线时的处理也不一样
                ClassState classState = activityManager.getCurrentState();
                String result;
                // While disconnected the failure goes to the confirm dialog with no automatic
                // retry; otherwise the login page is told and a resend follows after 6000 ms.
                if (classState == ClassState.DISCONNECT) {
                    // 断线时的处理
                    result = AppApplication.getAppContext().getString(
                            R.string.login_class_fail);
                    ((LoginState) state).loginFailed(StudentLoginActivity.this, result);
                    sendLoginConfirm(result);
                } else {
                    // 3、发送失败，失败原因，在线登陆
                    result = AppApplication.getAppContext().getString(
                            R.string.login_error_for_send_fail);
                    ((LoginState) state).loginFailed(StudentLoginActivity.this, result);
                    sendLoginMessage(result, false);
                    retryLoginLater();
                }
            } else {
                IcrLog.logTaggedDebugFile(LOG_TAGS, "登录请求发送成功");
            }
        }

        @Override
        public void onReady() {
            IcrLog.logTaggedDebugFile(LOG_TAGS, "超时无穷大 异常回调超时");
        }

    }

    /**
     * Refuses to start when the class is neither SIGN_OFF nor DISCONNECT; otherwise resets the
     * login state and, for a rule-flow trigger, restores saved credentials and may start logging
     * in at once, in which case startLogin's result becomes the return value.
     */
    @Override
    protected boolean canStart(TriggerCondition condition) {
        boolean canStart = true;

        // 登录前，清除上次的结束码
        setExitCode(0);

        // 当前的课堂状态，是需要登录时
        ClassState classState = activityManager.getCurrentState();
        if ((classState != ClassState.SIGN_OFF) &&
                (classState != ClassState.DISCONNECT)) {
            // 只有在尚未登录的状态下才允许触发登录。
            // 否则，说明当前已经登录或者已处于处理登录的相关状态中。
            IcrLog.logTaggedWarn(LOG_TAGS, "当前课堂状态为" + classState
                    + "，不允许启动登录活动");
            return false;
        }

        // 默认设置为未登录
        state = LoginState.SIGN_OFF;

        // Only a rule-flow creation restores preferences and logs in automatically; other trigger
        // types start the activity with state SIGN_OFF and the fields as they were.
        if (TriggerType.RULE_FLOW_CREATE == condition.getType()) {
            // 恢复登录信息。
            userName = LoginPrefs.getUserName();
            password = LoginPrefs.getPassword();
            saveLoginInfo = LoginPrefs.getRememberLoginData();

            forceLogin = false;

            // 判断是否存在有效的当前课堂，如果存在，则向用户界面发送返回消息
            SessionManager sessionManager = SessionManager.getInstance();
            LessonInfo storedLesson = sessionManager.getSessionContext().getLessonInfo();
            String lessonSessionId = storedLesson == null ? null
                    : storedLesson.getClassSessionId();
            // A stored lesson whose session is still active sends the UI back to the login page
            // instead of logging in automatically.
            if (storedLesson != null && sessionManager.isActiveSession(lessonSessionId)) {
                Message exitMsg = PageNavigator.getInstance().getResetToLoginMsg();
                activityManager.deliverToUi(exitMsg);
            } else {
                // 如果有用户名、密码，说明是要恢复登录信息，直接进行登录
                boolean isLogin = false;
                // isLogin is true only when both a saved name and password exist; it goes to the
                // UI as the logging-in flag and decides the fallback startLogin call below.
                if (StringUtils2.isNotBlank(userName) && StringUtils2.isNotBlank(password)) {
                    isLogin = true;
                }

                // Outside DISCONNECT, applyLoginInfo always starts a login: with the saved name
                // when one exists, otherwise with the device serial because status stays null.
                if (ClassState.DISCONNECT != activityManager.getCurrentState()) {
                    // 构造用户登录信息， 兼容跳转到登录界面
                    LoginStatus status = null;
                    if (StringUtils2.isNotBlank(userName)) {
                        status = new LoginStatus();
                        status.setName(userName);
                        status.setPassword(password);
                        status.setSaveLoginInfo(saveLoginInfo);
                        status.setIsLogining(isLogin);
                    }
                    applyLoginInfo(status);
                }

                // applyLoginInfo above has already sent it unless disconnected
                if (isLogin && state != LoginState.LOG_IN_ING) {
                    // 给模拟一个登录
                    canStart = startLogin();
                }
            }
        }

        // Stays true unless the fallback startLogin ran and refused, e.g. because no valid class
        // session ID is stored.
        return canStart;
    }

    @Override
    protected boolean canEnd(TriggerCondition condition) {
        // Disarming the callback and removing both Runnables keeps a late send result, timeout or
        // retry from acting on an ended activity.
        if (requestCallback != null) {
            requestCallback.setValid(false);
            requestCallback = null;
        }

        // 本地模拟超时
        cancelTimeout(true);
        handler.removeCallbacks(retryRunnable);

        return true;
    }

    /**
     * 将输入的登录信息保存。如果登录信息为空，则采用设备序列号作为用户名保存
     * @param statusValue 保存的登录信息状态
     */
    private void applyLoginInfo(LoginStatus statusValue) {
        // Null input means no credentials are known: Build.SERIAL becomes the name, or the current
        // time in milliseconds when the serial is blank, with an empty password. Both branches
        // force the login and then call startLogin, so this method always tries to send.
        if (statusValue == null) {
            userName = Build.SERIAL;
            if (StringUtils2.isBlank(userName)) {
                IcrLog.logTaggedError(LOG_TAGS, "读取的设备ID为空，使用时间戳作为用户ID!!");
                userName = System.currentTimeMillis() + "";
            }
            password = "";
            saveLoginInfo = true;
            forceLogin = true;
        } else {
            userName = statusValue.getName();
            password = statusValue.getPassword();
            saveLoginInfo = statusValue.isSaveLoginInfo();
            forceLogin = true;
        }
        startLogin();
    }

    @Override
    public void onIdle() {
        // 恢复登录活动相关参数。
        if (activityManager.getCurrentState() == ClassState.DISCONNECT) {
            // Rebuilds the login page from the fields when the activity becomes idle; skipped
            // while disconnected or when no name is known. The attempt number is added only while
            // a login is in progress, and the fail reason only after a failure.
            return;
        }

        if (StringUtils2.isBlank(userName)) {
            return;
        }

        LoginStatus status = new LoginStatus();
        status.setName(userName);
        status.setPassword(password);
        status.setSaveLoginInfo(saveLoginInfo);
        if (state == LoginState.LOG_IN_ING) {
            status.setIsLogining(true);
            status.setLoginCount(loginCount);
        }
        if (state == LoginState.LOG_IN_FAILED) {
            status.setTipMessage(((LoginState) state).getFailReason());
        }
        status.setIsNetConnected(SessionManager.getInstance()
                .getSessionContext().isNetConnected());
        Message msg = MessageFactory.create(
                "StudentLoginRestore", status);
        activityManager.deliverToUi(msg);
    }

    /**
     * 接收登录页面的登录信息输入消息，发送登录请求给网络组件。
     *
     * @param msg 消息
     */
    @Command(name = "Login")
    public boolean onLoginInput(Message msg) {
        // Each rejected input marks the attempt failed, tells the UI and returns false without
        // touching the stored name or password.
        Context context = AppApplication.getAppContext();
        LoginRequest user = MessageFactory.parse(msg, LoginRequest.class);

        if (user == null) {
            String loginFail = AppApplication.getAppContext().getString(
                    R.string.user_login_fail);
            IcrLog.logTaggedError(LOG_TAGS, "获取登录信息异常，登录请求 = " + msg);
            ((LoginState) state).loginFailed(StudentLoginActivity.this, loginFail);
            sendLoginMessage(loginFail, false);
            return false;
        } else if (StringUtils2.isBlank(user.getName())) {
            String errorMsg = context.getString(R.string.user_name_error_hint);
            IcrLog.logTaggedError(LOG_TAGS, "用户名为空，登录请求 = " + msg);
            ((LoginState) state).loginFailed(StudentLoginActivity.this, errorMsg);
            sendLoginMessage(errorMsg, false);
            return false;
        } else if (StringUtils2.isBlank(user.getPassword())) {
            String errorMsg = context.getString(R.string.pwd_error_hint);
            IcrLog.logTaggedError(LOG_TAGS, "密码为空，登录请求 = " + msg);
            ((LoginState) state).loginFailed(StudentLoginActivity.this, errorMsg);
            sendLoginMessage(errorMsg, false);
            return false;
        } else {
            userName = user.getName();
            password = user.getPassword();
            saveLoginInfo = user.isSaveLoginInfo();
            // forceLogin is taken from the request; onLoginConfirmFromUI sets it to true before
            // re-entering here.
            forceLogin = user.getIsForceLogin();
            return startLogin();
        }
    }

    /**
     * 给教师端发送登录请求消息。
     */
    private boolean startLogin() {
        // 判断课堂状态为没有登录，才能处理
        ClassState classState = activityManager.getCurrentState();
        // Three gates precede sending: the class must be SIGN_OFF or DISCONNECT, no attempt may
        // already be in progress, and a non-blank class session ID must be stored; only the last
        // one reports to the UI.
        if ((classState != ClassState.SIGN_OFF) && (classState != ClassState.DISCONNECT)) {
            IcrLog.logTaggedError(LOG_TAGS, "状态无效，当前课堂状态是" + classState
                    + "模拟用户主动触发的下课");
            return false;
        }

        // 判断当前登录活动的状态，登录中时不能重复登录
        if (state == LoginState.LOG_IN_ING) {
            IcrLog.logTaggedError(LOG_TAGS, "状态无效，当前登录活动状态是登录中");
            return false;
        }

        // 判断当前课堂会话Id的合法性
        SessionManager sessionManager = SessionManager.getInstance();
        LessonInfo lessonInfo = sessionManager.getSessionContext().getLessonInfo();
        if ((lessonInfo == null) || StringUtils2.isBlank(lessonInfo.getClassSessionId())) {
            IcrLog.logTaggedError(LOG_TAGS, "不存在有效课堂会话,向UI返回登录失败");
            String msgError = AppApplication.getAppContext().getString(
                    R.string.login_error_for_lesson_session_error);
            ((LoginState) state).loginFailed(StudentLoginActivity.this, msgError);
            sendLoginMessage(msgError, false);
            return false;
        }

        // 开始登录的状态处理
        loginCount = 1; // 登录开始设置为第一次
        // loginCount restarts at 1 and the new UUID is stored in the login state, which is how the
        // response handler tells this attempt's reply from an older one.
        String uuid = UUID.randomUUID().toString();
        IcrLog.logTaggedDebugFile(LOG_TAGS, "登录请求requestId：" + uuid);
        ((LoginState) state).loginStart(this, uuid);

        NetworkMessage reqMsg = new NetworkMessage();
        reqMsg.setActivityType(getActivityType().getCode());

        LoginInfoRequest loginRequest = new LoginInfoRequest();
        loginRequest.setUuid(uuid);
        loginRequest.setClassSessionId(lessonInfo.getClassSessionId());
        loginRequest.setUserName(userName);
        loginRequest.setUserPwd(password);
        // The request carries the session ID of the stored lesson plus the current fields; the
        // device type is the fixed text vr.
        loginRequest.setForceLogin(forceLogin);
        loginRequest.setDeviceType("vr");
        reqMsg.setProperties(JsonUtils2.toJson(loginRequest));

        // 登录请求发送前，启动本地的超时计时。
        // 当然实际可能没发送成功。但是当发送回调时，再取消超时计时就可以了。
        startTimeoutWatch();

        // A new callback is made for every request, so each send result is tied to the attempt
        // that produced it.
        requestCallback = new LoginRequestCallback();
        requestCallback.setValid(true);

        // 断线状态下，向用户界面发送正在登录的提示
        if (activityManager.getCurrentState() == ClassState.DISCONNECT) {
            sendLoginConfirm(AppApplication.getAppContext().getString(R.string.login_class_ing));
        }

        // Returns true once the request is handed to the bridge; a failed send is reported later
        // through requestCallback.
        activityManager.getNetworkBridge().sendRequest(reqMsg, requestCallback);
        return true;
    }

    /**
     * 发送网络异常消息。
     */
    @Command(name = "NetworkDisconnected", enabled = false)
    public void onNetworkDisconnect(Message msg) {
        // Only an in-progress attempt is failed; in every case the UI gets a login message, with
        // null text when no attempt was running, which still refreshes the network flag.
        String result = null;
        if (state == LoginState.LOG_IN_ING) {
            result = AppApplication.getAppContext().getString(
                    R.string.login_error_for_send_fail);
            ((LoginState) state).loginFailed(StudentLoginActivity.this, result);
            // 登录失败时必须取消登录超时
            cancelTimeout(true);
        }
        sendLoginMessage(result, false);
    }

    /**
     * 监听网络连接消息以实时更新界面。
     */
    @Command(name = "NetworkConnected", enabled = false)
    public void onNetworkConnected(Message msg) {
        // Sends no text, only a fresh network-connected flag and the current loginCount.
        sendLoginMessage(null, false);
    }

    /**
     * 发送登录状态消息通知UI。
     *
     * @param message 发送的消息
     * @param isLogin 是否正在登录
     */
    private void sendLoginMessage(String message, boolean isLogin) {
        // loginCount is sent as is, so after cancelTimeout(true) a failure message reports 0,
        // while timeout updates from onLoginTimeout report 2 or 3.
        LoginSession loginSession = new LoginSession();
        loginSession.setMessage(message);
        loginSession.setLogining(isLogin);
        loginSession.setLoginCount(loginCount);
        loginSession.setIsNetConnected(SessionManager.getInstance()
                .getSessionContext().isNetConnected());
        Message msg = MessageFactory.create(
                "StudentLoginCallback", loginSession);
        activityManager.deliverToUi(msg);
    }

    /**
     * 与超时检测相同的间隔后再重试
     */
    private void retryLoginLater() {
        // Removing first keeps at most one retry queued; 6000 ms matches the timeout window of
        // startTimeoutWatch.
        handler.removeCallbacks(retryRunnable);
        handler.postDelayed(retryRunnable, 6000L);
    }

    /**
     * 登录失败后，重试登录。
     */
    private void retryLogin() {
        IcrLog.logTaggedDebugFile(LOG_TAGS, "重新尝试登录");
        // No automatic resend while disconnected; that path answers through the confirm dialog
        // instead.
        if (activityManager.getCurrentState() == ClassState.DISCONNECT) {
            return;
        }

        // startLogin repeats its own checks, so a retry is refused if the class state changed or
        // an attempt is already running.
        startLogin();
    }

    /**
     * 填充登录用户信息。
     *
     * @param userInfo 用户信息
     */
    private void applyUserInfo(UserInfo userInfo) {
        // Only called from handleLoginSuccess, after the user info has been checked for null.
        SessionManager.getInstance().getSessionContext().setUserInfo(userInfo);
    }

    /**
     * 保存登录信息。用户名非空时总是保存；只有选择了保存登录信息时才保存密码，
     * 否则密码置为空。
     */
    private void persistLoginInfo() {
        // The remember flag is written every time, while a blank name leaves the previously stored
        // name in place.
        LoginPrefs.setRememberLoginData(saveLoginInfo);
        if (StringUtils2.isNotBlank(userName)) {
            LoginPrefs.setUserName(userName);
        }

        if (saveLoginInfo) {
            LoginPrefs.setPassword(password);
        } else {
            LoginPrefs.setPassword(null);
        }
    }

    /**
     * 开启本地登录超时检测，如果6秒内还没有收到教师端的登录回复，则进行超时处理。
     */
    private synchronized void startTimeoutWatch() {
        // Each call posts another copy of timeoutRunnable; onLoginTimeout cancels before
        // re-posting so only one stays queued.
        handler.postDelayed(timeoutRunnable, 6000L);
        IcrLog.logTaggedDebugFile(LOG_TAGS, "开启学生端登录超时处理");
    }

    /**
     * 取消超时，如果参数resetRetryCount为true，重试登录计数也会重置为0。
     *
     * @param resetRetryCount 如果为true，重试登录计数会重置为0
     */
    private synchronized void cancelTimeout(boolean resetRetryCount) {
        // Only timeoutRunnable is removed; a queued retryRunnable survives and is removed only by
        // canEnd or by retryLoginLater before it re-posts.
        if (resetRetryCount) {
            loginCount = 0;
        }
        if (timeoutRunnable != null) {
            IcrLog.logTaggedDebugFile(LOG_TAGS, "取消学生登录超时");
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * 处理超时情况，如果未超过重试次数，则重新计时；否则提示用户超时。
     */
    private synchronized void onLoginTimeout() {
        // Acts only while an attempt is in progress. Starting from loginCount 1 set by startLogin,
        // the first timeout at 6 s raises it to 2, the second at 12 s to 3, and the third at 18 s
        // finds 3 > 2 and ends the attempt, so one request waits about 18 seconds with no resend
        // in between.
        if (state == LoginState.LOG_IN_ING) {
            if (loginCount <= 2) {
                loginCount++;
                IcrLog.logTaggedDebugFile(LOG_TAGS, "学生模拟登录次数："
                        + loginCount);

                // 1、取消超时线程
                cancelTimeout(false);

                // 2、重新开始超时监听
                startTimeoutWatch();

                // 3、通知UI界面更新
                sendLoginMessage("", true);
            } else {
                IcrLog.logTaggedDebugFile(LOG_TAGS, "学生登录超时");
                String result;
                Context context = AppApplication.getAppContext();
                // 一旦出现超时一定需要清理登录状态
                cancelTimeout(true);

                // 所有的超时情况都需要把回调设置为无效
                if (requestCallback != null) {
                    // The callback is disarmed so a send result for the abandoned request cannot
                    // report a second failure.
                    requestCallback.setValid(false);
                    requestCallback = null;
                }

                // Disconnected: the failure goes to the confirm dialog and nothing is resent.
                // Otherwise the UI shows the timeout text and retryLogin sends a fresh request
                // with a new UUID at once.
                if (activityManager.getCurrentState() == ClassState.DISCONNECT) {
                    result = context.getString(R.string.login_class_fail);
                    ((LoginState) state).loginFailed(StudentLoginActivity.this, result);
                    sendLoginConfirm(result);
                } else {
                    // 1、发送登录超时
                    result = context.getString(R.string.login_error_for_time_out);
                    ((LoginState) state).loginFailed(StudentLoginActivity.this, result);
                    sendLoginMessage(result, false);

                    // 2、重试
                    retryLogin();
                }
            }
        }
    }

    /**
     * 处理已经登录的情况，对用户进行登录确认。
     */
    private void handleAlreadyLogin() {
        // The timeout is stopped while the user decides; the login state switches to confirmation
        // and the UI gets the already-logged-in text together with that state.
        cancelTimeout(true);

        String msg = AppApplication.getAppContext().getString(
                R.string.login_error_for_already_login);
        ((LoginState) state).loginConfirm(StudentLoginActivity.this);
        sendLoginConfirm(msg);
    }

    /**
     * 接收用户界面的登录确认消息，强制重新发送登录请求。
     *
     * @param msg 消息
     */
    @Command(name = "LoginConfirm", enabled = false)
    public void onLoginConfirmFromUI(Message msg) {
        LoginRequest request = MessageFactory.parse(msg, LoginRequest.class);

        // A request that cannot be parsed gives up on the page credentials: the state signs off,
        // applyLoginInfo(null) starts a login with the device serial, the class state signs off
        // and the activity finishes, in that order.
        if (request == null) {// 用户信息没有获取到，直接退出模块，回复login
            ((LoginState) state).signOff(StudentLoginActivity.this);
            applyLoginInfo(null);
            ClassState classState = activityManager.getCurrentState();
            classState.signOff();
            finish();
        } else {
            // 修改控制标识，为重新发送登录做准备
            request.setIsForceLogin(true);
            // Either branch re-enters onLoginInput with the force flag set, so the usual name and
            // password checks still apply; code 1 keeps the credentials in the message, any other
            // code swaps in the saved preferences, which fails the blank-password check when no
            // password was remembered.
            switch (request.getRequestCode()) {
                case 1: // 直接重新发送登录
                    msg.setProperties(JsonUtils2.toJson(request));

                    onLoginInput(msg);
                    break;
                default:
                    // 从本地获取用户和密码信息，重新发送
                    String name = LoginPrefs.getUserName();
                    String pwd = LoginPrefs.getPassword();
                    boolean isRemember = LoginPrefs.getRememberLoginData();

                    request.setName(name);
                    request.setPassword(pwd);
                    request.setSaveLoginInfo(isRemember);

                    msg.setProperties(JsonUtils2.toJson(request));

                    onLoginInput(msg);
                    break;
            }
        }
    }

    /**
     * 发送登录确认消息。
     * @param message 提示信息
     */
    private void sendLoginConfirm(String message) {
        // Unlike sendLoginMessage this carries the current LoginState itself instead of the
        // attempt count, and goes out as StudentLoginConfirmCallback.
        IcrLog.logTaggedDebugFile(LOG_TAGS, message);
        LoginSession loginSession = new LoginSession();
        loginSession.setMessage(message);
        loginSession.setLoginState((LoginState) state);
        loginSession.setIsNetConnected(SessionManager.getInstance()
                .getSessionContext().isNetConnected());
        Message msg = MessageFactory.create("StudentLoginConfirmCallback", loginSession);
        activityManager.deliverToUi(msg);
    }

    /**
     * 是否已执行过本地状态恢复。
     */
    private static boolean sLoginRestored = false;
}
