/*
 * Runs a third-party OAuth login with the authorization-code flow. doAuth hands an authorization
 * request to the SDK object in mAPI, and onResp takes the reply: on success it exchanges the code
 * for tokens over HTTP through a RequestCommand, stores them in mILoginInfo and sets mbAuthed.
 * getUserInfoAfterAuth uses those tokens to fetch a nickname and avatar. It first checks the token
 * and, if the token is invalid, starts a refresh that replaces mILoginInfo. The logout methods
 * clear mbAuthed, and recycle drops all state. Every failure reaches the listener, or the caller,
 * as a numeric code.
 */
package com.nd.smartcan.accountclient.thirdLogin.internal.interfaceImpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.nd.smartcan.accountclient.thirdLogin.common.ErrorParamException;
import com.nd.smartcan.accountclient.thirdLogin.common.ThirdPlatformLoginInfo;
import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdLoginParam;
import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdPlatformAuthBase;
import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdPlatformLoginInfo;
import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdPlatformLoginListener;
import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdPlatformUserInfo;
import com.nd.smartcan.core.restful.ClientResource;
import com.nd.smartcan.core.restful.ResourceException;
import com.nd.smartcan.frame.command.CommandCallback;
import com.nd.smartcan.frame.command.RequestCommand;
import com.tencent.b.b.f.c;
import com.tencent.b.b.h.a;
import com.tencent.b.b.h.b;
import com.tencent.b.b.h.d;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiXinLoginAuth implements IThirdPlatformAuthBase, b {
	private final static String KEY_WX_HEAD_IMAGE_URL = "headimgurl";
	private final static String KEY_WX_NICKNAME = "nickname";
	private final static String TAG = "WeiXinLoginAuth";
	private IThirdPlatformLoginListener mListener;

	/**
	 * Set true only after a complete token reply in onResp; cleared by logout and recycle, and it
	 * gates getUserInfoAfterAuth.
	 */
	private boolean mbAuthed;
	private IThirdPlatformLoginInfo mILoginInfo;
	private IThirdPlatformUserInfo mIUserInfo;
	private IThirdLoginParam mParam;
	/**
	 * Built once, by createAPI or handleIntent, and reused by every later call until recycle nulls
	 * it.
	 */
	private a mAPI;
	private Activity mActivity;

	public WeiXinLoginAuth(IThirdLoginParam param) {
		mParam = param;
	}
	@Override
	public void doAuth(Activity activity, IThirdPlatformLoginListener listener) throws ErrorParamException {
		// A null listener throws instead of calling back, because there is nothing to report to.
		if (listener == null) {
			throw new ErrorParamException(2);
		}
		mListener = listener;
		// listener callbacks take the action type as second argument: 1 = login, 2 = logout
		if (activity == null || activity.isFinishing()) {
			mListener.onFail(3, 1, mParam);
			return;
		}
		mActivity = activity;
		// Gives 0, or a code from checkParam (1, 4 or 15), or 2 when no listener is set.
		final int retCode = createAPI(activity);
		if (retCode != 0) {
			mListener.onFail(retCode, 1, mParam);
			return;
		}

		com.tencent.b.b.f.c.a req = new com.tencent.b.b.f.c.a();
		req.c = "snsapi_userinfo";
		req.d = "wechat_sdk_demo_test";
		// Only a false return is reported here; doAuth never reports success, which comes from
		// onResp after the token exchange.
		boolean isSendSuccess = mAPI.a(req);
		Log.d(TAG, "isSendReq " + isSendSuccess);
		if (!isSendSuccess) {
			// the SDK's "sent failed" code (-3), shifted by 1000000 as SDK error codes are
			mListener.onFail(-3 + 1000000, 1, mParam);
		}
	}

	/**
	 * Parameters are checked before mAPI is built, so bad parameters never create it. The listener
	 * check matters for doLogoutSync, which never sets mListener: on an instance that never had
	 * doAuth or doLogout called, it returns 2.
	 */
	private int createAPI(Activity activity){
		int retCode;
		if ((retCode = checkParam(mParam)) != 0) {
			return retCode;
		}
		if (mListener == null) {
			return 2;
		}
		if (mAPI == null) {
			mAPI = d.a(activity, mParam.getAppKey(), false);
			mAPI.a(mParam.getAppKey());
			// This runs only when mAPI is first built. If the activity implements the same
			// interface this class does, its intent is passed with the activity as the second
			// argument.
			if (activity instanceof b) {
				mAPI.a(activity.getIntent(),(b) activity);
			}
		}
		return 0;
	}

	/**
	 * Checks run in order, so the first problem wins. A null param gives 1; an empty app key gives
	 * 4 even when the secret is also empty; an empty secret gives 15; otherwise 0. It is static,
	 * so callers can validate parameters without an instance.
	 */
	public static int checkParam(IThirdLoginParam param){
		if (param == null) {
			return 1;
		}
		if (TextUtils.isEmpty(param.getAppKey())) {
			return 4;
		}
		if (TextUtils.isEmpty(param.getAppSecret())) {
			return 15;
		}
		return 0;
	}

	@Override
	public IThirdPlatformLoginInfo getLoginInfo() {
		return mILoginInfo;
	}

	@Override
	public IThirdPlatformUserInfo getUserInfoAfterAuth(Context context) {
		if (!mbAuthed || context == null) {
			return null;
		}
		String uid = mILoginInfo.getUserID();
		String openid = mILoginInfo.getAccessToken();
		// Without mAPI or both token fields, the cached user info (possibly null) is returned with
		// no network call.
		if (mAPI == null || TextUtils.isEmpty(uid) || TextUtils.isEmpty(openid)) {
			return mIUserInfo;
		}
		if (!isAccessTokenValid()) {
			// The refresh reports through a callback, so this call returns the cached info; a
			// later call can use the replaced token.
			refreshToken();
			return mIUserInfo;
		}
		// The access token goes in the access_token parameter and the stored user ID in openid,
		// despite the local names.
		String url = "${WeiXinBaseUrl}sns/userinfo?access_token=" + openid + "&openid=" + uid;
		ClientResource cl = new ClientResource(url);
		try {
			// cl.get() returns the body directly. If the request or parsing fails, the error is
			// printed and the previous mIUserInfo is returned. Missing keys become empty strings
			// through optString.
			JSONObject json = new JSONObject(cl.get());
			String mNickname = json.optString(KEY_WX_NICKNAME);
			String mHeadImageUrl = json.optString(KEY_WX_HEAD_IMAGE_URL);
			mIUserInfo = new ThirdPlatformUserInfo.UserInfoBuilder()
					.setNickName(mNickname)
					.setHeadImageUrl(mHeadImageUrl)
					.build();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ResourceException e) {
			e.printStackTrace();
		}
		return mIUserInfo;
	}

	@Override
	public void doLogout(Context context, IThirdPlatformLoginInfo info, IThirdPlatformLoginListener listener) throws ErrorParamException {
		if (listener == null) {
			throw new ErrorParamException(2);
		}
		mListener = listener;
		// Error codes: 13 for no usable context, 8 for no info, 9 for an empty access token.
		if (context == null) {
			mListener.onFail(13, 2, mParam);
			return;
		}
		if (info == null) {
			mListener.onFail(8, 2, mParam);
			return;
		}
		if (TextUtils.isEmpty(info.getAccessToken())) {
			mListener.onFail(9, 2, mParam);
			return;
		}
		// An Activity is needed to build mAPI. A passed Activity takes priority over the one
		// remembered from doAuth.
		if (!(context instanceof Activity) && mActivity == null) {
			mListener.onFail(13, 2, mParam);
			return;
		}
		int retCode = createAPI(context instanceof Activity ? (Activity) context : mActivity);
		if (retCode != 0){
			mListener.onFail(retCode, 2, mParam);
			return;
		}
		mAPI.a();
		mbAuthed = false;
		// Success reports the info the caller passed in, not mILoginInfo.
		mListener.onSuccess(info, 2, mParam);
	}

	@Override
	public int doLogoutSync(Context context, IThirdPlatformLoginInfo info) {
		if (context == null) {
			return 13;
		}
		if (info == null) {
			return 8;
		}
		if (TextUtils.isEmpty(info.getAccessToken())) {
			return 9;
		}
		int retCode = 0;
		// Unlike doLogout, this prefers the remembered activity over the passed context. It
		// returns 0 on success.
		if (mActivity != null){
			retCode = createAPI(mActivity);
		}else if (context instanceof Activity) {
			retCode = createAPI((Activity)context);
		}else {
			return 13;
		}
		if (retCode != 0){
			return retCode;
		}
		mAPI.a();
		mbAuthed = false;
		return 0;
	}

	@Override
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void recycle() {
		// After this, doAuth on the same instance fails with code 1, because checkParam gets the
		// null mParam.
		mbAuthed = false;
		mILoginInfo = null;
		mIUserInfo = null;
		mParam = null;
		mAPI = null;
		mActivity = null;
	}

	@Override
	public void handleIntent(Activity activity, IThirdLoginParam param) {
		if (mAPI == null) {
			// The app key comes from the field mParam, not from the param argument.
			mAPI = d.a(activity, mParam.getAppKey(), false);
			mAPI.a(mParam.getAppKey());
		}
		mAPI.a(activity.getIntent(), this);
	}

	@Override
	public void onReq(com.tencent.b.b.d.a req) {
		Log.d(TAG, "onReq");
	}

	@Override
	public void onResp(com.tencent.b.b.d.b resp) {
		Log.d(TAG, "onResp");
		// Only responses of type 1 are handled; any other type is only logged.
		switch (resp.getType()) {
			case 1:
				switch (resp.a) {
					case -4:
						// SDK error codes are reported shifted by 1000000
						mListener.onFail(resp.a + 1000000, 1, mParam);
						break;
					case -2:
						mListener.onCancel(1, mParam);
						break;
					case 0:
						String code = ((c.b)resp).e;
						// The exchange sends the app secret with the code. It runs inside the
						// RequestCommand, and its result arrives in the callback below.
						String fetchTokenUrl = "${WeiXinBaseUrl}sns/oauth2/access_token?appid="+ mParam.getAppKey()
								+ "&secret="+ mParam.getAppSecret() + "&code="+ code +"&grant_type=authorization_code";
						new RequestCommand(){
							@Override
							public Object execute() throws JSONException {
								return fetchToken();
							}

							public JSONObject fetchToken() throws JSONException{
								ClientResource cl = new ClientResource(fetchTokenUrl);
								try {
									return new JSONObject(cl.get());
								} catch (ResourceException e) {
									// Wrapping the request error lets it leave execute and reach
									// the callback's onFail.
									throw new JSONException(e);
								}
							}
						}.post(new CommandCallback<JSONObject>() {
							@Override
							public void onSuccess(JSONObject json) {
								Log.d(TAG, "onSuccess");
								handleToken(json);
							}

							public void handleToken(JSONObject json){
								try {
									String openId = json.getString("openid");
									String accessToken = json.getString("access_token");
									String refreshToken = json.getString("refresh_token");
									// getString and getLong throw when a key is missing, which
									// lands in the catch below with code 14.
									long expiresIn = json.getLong("expires_in");
									// All three strings must be non-empty and expires_in nonzero,
									// or the login fails with 14.
									if (!TextUtils.isEmpty(openId) && !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken) && expiresIn != 0){
										mILoginInfo = new ThirdPlatformLoginInfo.LoginInfoBuilder()
												.setUserID(openId)
												.setAccessToken(accessToken)
												.setRefreshToken(refreshToken)
												.setInvalidTime(expiresIn * 1000 + System.currentTimeMillis())
												.build();
										mbAuthed = true;
										mListener.onSuccess(mILoginInfo, 1, mParam);
									} else {
										mListener.onFail(14, 1, mParam);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									mListener.onFail(14, 1, mParam);
								}
							}

							@Override
							public void onFail(Exception e) {
								Log.d(TAG, "onFail");
								e.printStackTrace();
								// A failed request gets the same code 14 as an incomplete reply,
								// so the listener can't tell them apart.
								mListener.onFail(14, 1, mParam);
							}
						});
						break;
					default:
						mListener.onFail(resp.a + 1000000, 1, mParam);
						break;
				}
				break;
		}
	}

	/**
	 * Reads mILoginInfo without a null check; it is only called after mbAuthed has been set. It
	 * returns quietly when the refresh token or app key is empty.
	 */
	private void refreshToken(){
		String refreshToken = mILoginInfo.getRefreshToken();
		String appId = mParam.getAppKey();
		if (TextUtils.isEmpty(refreshToken) || TextUtils.isEmpty(appId)) {
			return;
		}
		// Unlike the code exchange, this request carries no app secret.
		String refreshTokenUrl = "${WeiXinBaseUrl}sns/oauth2/refresh_token?appid=" + appId +"&grant_type=refresh_token&refresh_token=" + refreshToken;
		new RequestCommand(){
			@Override
			public Object execute() throws JSONException {
				return fetchToken();
			}

			public JSONObject fetchToken() throws JSONException{
				ClientResource cl = new ClientResource(refreshTokenUrl);
				try {
					return new JSONObject(cl.get());
				} catch (ResourceException e) {
					throw new JSONException(e);
				}
			}
		}.post(new CommandCallback<JSONObject>() {
			@Override
			public void onSuccess(JSONObject json) {
				handleToken(json);
			}

			@Override
			public void onFail(Exception e) {
				// A failure is only printed. mILoginInfo keeps the old token, so the next
				// getUserInfoAfterAuth checks and refreshes again.
				e.printStackTrace();
			}

			public void handleToken(JSONObject json){
				try {
					String openId = json.getString("openid");
					String accessToken = json.getString("access_token");
					String refreshToken = json.getString("refresh_token");
					long expiresIn = json.getLong("expires_in");
					// A complete reply replaces mILoginInfo. mbAuthed is left as it was and no
					// listener is told.
					if (!TextUtils.isEmpty(openId) && !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken) && expiresIn != 0) {
						mILoginInfo = new ThirdPlatformLoginInfo.LoginInfoBuilder()
								.setUserID(openId)
								.setAccessToken(accessToken)
								.setRefreshToken(refreshToken)
								.setInvalidTime(expiresIn * 1000 + System.currentTimeMillis())
								.build();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * This is a synchronous request. The token counts as valid only when the reply parses and
	 * errcode is 0. A missing errcode, a parse error or a request error all give false.
	 */
	private boolean isAccessTokenValid(){
		String accessToken = mILoginInfo.getAccessToken();
		String openId = mILoginInfo.getUserID();
		if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(openId)){
			return false;
		}
		String accessTokenAuthUrl = "${WeiXinBaseUrl}sns/auth?access_token=" + accessToken + "&openid=" + openId;
		ClientResource cl = new ClientResource(accessTokenAuthUrl);
		try {
			JSONObject json = new JSONObject(cl.get());
			if (json.getInt("errcode") == 0) {
				return true;
			}else {
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ResourceException e) {
			e.printStackTrace();
		}
		return false;
	}
}
