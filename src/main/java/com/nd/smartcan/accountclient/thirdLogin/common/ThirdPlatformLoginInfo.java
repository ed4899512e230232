package com.nd.smartcan.accountclient.thirdLogin.common;

import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdPlatformLoginInfo;

import java.io.Serializable;

/**
 * 第三方平台登录信息
 *
 */
public final class ThirdPlatformLoginInfo implements IThirdPlatformLoginInfo, Serializable {

    private static final long serialVersionUID = -2731136783552100949L;

    // 用户ID
    private String mStrUserID;
    // access token
    private String mStrAccessToken;
    // 有效期时长
    private long mlInvalidTime;
    // refresh token
    private String mStrRefreshToken;

    /**
     * 构造登录信息
     *
     * @param builder 构造器
     */
    private ThirdPlatformLoginInfo(LoginInfoBuilder builder) {
        mStrUserID = builder.mStrUserID;
        mStrAccessToken = builder.mStrAccessToken;
        mlInvalidTime = builder.mlInvalidTime;
        mStrRefreshToken = builder.mStrRefreshToken;
    }

    @Override
    public String getUserID() {
        return mStrUserID;
    }

    @Override
    public String getAccessToken() {
        return mStrAccessToken;
    }

    @Override
    public long getInvalidTime() {
        return mlInvalidTime;
    }

    @Override
    public String getRefreshToken() {
        return mStrRefreshToken;
    }

    /**
     * 登录信息构造器
     *
     */
    public static final class LoginInfoBuilder {

        // 用户ID
        private String mStrUserID;
        // access token
        private String mStrAccessToken;
        // 有效期时长
        private long mlInvalidTime;
        // refresh token
        private String mStrRefreshToken;

        /**
         * 设置用户ID
         *
         * @param userID 用户ID
         * @return the builder
         */
        public LoginInfoBuilder setUserID(String userID) {
            mStrUserID = userID;
            return this;
        }

        /**
         * 设置access token
         *
         * @param accessToken access token
         * @return the builder
         */
        public LoginInfoBuilder setAccessToken(String accessToken) {
            mStrAccessToken = accessToken;
            return this;
        }

        /**
         * 设置有效期时长
         *
         * @param invalidTime 有效期时长
         * @return the builder
         */
        public LoginInfoBuilder setInvalidTime(long invalidTime) {
            mlInvalidTime = invalidTime;
            return this;
        }

        /**
         * 设置refresh token
         *
         * @param refreshToken refresh token
         * @return the builder
         */
        public LoginInfoBuilder setRefreshToken(String refreshToken) {
            mStrRefreshToken = refreshToken;
            return this;
        }

        /**
         * 构建登录信息
         *
         * @return the login info
         */
        public ThirdPlatformLoginInfo build() {
            return new ThirdPlatformLoginInfo(this);
        }
    }
}
