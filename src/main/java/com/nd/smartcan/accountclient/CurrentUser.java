/*
 * Holds the signed-in user's session state (user record, login time, MAC token and third-party
 * login data) and sends profile changes for that user to the server through ClientResource. Each
 * update method builds its URL from the uid of the cached user, so setUserInfo must have installed
 * a user first. REST and cache failures are rewrapped as AccountException carrying the same status
 * and extra error info. The ex-info, user name and nick name updates re-fetch the user afterwards
 * so the cached record matches the server.
 */
package com.nd.smartcan.accountclient;

import android.text.TextUtils;

import com.nd.smartcan.accountclient.core.AccountException;
import com.nd.smartcan.accountclient.core.MacToken;
import com.nd.smartcan.accountclient.core.Role;
import com.nd.smartcan.accountclient.core.User;
import com.nd.smartcan.accountclient.dao.UserCacheDao;
import com.nd.smartcan.accountclient.model.RoleList;
import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdLoginParam;
import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdPlatformLoginInfo;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.ClientResource;
import com.nd.smartcan.core.restful.ResourceException;
import com.nd.smartcan.frame.exception.DaoException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/*
 * 当前登陆的用户
 */
public final class CurrentUser implements Serializable {
    private static final String TAG = "CurrentUser";
    /**
     * Fixed so Java serialization uses this id instead of one computed from the class layout.
     */
    static final long  serialVersionUID = 6379254310501056778L;
    private IThirdPlatformLoginInfo mTPLoginInfo;
    private IThirdLoginParam mTLParam;
    /**
     * Cached user record; getUserInfo and getRoles treat a null user or a uid of 0 as nobody
     * signed in.
     */
    private User mUser;
    private long mLoginTime;
    /**
     * Starts null; getRefreshTokenTime reads its current time.
     */
    private MacToken    mMacToken;
    /**
     * Separator spliced between URL segments in updateMobile and updatePassword.
     */
    private static final String  SLASH_DIR = "/";
    public void setTPLoginParam(IThirdLoginParam iTPLoginParam){
        this.mTLParam = iTPLoginParam;
    }
    public IThirdLoginParam getThirdLoginParam(){
        return this.mTLParam;
    }
    public void setTPLoginInfo(IThirdPlatformLoginInfo iTPLoginInfo){
        this.mTPLoginInfo = iTPLoginInfo;
    }
    public IThirdPlatformLoginInfo getTPLoginInfo(){
        return this.mTPLoginInfo;
    }
    /**
     * 获取用户信息
     *
     * @return user [IN] {@link User}
     */
    public User getUserInfo() throws AccountException {
        // Reads through the cache without asking it to refresh.
        return getUserInfo(false);
    }

    /**
     * Looks the user up again by uid through UserCacheDao, passing refresh on, and replaces mUser
     * with whatever the DAO returns; with no user or a uid of 0 it returns null without touching
     * the DAO.
     */
    public User getUserInfo(boolean refresh) throws AccountException {
        User result;
        if (mUser == null || mUser.getUid() == 0L) {
            result = null;
        } else {
            try {
                UserCacheDao dao = new UserCacheDao();
                mUser = dao.get(mUser.getUid(), refresh);
                result = mUser;
            } catch (DaoException e) {
                throw toAccountException(e);
            }
        }
        return result;
    }

    /**
     * 获取用户信息
     *
     * @return user [IN] {@link User}
     */
    public User getUser() {
        return mUser;
    }

    /**
     * Package-private, so only code in this package can install the signed-in user.
     */
    void setUserInfo(User user) {
        mUser = user;
    }

    /**
     * 获取上次用户登录时间
     */
    public long getLoginTime() {
        return mLoginTime;
    }

    void setLoginTime(long time) {
        this.mLoginTime = time;
    }

    /**
     * 获取AccessToken/MAC有效时间
     */
    public Date getRefreshTokenTime() {
        // Without a token this returns Date(0), the epoch, rather than null.
        return mMacToken == null ? new Date(0) : mMacToken.getCurrentTime();
    }

    /**
     * 获取AccessToken/MAC
     */
    public MacToken getMacToken() {
        return mMacToken;
    }

    void setMacToken(MacToken token) {
        mMacToken = token;
    }


    /**
     * 获取某个业务域拥有的角色列表
     *
     * @param realm - 业务域
     * @return 角色列表
     * @throws ResourceException
     */
    public List<Role> getRoles(String realm) throws ResourceException {
        List<Role> roles;
        // Nobody signed in yields an empty list and no request is made.
        if (mUser == null || mUser.getUid() == 0) {
            roles = new ArrayList<Role>();
        } else {
            // The user_id and realm placeholders are filled by the bindArgument calls below.
            String url = "${UCBaseUrl}users/${user_id}/roles?realm=${realm}";
            ClientResource cr = new ClientResource(url);
            cr.bindArgument("user_id", mUser.getUid());
            cr.bindArgument("realm", realm);

            // A null response also yields an empty list.
            RoleList ret = cr.get(RoleList.class);
            if (ret == null) {
                roles = new ArrayList<Role>();
            } else {
                roles = ret.getItems();
            }
        }
        return roles;
    }

