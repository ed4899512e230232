/*
 * Implements Sina Weibo login on the shared third-party auth interface. doAuth builds mSsoHandler
 * once from the lazily created mWeiboAuth and hands it a SinaWeiboAuthListener. That listener
 * turns the returned Bundle into mAccessToken and mILoginInfo and reports to the stored listener.
 * authorizeCallBack forwards Activity results to mSsoHandler. getUserInfoAfterAuth uses the saved
 * token to ask UsersAPI.show for the profile and caches the parsed result. Logout goes through
 * LogoutAPI, either asynchronously with SinaWeiboLogoutListener or synchronously; both paths parse
 * the reply with doLogoutWithJson, which clears mbAuthed on success.
 */
package com.nd.smartcan.accountclient.thirdLogin.internal.interfaceImpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.nd.smartcan.accountclient.thirdLogin.common.ErrorParamException;
import com.nd.smartcan.accountclient.thirdLogin.common.ThirdPlatformLoginInfo;
import com.nd.smartcan.accountclient.thirdLogin.internal.sinaAPI.LogoutAPI;
import com.nd.smartcan.accountclient.thirdLogin.internal.sinaAPI.UsersAPI;
import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdLoginParam;
import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdPlatformAuthBase;
import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdPlatformLoginInfo;
import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdPlatformLoginListener;
import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdPlatformUserInfo;
import com.nd.smartcan.commons.util.logger.Logger;
import com.sina.weibo.sdk.a.a_2;
import com.sina.weibo.sdk.a.c;
import com.sina.weibo.sdk.exception.WeiboException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新浪微博第三方登录相关操作实现类
 */
public final class SinaWeiboLoginAuth implements IThirdPlatformAuthBase {
	private static final String TAG = "SinaWeiboLoginAuth";						// log使用

	private IThirdLoginParam mParam;											// 第三方登录参数
	private IThirdPlatformUserInfo mIUserInfo;									// 第三方用户信息
	/**
	 * Set by a successful auth callback; cleared by recycle and by a logout reply whose result is
	 * true.
	 */
	private boolean mbAuthed;													// 是否已进行授权
	private IThirdPlatformLoginListener mListener;								// 第三方登录回调接口
	private IThirdPlatformLoginInfo  mILoginInfo;							// 第三方登录结果信息

	/**
	 * Created once by getSinaWeiboAuth and not cleared by recycle, so a rebuilt SSO handler still
	 * wraps the first one.
	 */
	private com.sina.weibo.sdk.a.b mWeiboAuth;						// 新浪微博授权实例
	private com.sina.weibo.sdk.a.a.a mSsoHandler;					// SSO授权实例
	/**
	 * Either filled from the auth Bundle or created empty by a logout holding only the token
	 * string; getUserInfoAfterAuth needs it to be session-valid.
	 */
	private a_2 mAccessToken;							// Token信息

	/**
	 * Compared, ignoring case, with the result field of the logout reply.
	 */
	private static final String LOGOUT_RESULT_TRUE = "true";
	private static final String KEY_WEIBO_NICKNAME = "screen_name";					// 用户昵称
	private static final String KEY_WEIBO_HEAD_IMAGE_URL = "profile_image_url";		// 头像地址
	private static final String KEY_LOGOUT_RESULT = "result";							// 退出结果

	public SinaWeiboLoginAuth(IThirdLoginParam param) {
		mParam = param;
	}

	@Override
	public void handleIntent(Activity activity, IThirdLoginParam param) {

	}

	/**
	 * 静态工具方法，校验新浪微博登录参数是否合法
	 * @param param 新浪微博第三方登录参数
	 * @return 校验结果，成功时为0
	 */
	public static int checkParam(IThirdLoginParam param) {
		if (param == null) {
			return 1;
		}
		if (TextUtils.isEmpty(param.getAppKey())) {
			return 4;
		}
		if (TextUtils.isEmpty(param.getRedirectURL())) {
			return 5;
		}

		return 0;
	}

