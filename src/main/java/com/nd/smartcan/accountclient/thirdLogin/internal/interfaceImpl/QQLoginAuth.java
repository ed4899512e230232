/*
 * Implements QQ login on the shared third-party auth interface. doAuth either reuses a session
 * already held by the static mTencent object or hands a new QQAuthListener to mTencent. That
 * listener builds mILoginInfo and reports to the listener stored by doAuth or doLogout. Login
 * paths pass 1 and logout paths pass 2 as the second argument, along with numeric error codes.
 * getUserInfoAfterAuth blocks its caller on the begin latch while a separate thread sends the
 * request; QQUserInfoListener fills mIUserInfo and releases the latch.
 */
package com.nd.smartcan.accountclient.thirdLogin.internal.interfaceImpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.nd.smartcan.accountclient.thirdLogin.common.ErrorParamException;
import com.nd.smartcan.accountclient.thirdLogin.common.ThirdPlatformLoginInfo;
import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdLoginParam;
import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdPlatformAuthBase;
import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdPlatformLoginInfo;
import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdPlatformLoginListener;
import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdPlatformUserInfo;
import com.nd.smartcan.commons.util.logger.Logger;
import com.tencent.c.c;
import com.tencent.c.d;
import com.tencent.connect.a_2;

import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * qq第三方登录相关操作实现类
 */
public final class QQLoginAuth implements IThirdPlatformAuthBase {
	private static final String TAG = "QQLoginAuth";							// log使用

	private IThirdPlatformUserInfo mIUserInfo;								// 第三方用户信息
	private IThirdPlatformLoginInfo  mILoginInfo;							// 第三方登录结果信息
	private IThirdPlatformLoginListener mListener;							// 第三方登录回调接口
	private IThirdLoginParam mParam;										// 第三方登录参数
	/**
	 * Set by a successful doAuth or auth callback and cleared by both logouts and by recycle;
	 * getUserInfoAfterAuth returns null unless it is set.
	 */
	private boolean mbAuthed;												// 是否已进行授权
	/**
	 * Static, so all instances share one object: createTencent builds it only while it is null,
	 * using the app key it has at that moment, and recycle on any instance clears it for every
	 * instance.
	 */
	private static c mTencent;						// 腾讯接口对象引用

	/**
	 * Count of one, renewed by each getUserInfoAfterAuth request, which waits on it; each
	 * QQUserInfoListener callback releases it.
	 */
	private volatile CountDownLatch begin = new CountDownLatch(1);
	/**
	 * Kept as a field so authorizeCallBack always passes the same listener, while doAuth creates a
	 * fresh QQAuthListener on each call; both write into the same fields.
	 */
	private QQAuthListener loginListener = new QQAuthListener();

	private static final String KEY_QQ_NICKNAME = "nickname";				// 用户昵称
	private static final String KEY_QQ_HEAD_IMAGE_URL = "figureurl_qq_1";	// 头像地址

	/**
	 * The parameter is not checked here; checkParam runs later inside createTencent, so a null
	 * parameter surfaces as error 1 through the listener.
	 */
	public QQLoginAuth(IThirdLoginParam oLoginParam) {
		mParam = oLoginParam;
	}

	@Override
	public void handleIntent(Activity activity, IThirdLoginParam oLoginParam) {
	}

	@Override
	public void doAuth(Activity activity, IThirdPlatformLoginListener listener) throws ErrorParamException {
		// A null listener cannot be told of a failure, so it is the only case that throws; every
		// later problem goes to onFail with 1.
		if (listener == null) {
			throw new ErrorParamException(2);
		}
		mListener = listener;

		if (activity == null || activity.isFinishing()) {
			mListener.onFail(3, 1, mParam);
			return;
		}

		// createTencent returns 2 when no listener is stored, which is why mListener is assigned
		// before this call.
		final int errorNo = createTencent(activity);
		if (errorNo != 0){
			mListener.onFail(errorNo, 1, mParam);
			return;
		}

		// Without a valid session the outcome arrives later through the QQAuthListener callbacks.
		if (!mTencent.isSessionValid()) {
			mTencent.a(activity, "all", new QQAuthListener());
		}
		else {
			String openId = mTencent.getOpenId();
			String accessToken = mTencent.getAccessToken();
			final long invalidTime = mTencent.getExpiresIn();

			// The stored session is reused only when the open id, the token and a non-zero expiry
			// are all present.
			if (!TextUtils.isEmpty(openId) && !TextUtils.isEmpty(accessToken) && invalidTime != 0){
				mILoginInfo = new ThirdPlatformLoginInfo.LoginInfoBuilder()
						.setUserID(openId)
						.setAccessToken(accessToken)
						.setInvalidTime(invalidTime)
						.build();

				mbAuthed = true;
				mListener.onSuccess(mILoginInfo, 1, mParam);
			}
		}
	}

