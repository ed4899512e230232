package com.nd.smartcan.accountclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import com.nd.smartcan.accountclient.UCManagerLoginTest.Heard;
import com.nd.smartcan.accountclient.core.AccountException;
import com.nd.smartcan.accountclient.core.ILoginCallback;
import com.nd.smartcan.accountclient.thirdLogin.common.ErrorParamException;
import com.nd.smartcan.accountclient.thirdLogin.common.ThirdLoginParam;
import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdLoginParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.accountserver.AccountServer;

/** Third-party sign-in through the QQ, Weibo and WeChat stand-ins, and the companion app's sign-on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThirdLoginTest {

    /** The app's activity that WeChat's answers come to. */
    public static class WeChatEntryActivity extends Activity implements com.tencent.b.b.h.b {
        @Override
        public void onReq(com.tencent.b.b.d.a req) {
        }

        @Override
        public void onResp(com.tencent.b.b.d.b resp) {
        }
    }

    private static final IThirdLoginParam QQ = new ThirdLoginParam.LoginParamBuilder()
            .setPlatFormType("qq").setAppKey("1101").build();
    private static final IThirdLoginParam WEIBO = new ThirdLoginParam.LoginParamBuilder()
            .setPlatFormType("sinawb").setAppKey("2045").setRedirectURL("http://127.0.0.1/weibo").build();

    private AccountServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = UCManagerLoginTest.start(3600);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        UCManager.getInstance().clearLogin();
        UCManagerLoginTest.stop(server);
    }

    private static Object loginThrough(Activity activity, IThirdLoginParam param) throws Exception {
        Heard heard = new Heard();
        UCManager.getInstance().loginThirdPlatform(activity, param, heard);
        return heard.await();
    }

    /** QQ's sign-in becomes the account's third_tokens login, the same account each time, with QQ's profile. */
    @Test
    public void qqSignInLogsInTheBoundAccount() throws Exception {
        CurrentUser user = (CurrentUser) loginThrough(activity, QQ);
        assertTrue(server.requests.contains("POST /v0.93/third_tokens"));
        assertTrue(UCManager.getInstance().isloginThirdPlatform());
        assertEquals("qq-user", UCManager.getInstance().getAuthBase().getUserInfoAfterAuth(activity).getUserName());
        assertEquals("qq", user.getUserInfo(true).getNickName());

        UCManager.getInstance().logout(activity);
        CurrentUser again = (CurrentUser) loginThrough(activity, QQ);
        assertEquals(user.getUser().getUid(), again.getUser().getUid());
        assertEquals(user.getTPLoginInfo().getUserID(), again.getTPLoginInfo().getUserID());
    }

    /** Logout signs out of the platform the user came in through, even after a failed try with another one. */
    @Test
    public void logoutEndsTheWeiboSessionAfterAFailedQqTry() throws Exception {
        CurrentUser user = (CurrentUser) loginThrough(activity, WEIBO);
        String weiboToken = user.getTPLoginInfo().getAccessToken();
        assertTrue(com.sina.weibo.sdk.a.a.a.TOKENS.containsKey(weiboToken));

        Activity closing = Robolectric.buildActivity(Activity.class).setup().get();
        closing.finish();
        assertEquals("3", ((AccountException) loginThrough(closing, QQ)).getErrorInfo().getCode());

        UCManager.getInstance().logout(activity);
        assertFalse(com.sina.weibo.sdk.a.a.a.TOKENS.containsKey(weiboToken));
    }

    /** Signs in through WeChat, whose app answers the entry activity with its error code and the code granted. */
    private static Object weChatAnswers(Activity entry, IThirdLoginParam param, int errCode, String code) throws Exception {
        Heard heard = new Heard();
        UCManager.getInstance().loginThirdPlatform(entry, param, heard);
        assertTrue(heard.events.isEmpty());
        entry.setIntent(new Intent().putExtra(com.tencent.b.b.h.a.EXTRA_TYPE, 1)
                .putExtra(com.tencent.b.b.h.a.EXTRA_ERR_CODE, errCode).putExtra(com.tencent.b.b.h.a.EXTRA_CODE, code));
        UCManager.getInstance().handleThirdPlatformIntent(entry, param);
        return heard.await();
    }

    /**
     * WeChat wants its secret and its app on the pad; a cancelled sign-in is heard as a cancel, another error as a
     * failure; a granted code, exchanged at WeChat's service for a token, logs in the bound account, the same account
     * each time, with WeChat's profile.
     */
    @Test
    public void weChatSignInLogsInTheBoundAccount() throws Exception {
        WeChatEntryActivity entry = Robolectric.buildActivity(WeChatEntryActivity.class).setup().get();
        ThirdLoginParam.LoginParamBuilder weChat = new ThirdLoginParam.LoginParamBuilder().setPlatFormType("weixin")
                .setAppKey("wx01");
        try {
            UCManager.getInstance().loginThirdPlatform(entry, weChat.build(), new Heard());
            fail("signed in without the app secret");
        } catch (ErrorParamException e) {
            assertEquals(15, e.getErrCode());
        }
        IThirdLoginParam param = weChat.setAppSecret("secret").build();
        assertEquals("999997", ((AccountException) loginThrough(entry, param)).getErrorInfo().getCode());
        PackageInfo weChatApp = new PackageInfo();
        weChatApp.packageName = "com.tencent.mm";
        shadowOf(entry.getPackageManager()).installPackage(weChatApp);
        assertEquals("canceled", weChatAnswers(entry, param, -2, null));
        assertEquals("999997", ((AccountException) weChatAnswers(entry, param, -3, null)).getErrorInfo().getCode());

        CurrentUser user = (CurrentUser) weChatAnswers(entry, param, 0, server.grantWeChatCode("wx01", "wechat-user"));
        assertTrue(server.requests.contains("POST /v0.93/third_tokens"));
        assertEquals("wechat-user", UCManager.getInstance().getAuthBase().getUserInfoAfterAuth(entry).getUserName());

        UCManager.getInstance().logout(entry);
        CurrentUser again = (CurrentUser) weChatAnswers(entry, param, 0, server.grantWeChatCode("wx01", "wechat-user"));
        assertEquals(user.getUser().getUid(), again.getUser().getUid());
        assertEquals(user.getTPLoginInfo().getUserID(), again.getTPLoginInfo().getUserID());
    }

    /** Without the companion app its sign-on answers false and nothing is heard; with it, it listens until the page ends. */
    @Test
    public void companionSignOnWithAndWithoutTheApp() {
        ILoginCallback callback = new ILoginCallback() {
            @Override
            public void onLoginSuccess(CurrentUser user) {
                fail();
            }

            @Override
            public void onLoginFail(String errorCode) {
                fail();
            }

            @Override
            public void onLoginCancel() {
                fail();
            }
        };
        assertFalse(UCManager.getInstance().startSSOLogin(RuntimeEnvironment.getApplication(), callback));

        // with the app, the sign-on listens for its answer until the page ends, and ends it only once
        ResolveInfo companion = new ResolveInfo();
        companion.activityInfo = new ActivityInfo();
        companion.activityInfo.packageName = "com.nd.companion";
        companion.activityInfo.name = "Login";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("com.nd.maf.login"), companion);
        assertTrue(UCManager.getInstance().startSSOLogin(activity, callback));
        UCManager.getInstance().onDestory(activity);
        assertTrue(UCManager.getInstance().startSSOLogin(activity, null));
    }
}
