/*
 * Holds a third-party nickname and head image URL behind getters with no setters, and is built
 * only through UserInfoBuilder, whose setters return the builder for chaining and whose build
 * copies both values into a new instance.
 */
package com.nd.smartcan.accountclient.thirdLogin.internal.interfaceImpl;

import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdPlatformUserInfo;

/**
 * 第三方用户信息类
 */
public final class ThirdPlatformUserInfo implements IThirdPlatformUserInfo {
	private static final String TAG = "ThirdPlatformUserInfo";

	private String mStrNickName;
	private String mHeadImageUrl;

	/**
	 * Takes copies of the builder's two references, so later setter calls on the same builder do
	 * not change this object.
	 */
	private ThirdPlatformUserInfo(UserInfoBuilder userInfoBuilder){
		mStrNickName = userInfoBuilder.mStrNickName;
		mHeadImageUrl = userInfoBuilder.mHeadImageUrl;
	}

	@Override
	public String getUserName() {
		return mStrNickName;
	}

	@Override
	public String getUserHeadImageUrl() {
		return mHeadImageUrl;
	}

	/**
	 * 第三方用户信息构建类，利用{@code build()}生成对应的结果类
	 */
	public static final class UserInfoBuilder{
		private String mStrNickName;
		private String mHeadImageUrl;


		/**
		 * 设置用户昵称
		 */
		public UserInfoBuilder setNickName(String strNickName){
			mStrNickName = strNickName;
			return this;
		}

		/**
		 * 设置用户头像地址
		 */
		public UserInfoBuilder setHeadImageUrl(String headImageUrl){
			mHeadImageUrl = headImageUrl;
			return this;
		}

		public ThirdPlatformUserInfo build(){
			return new ThirdPlatformUserInfo(this);
		}
	}
}