	@Override
	public IThirdPlatformLoginInfo getLoginInfo() {
		return mILoginInfo;
	}

	@Override
	public IThirdPlatformUserInfo getUserInfoAfterAuth(final Context context) {
		if (mbAuthed && context != null && mTencent != null && mTencent.isSessionValid()){
			final a_2 userInfoClient = new a_2(context, mTencent.getQQToken());
			// A new latch is needed on each call, because await on a latch that has already been
			// counted down returns at once.
			begin = new CountDownLatch(1);

			// The request runs on its own thread while the calling thread blocks on await, so
			// calling from the main thread stalls it until a QQUserInfoListener callback arrives.
			new Thread(){
				@Override
				public void run() {
					userInfoClient.a(new QQUserInfoListener());
				}
			}.start();
			try {
				// If the thread is interrupted, the wait is only logged and the method returns
				// whatever mIUserInfo holds, which may be null.
				begin.await();
			} catch (InterruptedException e){
				Logger.w(TAG,e.getMessage());
			}
			return mIUserInfo;
		}
		return null;
	}

	@Override
	public void doLogout(Context context, IThirdPlatformLoginInfo iLoginInfo, IThirdPlatformLoginListener listener)
			throws ErrorParamException {
		// Validation order is context (13), login info (8), token (9), then createTencent's codes;
		// the first failure is reported with 2.
		if (listener == null) {
			throw new ErrorParamException(2);
		}
		mListener = listener;

		if (context == null){
			mListener.onFail(13, 2, mParam);
			return;
		}
		if (iLoginInfo == null){
			mListener.onFail(8, 2, mParam);
			return;
		}
		if (TextUtils.isEmpty(iLoginInfo.getAccessToken())) {
			mListener.onFail(9, 2, mParam);
			return;
		}

		final int errorNo = createTencent(context);
		if (errorNo != 0){
			mListener.onFail(errorNo, 2, mParam);
			return;
		}

		if (mTencent.isSessionValid()){
			mTencent.a(context);
			mbAuthed = false;
			mListener.onSuccess(iLoginInfo, 2, mParam);
		}
		else{
			// Without a valid session the logout fails with 12 and mbAuthed keeps its value.
			mListener.onFail(12, 2, mParam);
			return;
		}
	}

	@Override
	public int doLogoutSync(Context context, IThirdPlatformLoginInfo iLoginInfo) {
		if (context == null){
			return 13;
		}
		if (iLoginInfo == null){
			return 8;
		}
		if (TextUtils.isEmpty(iLoginInfo.getAccessToken())) {
			return 9;
		}

		// This method stores no listener, so this returns 2 unless an earlier doAuth or doLogout
		// set one; unlike doLogout, an invalid session still counts as success.
		final int errorNo = createTencent(context);
		if (errorNo != 0){
			return errorNo;
		}

		if (mTencent.isSessionValid()){
			mTencent.a(context);
		}

		mbAuthed = false;
		return 0;
	}