	/**
	 * Returns 1, 4 or 5 from checkParam, 2 when no listener is stored, and 0 otherwise; the
	 * handler is built only while null, so later Activities reuse the first one until recycle
	 * clears it.
	 */
	private int getSsoHandler(Activity activity){
		int errorNo = checkParam(mParam);
		if (errorNo != 0) {
			return errorNo;
		}
		if (mListener == null){
			return 2;
		}
		if (mSsoHandler == null){
			mSsoHandler = new com.sina.weibo.sdk.a.a.a(activity, getSinaWeiboAuth(
					activity,
					mParam.getAppKey(),
					mParam.getRedirectURL(),
					mParam.getScope()));
		}
		return 0;
	}

	@Override
	public void doAuth(Activity activity, IThirdPlatformLoginListener listener) throws ErrorParamException {
		// The only thrown error; every later failure goes to onFail with 1.
		if (listener == null) {
			throw new ErrorParamException(2);
		}
		mListener = listener;

		if (activity == null || activity.isFinishing()) {
			mListener.onFail(3, 1, mParam);
			return;
		}
		final int errorNo = getSsoHandler(activity);
		if (errorNo != 0) {
			mListener.onFail(errorNo, 1, mParam);
			return;
		}

		// The outcome arrives through the SinaWeiboAuthListener callbacks.
		mSsoHandler.a(new SinaWeiboAuthListener());
	}

	@Override
	public IThirdPlatformLoginInfo getLoginInfo() {
		return mILoginInfo;
	}

	@Override
	public IThirdPlatformUserInfo getUserInfoAfterAuth(Context context) {
		// After a successful auth the profile is fetched at most once and cached until the next
		// successful auth clears it.
		if (!mbAuthed || context == null){
			return null;
		}

		if (mIUserInfo == null){
			if (mAccessToken != null && mAccessToken.isSessionValid()){
				// The uid goes through Long.parseLong, so a non-numeric uid throws
				// NumberFormatException out of this method.
				String jsonResult = (new UsersAPI(mAccessToken.getToken())).show(Long.parseLong(mAccessToken.getUid()));

				try {
					JSONObject jsonResponse = new JSONObject(jsonResult);
					String strNickName = jsonResponse.optString(KEY_WEIBO_NICKNAME);
					String strHeadImageUrl = jsonResponse.optString(KEY_WEIBO_HEAD_IMAGE_URL);
					mIUserInfo = new ThirdPlatformUserInfo.UserInfoBuilder()
							.setNickName(strNickName)
							.setHeadImageUrl(strHeadImageUrl)
							.build();
				} catch (JSONException e) {
					// On bad JSON mIUserInfo stays null, so the next call makes the request again.
					Logger.w(TAG, e.getMessage());
				}
			}
		}
		return mIUserInfo;
	}

	@Override
	public void doLogout(Context context, IThirdPlatformLoginInfo iLoginInfo, IThirdPlatformLoginListener listener) throws ErrorParamException {
		if (listener == null) {
			throw new ErrorParamException(2);
		}
		mListener = listener;

		// Only the login info (8) and its token (9) are checked; the context argument is not used.
		if (iLoginInfo == null){
			mListener.onFail(8, 2, mParam);
			return;
		}
		String strAceessToken = iLoginInfo.getAccessToken();
		if (TextUtils.isEmpty(strAceessToken)) {
			mListener.onFail(9, 2, mParam);
			return;
		}

		if (mAccessToken == null){
			mAccessToken = new a_2();
		}
		// The token is kept so the logout listener can put it back into the success info.
		mAccessToken.setToken(strAceessToken);
		new LogoutAPI(strAceessToken).logout(new SinaWeiboLogoutListener());
	}

	@Override
	public int doLogoutSync(Context context, IThirdPlatformLoginInfo iLoginInfo) {
		if (iLoginInfo == null){
			return 8;
		}
		String strAceessToken = iLoginInfo.getAccessToken();
		if (TextUtils.isEmpty(strAceessToken)) {
			return 9;
		}

		if (mAccessToken == null){
			mAccessToken = new a_2();
		}
		mAccessToken.setToken(strAceessToken);

		// The returned JSON is parsed here: the result is 0 only when its result field equals true
		// ignoring case, and 10 otherwise.
		String result = new LogoutAPI(strAceessToken).logoutSync(new SinaWeiboLogoutListener());
		if (!doLogoutWithJson(result)){
			return 10;
		}
		return 0;
	}