    /**
     * 更新用户在指定业务域的自定义信息，以"org."开头的键作为组织自定义信息。
     *
     * @param exInfo 用户的自定义信息
     * @param realm  业务域
     * @throws AccountException
     */
    public boolean updateUserExInfo(String realm, Map<String, String> exInfo)
            throws AccountException {
        // An empty realm or a null map is rejected before any request.
        if (TextUtils.isEmpty(realm) || exInfo == null) {
            throw new IllegalArgumentException();
        }
        Set<String> set = exInfo.keySet();
        Map<String, String> realmExInfo = new HashMap<String, String>();
        Map<String, String> orgExInfo = new HashMap<String, String>();
        // Keys starting with "org." go to the organisation map unchanged; every other key is a
        // realm key and is later prefixed with the realm name.
        for (String key : set) {
            if (key.startsWith("org.")) {
                orgExInfo.put(key, exInfo.get(key));
            } else {
                realmExInfo.put(key, exInfo.get(key));
            }
        }
        String url = "${UCBaseUrl}users/" + mUser.getUid();
        ClientResource cr = new ClientResource(url);

        StringBuilder realmExInfoBuilder = new StringBuilder();
        if (realmExInfo.size() > 0) {
            for (String key : realmExInfo.keySet()) {
                // Each realm entry becomes "realm.key":"value" with both sides JSON-quoted, e.g.
                // realm app and key age give "app.age".
                realmExInfoBuilder.append(JSONObject.quote(realm + "." + key)).append(":")
                        .append(JSONObject.quote(realmExInfo.get(key))).append(",");
            }
            // Drops the trailing comma left by the loop; the size check keeps an empty builder
            // from being trimmed.
            realmExInfoBuilder.deleteCharAt(realmExInfoBuilder.length() - 1);
        }

        StringBuilder orgExInfoBuilder = new StringBuilder();
        if (orgExInfo.size() > 0) {
            for (String key : orgExInfo.keySet()) {
                // Organisation keys keep their "org." prefix exactly as passed in.
                orgExInfoBuilder.append(JSONObject.quote(key)).append(":").append(JSONObject.quote(orgExInfo.get(key))).append(",");
            }
            orgExInfoBuilder.deleteCharAt(orgExInfoBuilder.length() - 1);
        }

        // Worked example: realm app with {age=3, org.dept=x} produces
        // {"realm_exinfo":{"app.age":"3"},"org_exinfo":{"org.dept":"x"}}; key order inside each
        // object follows HashMap iteration and is not fixed.
        StringBuilder paramterBuilder = new StringBuilder();
        paramterBuilder.append("{");

        // The closing brace gets a comma only when an org_exinfo object follows, keeping the JSON
        // valid; with both maps empty the body is just {}.
        if (realmExInfo.size() > 0) {
            paramterBuilder.append("\"realm_exinfo\":{")
                    .append(realmExInfoBuilder)
                    .append(orgExInfo.size() > 0 ? "}," : "}");
        }

        if (orgExInfo.size() > 0) {
            paramterBuilder.append("\"org_exinfo\":{")
                    .append(orgExInfoBuilder)
                    .append("}");
        }

        paramterBuilder.append("}");
        try {
            // After the patch the user is re-fetched with refresh; if that re-fetch fails, its
            // AccountException propagates even though the patch itself went through.
            cr.patch(paramterBuilder.toString());
            getUserInfo(true);
            return true;
        } catch (ResourceException e) {
            Logger.w(TAG, e.getMessage());
            throw toAccountException(e);
        }
    }

    /**
     * 更新用户的默认业务域的自定义信息。
     * {@link com.nd.smartcan.accountclient.CurrentUser#updateUserExInfo(String, java.util.Map)}
     *
     * @param realmExInfo 业务域自定义信息
     */
    public boolean updateRealmExInfo(Map<String, String> realmExInfo) throws AccountException {
        // With a null or empty map this returns false and sends nothing; otherwise the map goes
        // out as the realm_exinfo field via addField and patch(), keys passed as given, and the
        // cached user is not re-fetched.
        boolean result = false;
        if (realmExInfo != null && !realmExInfo.isEmpty()) {
            String url = "${UCBaseUrl}users/" + mUser.getUid();
            ClientResource cr = new ClientResource(url);
            Map<String, Map<String, String>> field = new HashMap<String, Map<String, String>>();
            field.put("realm_exinfo", realmExInfo);
            cr.addField((Object) field);
            try {
                cr.patch();
                result = true;
            } catch (ResourceException e) {
                Logger.w(TAG, e.getMessage());
                throw toAccountException(e);
            }
        }
        return result;
    }