	@Override
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		// Only the pair 10100 and 10101 is forwarded; any other Activity result is ignored.
		if (requestCode == 10100 &&
				resultCode == 10101) {
			c.a(data, loginListener);
		}
	}

	@Override
	public void recycle() {
		// mParam is only set by the constructor, so after this every createTencent call returns 1.
		mbAuthed = false;
		mILoginInfo = null;
		mIUserInfo = null;
		mParam = null;
		mTencent = null;
	}

	//------------------------------------------------------------------------------------

	/**
	 * 静态工具方法，校验QQ登录参数是否合法
	 * @param param QQ第三方登录参数
	 * @return 校验结果，成功时为0
	 */
	public static int checkParam(IThirdLoginParam param) {
		// Returns 1 for a null parameter, 4 for an empty app key, and 0 otherwise; no redirect URL
		// is required here.
		if (param == null) {
			return 1;
		}

		if (TextUtils.isEmpty(param.getAppKey())) {
			return 4;
		}

		return 0;
	}

	/**
	 * 实例化腾讯接口类，即通过appid获取腾讯接口引用对象
	 */
	private int createTencent(Context context){
		// Returns a checkParam code, 2 when no listener is stored, or 0 once mTencent exists.
		int errorNo = checkParam(mParam);
		if (errorNo != 0) {
			return errorNo;
		}

		if (mListener == null){
			return 2;
		}
		if (mTencent == null){
			mTencent = c.a(mParam.getAppKey(), context);
		}

		return 0;
	}

	//------------------------------------------------------------------------------------
	/**
	 * qq登录授权回调监听类
	 */
	class QQAuthListener implements com.tencent.c.b {
		@Override
		public void a(Object response) {
			JSONObject jsonResponse = (JSONObject) response;
			// A null or empty response gives 11, and so does a missing key, because getString and
			// getLong throw JSONException when the key is absent.
			if (null != jsonResponse && jsonResponse.length() != 0) {
				try {
					String openID = jsonResponse.getString("openid");
					String accessToken = jsonResponse.getString("access_token");
					long expiresIn = jsonResponse.getLong("expires_in");

					if (!TextUtils.isEmpty(openID) && !TextUtils.isEmpty(accessToken) && expiresIn != 0){
						// The expiry written into the login info is read back from mTencent after
						// this call rather than taken straight from expiresIn.
						mTencent.a(accessToken, Long.toString(expiresIn));
						mTencent.setOpenId(openID);
						mILoginInfo = new ThirdPlatformLoginInfo.LoginInfoBuilder()
								.setUserID(openID)
								.setAccessToken(accessToken)
								.setInvalidTime(mTencent.getExpiresIn())
								.build();
						mbAuthed = true;
						mListener.onSuccess(mILoginInfo, 1, mParam);
					}
					else {
						mListener.onFail(11, 1, mParam);
					}

				} catch (JSONException e) {
					Logger.w(TAG, e.getMessage());
					mListener.onFail(11, 1, mParam);
				}
			}
			else {
				mListener.onFail(11, 1, mParam);
			}
		}

		@Override
		public void a(d uiError) {
			// Codes from the error object are shifted by 1000000 to keep them apart from the small
			// codes used elsewhere; for example, 6 becomes 1000006.
			int errCode = uiError.a + 1000000;
			mListener.onFail(errCode, 1, mParam);
		}

		@Override
		public void a() {
			mListener.onCancel(1, mParam);
		}
	}

	/**
	 * Every callback ends by counting down begin, which is what lets getUserInfoAfterAuth return.
	 */
	class QQUserInfoListener implements com.tencent.c.b{

		@Override
		public void a(Object o) {
			JSONObject jsonResponse = (JSONObject) o;
			if (null != jsonResponse && jsonResponse.length() != 0) {
				String strNickName = jsonResponse.optString(KEY_QQ_NICKNAME);
				String strHeadImageUrl = jsonResponse.optString(KEY_QQ_HEAD_IMAGE_URL);
				// An empty nickname leaves mIUserInfo unchanged; the head image URL may be empty
				// because optString returns "" for a missing key.
				if (!TextUtils.isEmpty(strNickName)){
					mIUserInfo = new ThirdPlatformUserInfo.UserInfoBuilder()
							.setNickName(strNickName)
							.setHeadImageUrl(strHeadImageUrl)
							.build();
				}
			}

			begin.countDown();
		}

		@Override
		public void a(d uiError) {
			Logger.w(TAG, "errorCode: " + uiError.a + ", errorMsg: " + uiError.b + ", errorDetail: " + uiError.c);
			begin.countDown();
		}

		@Override
		public void a() {
			begin.countDown();
		}
	}
}