	@Override
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		// Activity results are ignored until doAuth has built the handler.
		if (mSsoHandler != null) {
			mSsoHandler.a(requestCode, resultCode, data);
		}
	}

	@Override
	public void recycle() {
		// mAccessToken, mWeiboAuth and mListener are kept; mParam becomes null, so every later
		// getSsoHandler call returns 1.
		mbAuthed = false;
		mILoginInfo = null;
		mIUserInfo = null;
		mParam = null;
		mSsoHandler = null;
	}

	//------------------------------------------------------------------------------------

	/**
	 * 获取新浪微博授权实例，首次调用时创建
	 */
	private com.sina.weibo.sdk.a.b getSinaWeiboAuth(Activity activity, String appKey, String redirectURL, String scope){
		if (mWeiboAuth == null){
			mWeiboAuth = new com.sina.weibo.sdk.a.b(activity, appKey, redirectURL, scope);
		}
		return mWeiboAuth;
	}

	/**
	 * 登出解析，成功后清理相关变量
	 */
	private boolean doLogoutWithJson(String jsonResult){
		boolean bSuccess = false;
		JSONObject jsonResponse;
		try {
			jsonResponse = new JSONObject(jsonResult);
			String strLogoutResult = jsonResponse.getString(KEY_LOGOUT_RESULT);

			if (LOGOUT_RESULT_TRUE.equalsIgnoreCase(strLogoutResult)){
				bSuccess = true;
				mbAuthed = false;
			}

		} catch (JSONException e) {
			Logger.w(TAG, e.getMessage());
		}

		return bSuccess;
	}

	//------------------------------------------------------------------------------------

	/**
	 * 新浪第三方授权登录回调监听类
	 */
	class SinaWeiboAuthListener implements c{
		@Override
		public void a(Bundle values) {
			// A session-valid token becomes the login info with the uid as user id, and clearing
			// mIUserInfo makes getUserInfoAfterAuth fetch the profile again.
			mAccessToken = a_2.a(values);
			if (mAccessToken != null && mAccessToken.isSessionValid()) {
				String uid = mAccessToken.getUid();
				mILoginInfo = new ThirdPlatformLoginInfo.LoginInfoBuilder()
						.setUserID(uid)
						.setAccessToken(mAccessToken.getToken())
						.setInvalidTime(mAccessToken.getExpiresTime())
						.build();
				mbAuthed = true;
				mIUserInfo = null;
				mListener.onSuccess(mILoginInfo, 1, mParam);
			}
			else{
				// A numeric code in the Bundle is reported shifted by 1000000, so 5 gives 1000005;
				// a missing or non-numeric code gives 7.
				String code = values.getString("code");
				if (!TextUtils.isEmpty(code)){
					try {
						int errCode = Integer.parseInt(code) + 1000000;
						mListener.onFail(errCode, 1, mParam);
					}catch (NumberFormatException e){
						mListener.onFail(7, 1, mParam);
					}
				}
				else{
					mListener.onFail(7, 1, mParam);
				}
			}
		}

		@Override
		public void a() {
			mListener.onCancel(1, mParam);
		}

		@Override
		public void a(WeiboException e) {
			mListener.onFail(7, 1, mParam);
		}
	}

	/**
	 * 新浪第三方登出回调类
	 */
	private class SinaWeiboLogoutListener implements com.sina.weibo.sdk.net.c {

		@Override
		public void a(String jsonResult) {
			if (!TextUtils.isEmpty(jsonResult)){
				if (doLogoutWithJson(jsonResult)){
					// The success info carries only the token that doLogout stored.
					ThirdPlatformLoginInfo loginInfo = new ThirdPlatformLoginInfo.LoginInfoBuilder()
							.setAccessToken(mAccessToken.getToken())
							.build();
					mListener.onSuccess(loginInfo, 2, mParam);
				}
				else{
					mListener.onFail(10, 2, mParam);
				}
			}
		}

		@Override
		public void a(WeiboException e) {
			// Any request error is reported as logout failure 10.
			mListener.onFail(10, 2, mParam);
		}
	}
}
