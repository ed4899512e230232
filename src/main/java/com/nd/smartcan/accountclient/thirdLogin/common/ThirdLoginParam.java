/*
 * Carries the third-party login settings (platform type, app key, app secret, redirect URL and
 * scope), assembled through the nested LoginParamBuilder. Callers chain the builder's setters and
 * then call build, which copies the builder's current values into a new ThirdLoginParam. The
 * result exposes no setters and is read through the IThirdLoginParam getters, as
 * ThirdPlatformAuthFactory does when choosing a handler. No value is validated in this class.
 */
package com.nd.smartcan.accountclient.thirdLogin.common;

import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdLoginParam;

import java.io.Serializable;

/**
 * 第三方登录参数
 *
 */
public final class ThirdLoginParam implements IThirdLoginParam, Serializable {

    /**
     * Fixed so that serialized instances stay readable after the class is recompiled, as long as
     * its fields stay compatible.
     */
    private static final long serialVersionUID = -7466650965135996852L;

    // 平台类型
    private String mstrThirdPlatFormType;
    // 应用ID
    private String mstrAppKey;
    // 平台分配的校验码
    private String mstrAppSecret;
    // 回调URL
    private String mstrRedirectURL;
    // 授权范围
    private String mstrScope;

    /**
     * 登录参数构造器
     *
     * @param builder 构造器
     */
    public ThirdLoginParam(LoginParamBuilder builder) {
        // Values are copied at construction, so later setter calls on the same builder do not
        // change this object; a null builder throws NullPointerException.
        mstrAppKey = builder.mstrAppKey;
        mstrRedirectURL = builder.mstrRedirectURL;
        mstrScope = builder.mstrScope;
        mstrThirdPlatFormType = builder.mstrThirdPlatFormType;
        mstrAppSecret = builder.mstrAppSecret;
    }

    /**
     * Each getter returns null for a value that was never set on the builder.
     */
    @Override
    public String getAppKey() {
        return mstrAppKey;
    }

    @Override
    public String getRedirectURL() {
        return mstrRedirectURL;
    }

    @Override
    public String getScope() {
        return mstrScope;
    }

    @Override
    public String getPlatformType() {
        return mstrThirdPlatFormType;
    }

    @Override
    public String getAppSecret() {
        return mstrAppSecret;
    }

    /**
     * 登录参数构造器
     *
     */
    public static final class LoginParamBuilder {

        // 平台类型
        private String mstrThirdPlatFormType;
        // 应用ID
        private String mstrAppKey;
        // 平台分配的校验码
        private String mstrAppSecret;
        // 回调URL
        private String mstrRedirectURL;
        // 授权范围
        private String mstrScope;

        /**
         * 设置应用Id
         *
         * @param appKey 应用Id
         * @return the builder
         */
        public LoginParamBuilder setAppKey(String appKey) {
            // Each setter only stores its value and returns the same builder for chaining; null
            // and empty strings are accepted.
            mstrAppKey = appKey;
            return this;
        }

        /**
         * 设置回调地址
         *
         * @param redirectURL 回调地址
         * @return the builder
         */
        public LoginParamBuilder setRedirectURL(String redirectURL) {
            mstrRedirectURL = redirectURL;
            return this;
        }

        /**
         * 设置授权范围
         *
         * @param scope 授权范围
         * @return the builder
         */
        public LoginParamBuilder setScope(String scope) {
            mstrScope = scope;
            return this;
        }

        /**
         * 设置登录平台
         *
         * @param platFormType 登录平台
         * @return the builder
         */
        public LoginParamBuilder setPlatFormType(String platFormType) {
            mstrThirdPlatFormType = platFormType;
            return this;
        }

        /**
         * 设置平台校验码
         *
         * @param appSecret 校验码
         * @return the builder
         */
        public LoginParamBuilder setAppSecret(String appSecret) {
            mstrAppSecret = appSecret;
            return this;
        }

        /**
         * 构造登录参数
         *
         * @return the param
         */
        public ThirdLoginParam build() {
            // Each call creates a separate object from the builder's current values, so one
            // builder can produce several parameter sets.
            return new ThirdLoginParam(this);
        }
    }

}