    /**
     * 更新用户名
     * @param userName 用户名
     */
    public void updateUserName(final String userName) throws AccountException {
        // Null or empty names are rejected before any request.
        if (TextUtils.isEmpty(userName)) {
            throw new IllegalArgumentException();
        }
        String url = "${UCBaseUrl}" + "users/" + mUser.getUid();
        ClientResource cr = new ClientResource(url);
        // JSONObject.quote escapes the name and adds the surrounding quotes, so the format string
        // has none of its own.
        String jsonStr = String.format("{\"user_name\":%s}", JSONObject.quote(userName));
        try {
            cr.patch(jsonStr);
            // Refreshes the cached user so getUser returns the new name.
            getUserInfo(true);
        } catch (ResourceException e) {
            Logger.w(TAG, e.getMessage());
            throw toAccountException(e);
        }
    }

    /**
     * Same flow as updateUserName but patches nick_name: empty input is rejected, the value is
     * quoted via JSONObject.quote, then the cached user is refreshed.
     */
    public void updateUserNickName(final String userNickName) throws AccountException {
        if (TextUtils.isEmpty(userNickName)) {
            throw new IllegalArgumentException();
        }
        String url = "${UCBaseUrl}" + "users/" + mUser.getUid();
        ClientResource cr = new ClientResource(url);
        String jsonStr = String.format("{\"nick_name\":%s}", JSONObject.quote(userNickName));
        try {
            cr.patch(jsonStr);
            getUserInfo(true);
        } catch (ResourceException e) {
            Logger.w(TAG, e.getMessage());
            throw toAccountException(e);
        }
    }

    /**
     * 修改用户绑定的手机号
     *
     * @param newMobile  新手机号
     * @param mobileCode 新手机号验证码
     */
    public void updateMobile(final String newMobile, final String mobileCode)
            throws AccountException {
        // Only null is rejected here; empty strings are sent as they are.
        if (newMobile == null || mobileCode == null) {
            throw new IllegalArgumentException();
        }
        StringBuilder partialUrl = new StringBuilder();
        partialUrl.append(SLASH_DIR);
        // With the slash separator the URL becomes ${UCBaseUrl}users/<uid>/mobile, e.g.
        // users/42/mobile for uid 42.
        ClientResource cr = new ClientResource("${UCBaseUrl}users" + partialUrl + mUser.getUid()
                + partialUrl + "mobile");
        String jsonStr = String.format("{\"new_mobile\":\"%s\",\"mobile_code\":\"%s\"}", newMobile,
                mobileCode);
        try {
            // Sent with PUT, and the cached user is not re-fetched afterwards.
            cr.put(jsonStr);
        } catch (ResourceException e) {
            Logger.w(TAG, e.getMessage());
            throw toAccountException(e);
        }
    }

    /**
     * 修改用户密码
     * <p>
     * 新老密码均经过加盐MD5处理后提交
     *
     * @param oldPwd 老密码
     * @param newPwd 新密码
     * @return 修改是否成功
     */
    public boolean updatePassword(String oldPwd, String newPwd)
            throws AccountException {
        if (oldPwd == null || newPwd == null) {
            throw new IllegalArgumentException();
        }
        StringBuilder partialUrl = new StringBuilder();
        partialUrl.append(SLASH_DIR);
        // Resolves to ${UCBaseUrl}users/<uid>/password/actions/modify.
        ClientResource cr = new ClientResource("${UCBaseUrl}users" + partialUrl + mUser.getUid()
                + partialUrl + "password/actions/modify");
        // Both passwords go out only as UCUtil salted MD5 hex digests.
        String jsonStr = String
                .format("{\"old_password\":\"%s\",\"new_password\":\"%s\"}", UCUtil.encryptMD5WithSalt(oldPwd),
                        UCUtil.encryptMD5WithSalt(newPwd));
        try {
            cr.put(jsonStr);
            // Only ever returns true; any failure arrives as an AccountException instead.
            return true;
        } catch (ResourceException e) {
            Logger.w(TAG, e.getMessage());
            throw toAccountException(e);
        }
    }

    /**
     * Both overloads copy status and extra error info, so callers see one exception type for REST
     * and cache failures.
     */
    private static AccountException toAccountException(ResourceException e) {
        return new AccountException(e.getStatus(), e.getExtraErrorInfo());
    }

    private static AccountException toAccountException(DaoException e) {
        return new AccountException(e.getStatus(), e.getExtraErrorInfo());
    }

}
