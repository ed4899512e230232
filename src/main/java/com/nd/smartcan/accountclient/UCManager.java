/*
 * Keeps the app's single signed-in account and signs outgoing requests on its behalf. Login works
 * by password, by a third-party platform handler, by restoring the last saved row from the local
 * account_info table, or by reading another app's content provider (SSO). Every successful path
 * ends the same way: a CurrentUser holding a MacToken is stored in mCurrentUser, the row is
 * written to the database, and initSecurityDelegate installs handlers. Those handlers add a MAC
 * Authorization header to each request and react to token errors by refreshing the token,
 * resyncing server time or clearing the login. Call logout or clearLogin to undo all of this.
 */
package com.nd.smartcan.accountclient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.nd.smartcan.accountclient.core.AccountException;
import com.nd.smartcan.accountclient.core.Code;
import com.nd.smartcan.accountclient.core.GetServerTimeResult;
import com.nd.smartcan.accountclient.core.ILoginCallback;
import com.nd.smartcan.accountclient.core.LoginResult;
import com.nd.smartcan.accountclient.core.MAFUri;
import com.nd.smartcan.accountclient.core.MacToken;
import com.nd.smartcan.accountclient.core.RegisterResult;
import com.nd.smartcan.accountclient.core.SMSOpType;
import com.nd.smartcan.accountclient.core.User;
import com.nd.smartcan.accountclient.dao.OrgNodeCacheDao;
import com.nd.smartcan.accountclient.dao.OrganizationCacheDao;
import com.nd.smartcan.accountclient.dao.UCDaoFactory;
import com.nd.smartcan.accountclient.dao.UserAvatarDao;
import com.nd.smartcan.accountclient.dao.UserCacheDao;
import com.nd.smartcan.accountclient.model.LoginOptions;
import com.nd.smartcan.accountclient.receiver.LoginCancelReceiver;
import com.nd.smartcan.accountclient.receiver.LoginFailReceiver;
import com.nd.smartcan.accountclient.receiver.LoginSuccessReceiver;
import com.nd.smartcan.accountclient.thirdLogin.ThirdPlatformAuthFactory;
import com.nd.smartcan.accountclient.thirdLogin.common.ErrorParamException;
import com.nd.smartcan.accountclient.thirdLogin.common.ThirdLoginParam;
import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdLoginParam;
import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdPlatformAuthBase;
import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdPlatformLoginInfo;
import com.nd.smartcan.accountclient.thirdLogin.userInterface.IThirdPlatformLoginListener;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.ClientResource;
import com.nd.smartcan.core.restful.ExtraErrorInfo;
import com.nd.smartcan.core.restful.LogHandler;
import com.nd.smartcan.core.restful.ResourceException;
import com.nd.smartcan.core.restful.Status;
import com.nd.smartcan.core.security.BeforeSendHandler;
import com.nd.smartcan.core.security.ErrorHandler;
import com.nd.smartcan.core.security.ICalculateMACContent;
import com.nd.smartcan.core.security.IRequestDelegate;
import com.nd.smartcan.core.security.SecurityDelegate;
import com.nd.smartcan.datalayer.db.DbConfManager;
import com.nd.smartcan.datalayer.db.DbManager;
import com.nd.smartcan.datalayer.interfaces.IMember;
import com.nd.smartcan.datalayer.tools.MemberWrapper;
import com.nd.smartcan.frame.dao.GlobalHttpConfig;
import com.nd.smartcan.frame.exception.DaoException;
import com.nd.smartcan.frame.util.AppContextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Lazily created singleton that also acts as the SecurityDelegate's MAC calculator once
 * initSecurityDelegate has run; its state lives only in mCurrentUser, the guest flag, the org name
 * and the two handler instances.
 */
public final class UCManager implements ICalculateMACContent {
	
	static final String ACTION_LOGIN_SUCCESS = "com.nd.smartcan.account.login.success";
	static final String ACTION_LOGIN_FAIL = "com.nd.smartcan.account.login.failed";
	static final String ACTION_LOGIN_CANCEL = "com.nd.smartcan.account.login.cancel";
	private static final String ACTION_LOGOUT_SUCCESS = "com.nd.smartcan.account.logout.success";
	/**
	 * Another app's provider holding the shared account row; startSSOLogin reads it and clearLogin
	 * deletes the current user's row from it.
	 */
	private static final String CONTENT_PROVIDER_URI = "content://com.nd.pad.smartcan.framework/account_info";
	private static final String TAG = "UCManager";
	private static final String ACTION_SSO_LOGIN = "com.nd.maf.login";
	private LoginSuccessReceiver mLoginSuccessReceiver;
	private LoginFailReceiver mLoginFailReceiver;
	private LoginCancelReceiver mLoginCancelReceiver;
	private OnInvalidTokenListener mOnInvalidTokenListener = null;
	private OnGuestListener mOnGuestListener;

	/**
	 * Handler from the most recent loginThirdPlatform or third-party logout; doActivityResult and
	 * handleThirdPlatformIntent forward to it and do nothing while it is null.
	 */
	private IThirdPlatformAuthBase mAuthBase;

	/**
	 * Shared by the save and restore paths, so the text written to access_token_expires_at and
	 * server_time parses back with the same pattern (milliseconds plus numeric zone offset).
	 */
	private static final SimpleDateFormat UC_TIME_FORMAT = new SimpleDateFormat(
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	/**
	 * Null means nobody is logged in; isGuest, the IMember adapter and both MAC builders all key
	 * off this field.
	 */
	private CurrentUser mCurrentUser;

	/**
	 * When true, clearLoginState leaves the security handlers installed, and the before-send
	 * handler may send an Orgname header instead of a MAC.
	 */
	private boolean mIsGuestMode;

	/**
	 * Set only with a non-empty value through setCsDownPreHostAgent and read back unchanged; this
	 * class does not use it itself.
	 */
	private String csDownPreHostAgent = null;

	private static UCManager sInstance;

	/**
	 * Created once by initBeforeSendHandler and reused, so that clearLoginState can remove the
	 * same instance it added.
	 */
	private BeforeSendHandler mBeforeHandler;
	
	private ErrorHandler mErrorHandler;

	/**
	 * Org name used only for guest requests in the before-send handler; setOrgName is its sole
	 * writer.
	 */
	private String mOrgName;
	/**
	 * Binds default service URLs, creates or updates the account table, restores any saved login
	 * and exposes login state through MemberWrapper, in that order, because the restore step
	 * already needs the table and the URL arguments.
	 */
	private UCManager() {

		// Each default is bound only when the argument is absent, so a URL set earlier through
		// setBaseUrl, setCSSessionUrl or setCSBaseUrl is kept.
		if (null == GlobalHttpConfig.getArgument("UCBaseUrl")) {
			GlobalHttpConfig.bindArgument("UCBaseUrl",
				MAFUri.getUcServerUrl() + "v0.93/");
		}
		if (null == GlobalHttpConfig.getArgument("CSSessionUrl")) {
			GlobalHttpConfig.bindArgument("CSSessionUrl",
				MAFUri.getCsSessionUrl() + "v0.1/");
		}
		if (null == GlobalHttpConfig.getArgument("CSBaseUrl")) {
			GlobalHttpConfig
				.bindArgument("CSBaseUrl", MAFUri.getCsBaseUrl() + "v0.1/");
		}

		// Table description handed to DbConfManager: one account_info table whose text columns
		// default to an empty string, and whose tp_expire_in, login_time and current_user columns
		// default to 0.
		final String schema = "[\n" + "  {\n"
			+ "    \"table_name\": \"account_info\",\n"
			+ "    \"version\": 20150922,\n" + "    \"columns\": [\n"
			+ "      [\n" + "        \"account_id\",\n"
			+ "        \"text\",\n" + "        \"''\"\n" + "      ],\n"
			+ "      [\n" + "        \"access_token\",\n"
			+ "        \"text\",\n" + "        \"''\"\n" + "      ],\n"
			+ "      [\n" + "        \"access_token_expires_at\",\n"
			+ "        \"text\",\n" + "        \"''\"\n" + "      ],\n"
			+ "      [\n" + "        \"refresh_token\",\n"
			+ "        \"text\",\n" + "        \"''\"\n" + "      ],\n"
			+ "      [\n" + "        \"mac_key\",\n"
			+ "        \"text\",\n" + "        \"''\"\n" + "      ],\n"
			+ "      [\n" + "        \"mac_algorithm\",\n"
			+ "        \"text\",\n" + "        \"''\"\n" + "      ],\n"
			+ "      [\n" + "        \"server_time\",\n"
			+ "        \"text\",\n" + "        \"''\"\n" + "      ],\n"
			+ "      [\n" + "        \"tp_app_key\",\n"
			+ "        \"text\",\n" + "        \"''\"\n" + "      ],\n"
			+ "      [\n" + "        \"tp_flag\",\n"
			+ "        \"text\",\n" + "        \"''\"\n" + "      ],\n"
			+ "      [\n" + "        \"tp_redirect_url\",\n"
			+ "        \"text\",\n" + "        \"''\"\n" + "      ],\n"
			+ "      [\n" + "        \"tp_open_id\",\n"
			+ "        \"text\",\n" + "        \"''\"\n" + "      ],\n"
			+ "      [\n" + "        \"tp_access_token\",\n"
			+ "        \"text\",\n" + "        \"''\"\n" + "      ],\n"
			+ "      [\n" + "        \"tp_expire_in\",\n"
			+ "        \"BIGINT\",\n" + "        \"0\"\n" + "      ],\n"
			+ "      [\n" + "        \"tp_nick_name\",\n"
			+ "        \"text\",\n" + "        \"''\"\n" + "      ],\n"
			+ "      [\n" + "        \"tp_platform_type\",\n"
			+ "        \"text\",\n" + "        \"''\"\n" + "      ],\n"
			+ "      [\n" + "        \"login_time\",\n"
			+ "        \"INTEGER\",\n" + "        \"0\"\n" + "      ],\n"
			+ "      [\n" + "        \"current_user\",\n"
			+ "        \"INTEGER\",\n" + "        \"0\"\n" + "      ]\n"
			+ "    ]\n" + "  }\n" + "]";
		// Must run before initCurrentUserFromDBIfExisted, which queries account_info and reads its
		// columns by name.
		DbConfManager.shareInstance().updateTable(schema);

		// Restoring here means a saved session is active, with its security handlers installed, as
		// soon as getInstance first returns.
		initCurrentUserFromDBIfExisted();

		// Adapter that lets the data layer ask who is logged in; it reads mCurrentUser on every
		// call, so later logins and logouts show up without re-registering.
		MemberWrapper.instance().setImplement(new IMember() {
			
			@Override
			public String memberSeq() {
				// Empty string when logged out or when the user object is missing; otherwise the
				// uid as decimal text, which getId also returns.
				return (isLogin() && mCurrentUser.getUser() != null) ?
						String.valueOf(mCurrentUser.getUser().getUid()) : "";
			}
			
			@Override
			public boolean isLogin() {
				return mCurrentUser != null;
			}
			
			@Override
			public String getId() {
				return memberSeq();
			}
		});
	}

	/**
	 * Not guarded by a lock; releaseInstance drops the instance, so the next call runs the whole
	 * constructor again, including the database restore.
	 */
	public static UCManager getInstance() {
		if (sInstance == null) {
			sInstance = new UCManager();
		}
		return sInstance;
	}

	/**
	 * Convenience overload with no org name; it ends in the asynchronous path through postData.
	 */
	public void login(final String loginName, final String password,final LoginCallback callback) {
	    login(loginName, password, (String)null,callback);
	}
	
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	public void login(final String loginName, final String password, final String org_name, final LoginCallback callback) {
		
	    login(loginName, password, (LoginOptions)null, org_name, callback);
	}

	/**
	 * Asynchronous password login: builds the JSON body, applies the optional network options and
	 * hands off to postData, which reports through callback on the main thread.
	 */
	public void login(final String loginName, final String password, final LoginOptions loginOptions, final String org_name, final LoginCallback callback) {
		if (loginName == null || password == null) {
			throw new IllegalArgumentException("input argument is wrong");
		}
		String urlStr = "${UCBaseUrl}tokens";
		ClientResource resource = new ClientResource(urlStr);

			String content;
			// The login name and org name go through JSONObject.quote, which adds quotes and
			// escapes them, while the password is sent as the salted MD5 from UCUtil inside
			// literal quotes.
			if (TextUtils.isEmpty(org_name)) {
				 content = String.format("{\"login_name\":%s," +
                         "\"password\":\"%s\"}", JSONObject.quote(loginName),
                         UCUtil.encryptMD5WithSalt(password));
			} else {
				 content = String.format("{\"login_name\":%s," +
                         "\"password\":\"%s\",\"org_name\":%s}", JSONObject.quote(loginName),
                         UCUtil.encryptMD5WithSalt(password), JSONObject.quote(org_name));
			}

		// Only positive timeouts and delays are applied, so a 0 keeps the resource default; retry
		// attempts of 0 or more are applied, so 0 can switch retries off.
		if (null != loginOptions) {
			int connect_timeout = loginOptions.getConnectionTimeout();
			int read_timeout = loginOptions.getReadTimeout();
			int retry_attempts = loginOptions.getRetryAttempts();
			int retry_delay = loginOptions.getRetryDelays();
			if (connect_timeout > 0) {
				resource.setConnectionTimeout(connect_timeout);
			}
			if (read_timeout > 0) {
				resource.setReadTimeout(read_timeout);
			}

			if (retry_attempts > -1) {
				resource.setRetryAttempts(retry_attempts);
			}

			if (retry_delay > 0) {
				resource.setRetryDelay(retry_delay);
			}
		}
		// No third-party info is passed, so the resulting CurrentUser carries none.
		postData(resource, content, callback, null, null);
	}

	/**
	 * Same as the four-argument overload with no org name.
	 */
	public IThirdPlatformAuthBase loginThirdPlatform(final Activity activity,
		final IThirdLoginParam param,
		final LoginCallback callback) throws ErrorParamException {
	    return loginThirdPlatform(activity, param, null, callback);
	}
	
	/**
	 * Must be called from the host Activity's onActivityResult so that a third-party authorization
	 * started by loginThirdPlatform can finish.
	 */
	public void doActivityResult(int requestCode, int resultCode, Intent data) {
		if (mAuthBase != null) {
			mAuthBase.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Runs the POST on an AsyncTask, then on the main thread either reports failure or installs
	 * the new user and reports success; shared by password and third-party login.
	 */
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	private void postData(final ClientResource resource, final String content,
		final LoginCallback callback,
		final IThirdPlatformLoginInfo thirdPlatformInfo,
		final IThirdLoginParam thirdLoginParam) {
		// A ResourceException is turned into a LoginResult that carries an AccountException, so
		// onPostExecute sees errors as data and never as a thrown exception.
		new AsyncTask<Void, Void, LoginResult>() {
			@Override
			protected LoginResult doInBackground(Void... params) {
				LoginResult loginResult = null;
				try {
					loginResult = resource.post(content,
						new LoginResult.LoginResultConverter());
				} catch (ResourceException ex) {
					Logger.w(TAG, ex.getMessage());
					loginResult = new LoginResult();
					loginResult.setException(toAccountException(ex));
				}
				return loginResult;
			}

			@Override
			protected void onPostExecute(LoginResult loginResult) {
				// A null result, which the converter may return, is reported as an
				// AccountException with status -1 so the callback always gets a non-null error.
				if (loginResult == null || loginResult.getException() != null) {
					if (null != callback) {
						if (loginResult == null) {
							loginResult = new LoginResult();
							loginResult
								.setException(new AccountException(new com.nd.smartcan.core.restful.Status(-1), null));
						}
						callback.onFailed(loginResult.getException());
					}
				} else {
					// Installs and persists the user before the callback fires, so getCurrentUser
					// already returns the new user inside onSuccess.
					convertLoginResultToCurUser(loginResult, thirdPlatformInfo,
						thirdLoginParam);

					if (null != callback) {
						callback.onSuccess(mCurrentUser);
					}
				}
			}
		}.execute();
	}

	/**
	 * Does nothing when the result holds an error, so a failed login leaves the previous
	 * mCurrentUser in place.
	 */
	private void convertLoginResultToCurUser(LoginResult loginResult,
		final IThirdPlatformLoginInfo thirdPlatformInfo,
		final IThirdLoginParam thirdLoginParam) {
		if (loginResult.getException() == null) {
			mCurrentUser = new CurrentUser();

			User u = new User(loginResult.getUid());
			mCurrentUser.setUserInfo(u);
			MacToken token = new MacToken();
			token.setAccessToken(loginResult.getAccessToken());
			token.setRefreshToken(loginResult.getRefreshToken());
			token.setExpireAt(loginResult.getExpireAt());
			token.setMacKey(loginResult.getMacKey());
			token.setMacAlgorithm(loginResult.getMacAlgorithm());
			token.setCurrentTime(loginResult.getServerTime());
			mCurrentUser.setMacToken(token);
			// The elapsed-realtime stamp pairs with the server time in the token; getMACContent
			// adds the time elapsed since this moment to the server time to get its nonce
			// timestamp.
			mCurrentUser.setLoginTime(SystemClock.elapsedRealtime());
			// Third-party data is kept only when both parts are present; saveUserToDB later stores
			// just the platform type from the param.
			if (thirdPlatformInfo != null && thirdLoginParam != null) {
				mCurrentUser.setTPLoginInfo(thirdPlatformInfo);
				mCurrentUser.setTPLoginParam(thirdLoginParam);
			}
			// Saving first and then installing the handlers means requests signed afterwards use
			// the same token that was persisted.
			saveUserToDB(mCurrentUser, true);
			initSecurityDelegate();
		}
	}

	/**
	 * Starts platform authorization; on success the platform's open id and access token are
	 * exchanged for a service token at third_tokens through postData. If the factory returns no
	 * handler, null is returned and the callback is never called.
	 */
	public IThirdPlatformAuthBase loginThirdPlatform(final Activity activity,
		final IThirdLoginParam param, final String org_name,
		final LoginCallback callback) throws ErrorParamException {
		// Replaces any earlier handler, so activity results and intents now go to this platform.
		mAuthBase = ThirdPlatformAuthFactory.getThirdLoginHandler(param);
		if (mAuthBase != null) {
			try {
				mAuthBase.doAuth(activity, new IThirdPlatformLoginListener() {
					@TargetApi(Build.VERSION_CODES.CUPCAKE)
                    @Override
					public void onSuccess(IThirdPlatformLoginInfo info, int userId,
						IThirdLoginParam param) {

						String urlStr = "${UCBaseUrl}third_tokens";
						String content;
						ClientResource resource = new ClientResource(urlStr);
						
                        // Body fields are the platform user id, the app key, the platform type and
                        // the platform access token, plus org_name when one is given.
                        if (TextUtils.isEmpty(org_name)) {
                             content = String.format("{\"open_id\":\"%s\""
                                        + ",\"app_id\":\"%s\","
                                        + "\"source_plat\":\"%s\","
                                        + "\"third_access_token\":\"%s\"}", 
                                        info.getUserID(),
                                        param.getAppKey(), param.getPlatformType(), info
                                                .getAccessToken());
                        } else {
                             content = String.format("{\"open_id\":\"%s\""
                                        + ",\"app_id\":\"%s\","
                                        + "\"source_plat\":\"%s\","
                                        + "\"third_access_token\":\"%s\","
                                        + "\"org_name\":\"%s\"}", 
                                        info.getUserID(),
                                        param.getAppKey(), param.getPlatformType(), info
                                                .getAccessToken(), org_name);
                            
                        }
						

						// Passing info and param makes convertLoginResultToCurUser record the
						// third-party details on the new user.
						postData(resource, content, callback, info, param);
					}

					@Override
					public void onCancel(int code, IThirdLoginParam param) {
						if (null != callback) {
							callback.onCanceled();
						}
					}

					// Only detailCode reaches the caller, as the code of the ExtraErrorInfo on a
					// status -1 error; the code argument is dropped.
					@Override
					public void onFail(int detailCode, int code,
						IThirdLoginParam param) {

						if (null != callback) {
							AccountException ree = new AccountException(
								new Status(-1),
								new ExtraErrorInfo(Integer.toString(detailCode),
									null, null, null, null, null));

							callback.onFailed(ree);
						}
					}
				});
			} catch (ErrorParamException ex) {
				// An ErrorParamException thrown by doAuth is reported through the callback with
				// its error code, not rethrown; one thrown by the factory call above still
				// propagates.
				if (callback != null) {
					callback.onFailed(new AccountException(new Status(-1),
						new ExtraErrorInfo(
						Integer.toString(ex.getErrCode()), null, null, null,
						null, null)));
				}
			}
		}
		// Callers may keep this handler, but the same object is also reachable through
		// getAuthBase.
		return mAuthBase;
	}

	public LoginResult login(final String loginName, final String password, final String org_name) {
		return login(loginName, password, (LoginOptions)null, org_name);
	}


	/**
	 * Synchronous password login for use off the main thread: it blocks on the POST and returns
	 * the LoginResult, with any ResourceException stored in it as an AccountException.
	 */
	public LoginResult login(final String loginName, final String password,
			final LoginOptions loginOptions,final String org_name) {
		if (loginName == null || password == null) {
			throw new IllegalArgumentException("input argument is wrong");
		}
		String urlStr = "${UCBaseUrl}tokens";
		String content;
		ClientResource resource = new ClientResource(urlStr);
		 
		if (TextUtils.isEmpty(org_name)) {
			 content = String.format("{\"login_name\":%s,"
                     + "\"password\":\"%s\"}", JSONObject.quote(loginName),
                     UCUtil.encryptMD5WithSalt(password));
		} else {
			 content = String.format("{\"login_name\":%s,"
                     + "\"password\":\"%s\",\"org_name\":%s}", JSONObject.quote(loginName),
                     UCUtil.encryptMD5WithSalt(password), JSONObject.quote(org_name));
			
		}

		// Here the body is attached with addField and the POST below carries only the converter,
		// unlike the asynchronous path, which passes the body to post directly.
		resource.addField(content);

		if (null != loginOptions) {
			int connect_timeout = loginOptions.getConnectionTimeout();
			int read_timeout = loginOptions.getReadTimeout();
			int retry_attempts = loginOptions.getRetryAttempts();
			int retry_delay = loginOptions.getRetryDelays();

			// Unlike the asynchronous overload, every nonzero value is applied here, negative ones
			// included.
			if (connect_timeout != 0) {
				resource.setConnectionTimeout(connect_timeout);
			}

			if (read_timeout != 0) {
				resource.setReadTimeout(read_timeout);
			}

			if (retry_attempts != 0) {
				resource.setRetryAttempts(retry_attempts);
			}

			if (retry_delay != 0) {
				resource.setRetryDelay(retry_delay);
			}
		}

		LoginResult loginResult = null;
		try {
			loginResult = resource
					.post(new LoginResult.LoginResultConverter());

		} catch (ResourceException ex) {
			Logger.w(TAG, "login:" + ex.getMessage());
			loginResult = new LoginResult();
			loginResult.setException(toAccountException(ex));
		}
		
		// Installs the user only when the result has no exception; callers must check getException
		// on the returned result to know whether they are logged in.
		convertLoginResultToCurUser(loginResult, null,
				null);
		return loginResult;
	}

	public boolean resetPassword(final String mobile, final String new_password,
		final String mobile_code) throws AccountException {
		
		return resetPassword(mobile, new_password, mobile_code, null);
	}
	
	
	/**
	 * Resets the password with a mobile number and SMS code through a PUT; it returns true or
	 * throws, and never returns false.
	 */
	public boolean resetPassword(final String mobile, final String new_password,
		final String mobile_code, final String org_name) throws AccountException {
		if (mobile == null || new_password == null || mobile_code == null) {
			throw new IllegalArgumentException();
		}
		String urlStr = "${UCBaseUrl}users/password/actions/reset";
		ClientResource resource = new ClientResource(urlStr);
		String content;
		if (TextUtils.isEmpty(org_name)) {
			 content = String.format("{\"mobile\":\"%s\","
                     + "\"mobile_code\":\"%s\",\"new_password\":\"%s\"}",
              mobile, mobile_code, UCUtil.encryptMD5WithSalt(new_password));
		} else {
			 content = String.format("{\"mobile\":\"%s\","
                     + "\"mobile_code\":\"%s\",\"new_password\":\"%s\", "
                     + "\"org_name\":\"%s\"}",
              mobile, mobile_code, UCUtil.encryptMD5WithSalt(new_password),
              org_name);
		}
		// Stays false only when the PUT throws, in which case the exception is converted and
		// rethrown.
		boolean res = false;
		try {
			resource.put(content);
			res = true;
		} catch (ResourceException ex) {
			Logger.w(TAG, ex.getMessage());
			throw toAccountException(ex);
		}
		return res;
	}

	/**
	 * Safe to call repeatedly in terms of object creation: both handlers are built once and the
	 * same instances are added each time; it also registers this object as the MAC calculator.
	 */
	public void initSecurityDelegate() {
		initBeforeSendHandler();
		initErrorHandler();
		SecurityDelegate.getInstance().setCalculateMACContent(this);
		SecurityDelegate.getInstance().addBeforeSendHandler(mBeforeHandler);
		SecurityDelegate.getInstance().addErrorHandler(mErrorHandler);
		LogHandler.i(TAG, "initSecurityDelegate success === ");

	}

	/**
	 * Keeps the HTTP status and the server's extra error info, so callers can read the server
	 * error code from the AccountException.
	 */
	private static AccountException toAccountException(ResourceException ex) {
		AccountException uce = new AccountException(ex.getStatus(),
			ex.getExtraErrorInfo());
		return uce;
	}

	/**
	 * Returns false only when no activity handles the SSO action. Otherwise it first registers or
	 * unregisters the result receivers, then either adopts an account already shared through the
	 * provider or launches the SSO app.
	 */
	public boolean startSSOLogin(Context context, ILoginCallback callback) {
		boolean bRet = true;

		if (isSSOAppInstalled(context, ACTION_SSO_LOGIN)) {
			// A null callback means the caller wants no results, so any receivers registered
			// earlier are unregistered and dropped.
			if (callback == null) {
				if (mLoginSuccessReceiver != null) {
					context.unregisterReceiver(mLoginSuccessReceiver);
					mLoginSuccessReceiver = null;
				}

				if (mLoginFailReceiver != null) {
					context.unregisterReceiver(mLoginFailReceiver);
					mLoginFailReceiver = null;
				}

				if (mLoginCancelReceiver != null) {
					context.unregisterReceiver(mLoginCancelReceiver);
					mLoginCancelReceiver = null;
				}

			} else {
				// Receiver objects are reused across calls and only their callback is replaced;
				// each is registered for its own login action.
				if (mLoginSuccessReceiver == null) {
					mLoginSuccessReceiver = new LoginSuccessReceiver();
				}
				mLoginSuccessReceiver.setCallback(callback);
				context.registerReceiver(mLoginSuccessReceiver,
					new IntentFilter(ACTION_LOGIN_SUCCESS));

				if (mLoginFailReceiver == null) {
					mLoginFailReceiver = new LoginFailReceiver();
				}
				mLoginFailReceiver.setCallback(callback);
				context.registerReceiver(mLoginFailReceiver, new IntentFilter(
					ACTION_LOGIN_FAIL));

				if (mLoginCancelReceiver == null) {
					mLoginCancelReceiver = new LoginCancelReceiver();
				}
				mLoginCancelReceiver.setCallback(callback);
				context.registerReceiver(mLoginCancelReceiver,
					new IntentFilter(ACTION_LOGIN_CANCEL));

			}

			// An account already in the provider is adopted at once: set, saved, signed for, and
			// the callback is told of success without opening the SSO app.
			CurrentUser currentUserFromContentPrivider = queryCurrentUserFromContentPrivider(context);
			if (currentUserFromContentPrivider != null) {
				setCurrentUser(currentUserFromContentPrivider);
				saveUserToDB(currentUserFromContentPrivider, true);
				initSecurityDelegate();
				if (callback != null) {
					callback.onLoginSuccess(currentUserFromContentPrivider);
				}
			} else {
				// The result then arrives as one of the three login broadcasts handled by the
				// receivers registered above.
				Intent intent = new Intent(ACTION_SSO_LOGIN);
				context.startActivity(intent);
			}
		} else {
			bRet = false;

		}

		return bRet;
	}

	/**
	 * Unregisters whichever SSO receivers are still registered; call it with the same Context that
	 * was passed to startSSOLogin.
	 */
	public void onDestory(Context context) {
		if (mLoginSuccessReceiver != null) {
			context.unregisterReceiver(mLoginSuccessReceiver);
			mLoginSuccessReceiver = null;
		}

		if (mLoginFailReceiver != null) {
			context.unregisterReceiver(mLoginFailReceiver);
			mLoginFailReceiver = null;
		}

		if (mLoginCancelReceiver != null) {
			context.unregisterReceiver(mLoginCancelReceiver);
			mLoginCancelReceiver = null;
		}

	}

	/**
	 * Revokes the current access token on the server, then logs out of the third-party platform
	 * and clears local state. It does nothing when no user is logged in.
	 */
	public void logout(Context context) throws AccountException {
		if (mCurrentUser == null) {
			return;
		}
		String urlStr = "${UCBaseUrl}tokens/"
			+ mCurrentUser.getMacToken().getAccessToken();
		ClientResource resource = new ClientResource(urlStr);
		// Local state is cleared only after the DELETE succeeds; on failure an AccountException is
		// thrown and the user stays logged in locally.
		try {
			resource.delete();
			logoutThirdPlatform(context);
			this.clearLogin();

		} catch (ResourceException ex) {
			Logger.w(TAG, ex.getMessage());
			throw toAccountException(ex);
		}
	}

	/**
	 * Local-only logout: removes the user from the provider and the database, broadcasts the
	 * logout, then drops the session and, outside guest mode, the security handlers.
	 */
	public void clearLogin() {
		if (mCurrentUser != null) {
			long userID = mCurrentUser.getUser().getUid();
			delUserFromContentPrivider(AppContextUtils.getContext(), mCurrentUser
				.getUser().getUid());
			deleteUserFromDB(userID);
			// The broadcast runs before clearLoginState, so its current_user extra still carries
			// the user being logged out.
			sendLogoutSuccessBroadcast(AppContextUtils.getContext());
		}
		clearLoginState();
	}

	/**
	 * Rebuilds a handler from the stored third-party param and logs out synchronously; users
	 * without both a param and login info are skipped, and parameter errors are only logged.
	 */
	private void logoutThirdPlatform(Context context) {
		try {
			if (mCurrentUser != null) {
				IThirdLoginParam thirdLoginParam = mCurrentUser
					.getThirdLoginParam();
				IThirdPlatformLoginInfo thirdPlatformLoginInfo = mCurrentUser
					.getTPLoginInfo();
				if (thirdLoginParam != null && thirdPlatformLoginInfo != null) {
					mAuthBase = ThirdPlatformAuthFactory
						.getThirdLoginHandler(thirdLoginParam);
					if (mAuthBase != null) {
						mAuthBase.doLogoutSync(context,
							thirdPlatformLoginInfo);
					}
				}
			}
		} catch (ErrorParamException e) {
			Logger.w(TAG, e.getMessage());
		}

	}

	/**
	 * In guest mode the handlers stay installed so guest requests still get the Orgname header.
	 */
	public void clearLoginState() {
		if (!mIsGuestMode) {
			SecurityDelegate.getInstance().deleteBeforeSendHandler(
				mBeforeHandler);
			SecurityDelegate.getInstance().deleteErrorHandler(mErrorHandler);
		}
		mCurrentUser = null;
	}

	/**
	 * Sends the logout action with the current user attached under current_user.
	 */
	private void sendLogoutSuccessBroadcast(Context context) {
		Intent intent = new Intent();
		intent.setAction(ACTION_LOGOUT_SUCCESS);
		intent.putExtra("current_user", getInstance().getCurrentUser());
		Logger.d(TAG, " send broadcast login success ");
		context.sendBroadcast(intent);
	}

	/**
	 * Asks the server whether the given token is valid; returns false without a request when the
	 * token, the user or the user's MacToken is null, true on any successful POST, and throws on a
	 * server error.
	 */
	public boolean validateToken(String current_user_access_token)
		throws AccountException {
		if (current_user_access_token == null || mCurrentUser == null
			|| mCurrentUser.getMacToken() == null) {
			return false;
		}

		String urlStr = "${UCBaseUrl}tokens/" + current_user_access_token
			+ "/actions/valid";
		ClientResource resource = new ClientResource(urlStr);


		String redirectUrl = (String) GlobalHttpConfig.getArgument("UCBaseUrl");
		// Uses the stored server time as is, without adding time elapsed since login as
		// getMACContent does.
		long current_date = mCurrentUser.getMacToken().getCurrentTime()
			.getTime();
		String random = generateMixRandomCode(8);

		// Nonce format is milliseconds:random, for example 1000000:aB3dE9xZ for a stored time of
		// 1000000 ms.
		String nonce = current_date + ":" + random;
		// Holds the HTTP method name that goes into the signed text and the http_method field; the
		// request_uri field is the configured base URL and the host field is that URL's authority.
		String host = "POST";
		String uriPath = redirectUrl;

		String uriHost;
		try {
			uriHost = Uri.parse(redirectUrl).getAuthority();

			StringBuffer bufHeaderVerify = new StringBuffer();
			bufHeaderVerify.append(nonce).append("\n").append(host).append("\n")
				.append(uriPath).append("\n").append(uriHost).append("\n");

			String header_mac_key_str = encryptHMac256(bufHeaderVerify.toString(),
				this.getCurrentUser().getMacToken().getMacKey());

			String macHeader = String
				.format("{\"mac\":\"%s\",\"nonce\":\"%s\",\"http_method\":\"%s\",\"request_uri\":\"%s\",\"host\":\"%s\"}",
					header_mac_key_str, nonce, host, uriPath, uriHost);

			// The signed JSON is the request body, not a header.
			resource.post(macHeader);

			return true;
		} catch (ResourceException ex) {
			Logger.w(TAG, ex.getMessage());
			throw toAccountException(ex);
		}

	}

	/**
	 * Exchanges the refresh token for a new MacToken, resets the login clock and persists the
	 * user; returns false for a null refresh token, and expects a logged-in user.
	 */
	public boolean refreshToken(String refresh_token)
		throws AccountException {
		if (refresh_token == null) {
			return false;
		}

		String urlStr = "${UCBaseUrl}tokens/" + refresh_token
			+ "/actions/refresh";
		ClientResource resource = new ClientResource(urlStr);

		LoginResult loginResult = null;
		try {
			loginResult = resource.post(null,
				new LoginResult.LoginResultConverter());

			MacToken token = new MacToken();
			token.setAccessToken(loginResult.getAccessToken());
			token.setRefreshToken(loginResult.getRefreshToken());
			token.setExpireAt(loginResult.getExpireAt());
			token.setMacKey(loginResult.getMacKey());
			token.setMacAlgorithm(loginResult.getMacAlgorithm());
			token.setCurrentTime(loginResult.getServerTime());
			mCurrentUser.setMacToken(token);
			// The new token carries a fresh server time, so the elapsed-time baseline must restart
			// at the same moment for MAC nonces to stay aligned.
			mCurrentUser.setLoginTime(SystemClock.elapsedRealtime());
			saveUserToDB(mCurrentUser, true);

			return true;
		} catch (ResourceException ex) {
			Logger.w(TAG, ex.getMessage());
			throw toAccountException(ex);
		}
	}

	/**
	 * Always returns null.
	 */
	public String getCheckCodeImageUrl() {
		return null;
	}


	/**
	 * Asks the server to send an SMS code for the given operation; the op_type field is the id of
	 * the SMSOpType.
	 */
	public boolean sendSMSCodeToUser(String mobile, SMSOpType sms_op_type)
		throws AccountException {
		if (mobile == null || sms_op_type == null) {
			
			throw new IllegalArgumentException();
		}

		String urlStr = "${UCBaseUrl}smses";
		ClientResource resource = new ClientResource(urlStr);
		String content = String.format(
			"{\"mobile\":\"%s\",\"op_type\":\"%s\"}", mobile, sms_op_type.id);

		boolean res = false;
		try {
			resource.post(content);
			res = true;
		} catch (ResourceException ex) {
			Logger.w(TAG, ex.getMessage());
			throw toAccountException(ex);
		}

		return res;

	}

	
	/**
	 * Same request with org_name added; unlike the other overload, a null orgName is rejected.
	 */
	public boolean sendSMSCodeToUser(String mobile, String orgName, SMSOpType sms_op_type)
			throws AccountException {
			if (mobile == null ||orgName == null || sms_op_type == null) {
				throw new IllegalArgumentException();
			}

			String urlStr = "${UCBaseUrl}smses";
			ClientResource resource = new ClientResource(urlStr);
			String content = String.format(
				"{\"mobile\":\"%s\",\"org_name\":\"%s\",\"op_type\":\"%s\"}", mobile,orgName, sms_op_type.id);

			boolean res = false;
			try {
				resource.post(content);
				res = true;
			} catch (ResourceException ex) {
				Logger.w(TAG, ex.getMessage());
				throw toAccountException(ex);
			}

			return res;

	}
	public User registeUser(String mobile, String password, String mobile_code)
		throws AccountException {
		return registeUser(mobile, password, mobile_code,null,null);
	}
	
	/**
	 * Registers a user with mobile, salted-MD5 password and SMS code, and returns a User built
	 * from the id, nickname and username in the reply; it does not log the user in.
	 */
	public User registeUser(String mobile, String password,
			String mobile_code,String org_name, String realm) throws AccountException {

		if (mobile == null || password == null || mobile_code == null) {
			throw new IllegalArgumentException();
		}

		String urlStr = "${UCBaseUrl}users";
		ClientResource resource = new ClientResource(urlStr);
		String content = String.format(
			"{\"mobile\":\"%s\",\"password\":\"%s\",\"mobile_code\":\"%s\"", mobile,
			UCUtil.encryptMD5WithSalt(password), mobile_code);
		// Optional fields are appended to the still-open object before the closing brace is added,
		// so empty values leave the keys out entirely.
		if (!TextUtils.isEmpty(org_name)) {
			content += String.format(",\"org_name\":\"%s\"",org_name);
		}
		if (!TextUtils.isEmpty(realm)) {
			content += String.format(",\"realm\":\"%s\"",realm);
		}
		content += "}";

		User u = null;
		try {
			RegisterResult res = resource.post(content,
				new RegisterResult.LoginResultConverter());
			u = new User(res.getUserId());
			u.setNickName(res.getNickName());
			u.setUserName(res.getUserName());
		} catch (ResourceException ex) {
			Logger.w(TAG, ex.getMessage());
			throw toAccountException(ex);
		}

		return u;

	}

	/**
	 * Converts an offset into a page index by integer division: start 40 with length 20 asks for
	 * page 2, start 45 also gives page 2, and a length of 0 throws ArithmeticException.
	 */
	public List<User> searchUser(String keyword, int start, int length) throws DaoException {

		return UCDaoFactory.getInstance().newUserDao().search(keyword, length, start / length);
	}

	public CurrentUser getCurrentUser() {
		return mCurrentUser;
	}

	public void setCurrentUser(CurrentUser mCurrentUser) {
		this.mCurrentUser = mCurrentUser;
	}

	/**
	 * MAC content as a JSON object with access_token, mac and nonce, for callers through the
	 * ICalculateMACContent interface; returns null when no user or token is present.
	 */
	@Override
	public String getMACContent(IRequestDelegate requestDelegate, boolean flag) {
		if (getCurrentUser() == null || getCurrentUser().getMacToken() == null) {
			return null;
		}

		String access_token = getCurrentUser().getMacToken().getAccessToken();

		Date date = getCurrentUser().getMacToken().getCurrentTime();
		long currentTime = SystemClock.elapsedRealtime();
		long beginTime = getCurrentUser().getLoginTime();
		// Estimates the current server time as server time at login plus elapsed time since then.
		// Example: server time 1000000 ms, login elapsed 5000 ms, now 65000 ms gives 1060000 ms.
		// Elapsed realtime keeps counting during sleep and ignores changes to the wall clock.
		long dataTimetime = currentTime - beginTime + date.getTime();

		String random = generateMixRandomCode(8);

		String nonce = dataTimetime + ":" + random;
		// Signed text is nonce, method, URI and host, each followed by a newline, and is signed
		// with the MAC key by encryptHMac256.
		String access_mac = new StringBuilder(nonce).append("\n")
			.append(UCUtil.methodToString(requestDelegate.getMethod())).append("\n")
			.append(requestDelegate.getURI()).append("\n").append(requestDelegate.getHost())
			.append("\n").toString();

		String access_mac_key_str = encryptHMac256(access_mac,
			this.getCurrentUser().getMacToken().getMacKey());

		String mac = String.format(
			"{\"access_token\":\"%s\",\"mac\":\"%s\",\"nonce\":\"%s\"}",
			access_token, access_mac_key_str, nonce);

		return mac;
	}

	/**
	 * Fetches the server clock and rebases the token's stored time together with the login time,
	 * which is what getMACContent needs after a timestamp error; returns false when logged out.
	 */
	public boolean updateServerTime() throws AccountException {
		if (getCurrentUser() == null) {
			return false;
		}
		String urlStr = "${UCBaseUrl}server/time";
		ClientResource resource = new ClientResource(urlStr);

		try {
			Date date = resource.get(new GetServerTimeResult.GetServerTimeConverter());

			// Both values must change together, since the nonce time is server time plus elapsed
			// time since the login time.
			mCurrentUser.getMacToken().setCurrentTime(date);
			this.mCurrentUser.setLoginTime(SystemClock.elapsedRealtime());
			saveUserToDB(mCurrentUser, true);

			return true;
		} catch (ResourceException ex) {
			Logger.w(TAG, ex.getMessage());
			throw toAccountException(ex);
		}
	}

	public User getUserById(long uid, String orgName) throws DaoException {
		return getUserById(uid, orgName, false);
	}

	/**
	 * Delegates to UserCacheDao; isForceNetwork is passed through to it.
	 */
	public User getUserById(long uid, String orgName, boolean isForceNetwork) throws DaoException {
		return new UserCacheDao().get(uid, orgName, isForceNetwork);
	}
	
	/**
	 * Builds the Authorization header value for the before-send handler: MAC id set to the access
	 * token, plus nonce and mac, computed exactly as in the public overload.
	 */
	private String getMACContent(IRequestDelegate request_delegate) {
		if (getCurrentUser() == null || getCurrentUser().getMacToken() == null) {
			return null;
		}

		String macContent = null;
		String access_token = getCurrentUser().getMacToken().getAccessToken();

		Date date = getCurrentUser().getMacToken().getCurrentTime();
		long currentTime = SystemClock.elapsedRealtime();
		long beginTime = getCurrentUser().getLoginTime();
		long dataTimetime = currentTime - beginTime + date.getTime();

		String random = generateMixRandomCode(8);

		String nonce = dataTimetime + ":" + random;
		String host = request_delegate.getHost();
		String uriPath = request_delegate.getURI();

		String access_mac = new StringBuilder(nonce).append("\n")
			.append(UCUtil.methodToString(request_delegate.getMethod()))
			.append("\n").append(uriPath).append("\n").append(host)
			.append("\n").toString();

		String access_mac_key_str = encryptHMac256(access_mac,
			this.getCurrentUser().getMacToken().getMacKey());

		// The value starts with a space before MAC, and its fields are comma-separated without
		// spaces.
		macContent = " MAC id=\"" + access_token + "\",nonce=\"" + nonce
			+ "\",mac=\"" + access_mac_key_str + "\"";

		return macContent;
	}

	/**
	 * The handler reads mIsGuestMode, mOrgName and mCurrentUser each time it runs, so it follows
	 * state changes made after it is installed.
	 */
	private void initBeforeSendHandler() {
		if (mBeforeHandler == null) {
			mBeforeHandler = new BeforeSendHandler() {
				@Override
				public void handle(IRequestDelegate request_delegate) {
					// Orgname is used only for a guest with an org name and no user; in every
					// other case Authorization is set, possibly to null when no token exists.
					if (mIsGuestMode && !TextUtils.isEmpty(mOrgName) && mCurrentUser == null) {
						request_delegate.setRequestHead("Orgname", mOrgName);
					} else {
						request_delegate.setRequestHead("Authorization",
								getMACContent(request_delegate));
					}
				}
			};
		}
	}

	/**
	 * Maps server error codes to recovery steps; it returns 1 only after a token refresh or a
	 * server-time update succeeds, and 0 in every other case, including unknown codes.
	 */
	private void initErrorHandler() {
		if (mErrorHandler == null) {
			mErrorHandler = new ErrorHandler() {
				@Override
				public int handle(IRequestDelegate request_delegate,
						ResourceException resource_exception) {
					ExtraErrorInfo info = resource_exception
							.getExtraErrorInfo();
					if (info != null && !TextUtils.isEmpty(info.getCode())) {
						// An expired token is refreshed with the stored refresh token; a failed
						// refresh is logged and gives 0.
						if (info.getCode().equals(Code.AUTH_TOKEN_EXPIRED.getCode())) {
							try {
								refreshToken(getCurrentUser()
										.getMacToken()
										.getRefreshToken());
							} catch (AccountException ex) {
								Logger.w(TAG, "ErrorHandler.handle:" + ex.getErrorMessage());
								return 0;
							}
							return 1;
						} else if (info.getCode().equals(Code.AUTH_INVALID_TIMESTAMP.getCode())) {
							try {
								updateServerTime();
							} catch (AccountException ex) {
								Logger.w(TAG, "ErrorHandler.handle:" + ex.getErrorMessage());
								return 0;
							}
							return 1;
						} else if (info.getCode().equals(Code.AUTH_INVALID_TOKEN.getCode())) {
							// An invalid token ends the session before the listener runs, so the
							// listener already sees no current user.
							clearLogin();
							if (mOnInvalidTokenListener != null) {
								Logger.d(TAG, "onInvalidToken start");
								long onInvalidStart = System.currentTimeMillis();
								try {
									mOnInvalidTokenListener.onInvalidToken();
								} catch (Exception e) {
									Logger.e(TAG, "onInvalidToken error" + e.getMessage());
								}
								Logger.d(TAG, "onInvalidToken end, time=" + (System.currentTimeMillis() - onInvalidStart) + "ms");
							}
							// Any exception from the listener is caught and logged so the handler
							// still returns normally, and the listener's run time is logged.
							return 0;
		                } else if (info.getCode().equals(Code.GUEST_ACCESS_DENIED.getCode()) ) {
		                    if (mOnGuestListener != null) {
		                        Logger.d(TAG, "onGuestAccessDenied start");
				                long onInvalidStart = System.currentTimeMillis();
		                        try {
		                            mOnGuestListener.onGuestAccessDenied();
		                        } catch (Exception e) {
		                            Logger.e(TAG, "onGuestAccessDenied error" + e.getMessage());
		                        }
				                Logger.d(TAG, "onGuestAccessDenied end, time=" + (System.currentTimeMillis() - onInvalidStart) + "ms");
		                    }
		                    return 0;
		                }
					}
					return 0;
				}
			};
		}
	}

	/**
	 * True when at least one installed activity resolves the given action.
	 */
	private static boolean isSSOAppInstalled(Context context, String actionStr) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(actionStr);
		List<ResolveInfo> listComponents = packageManager
			.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);

		return listComponents.size() > 0 ? true : false;
	}

	/**
	 * HMAC-SHA256 of text with key, Base64-encoded; both strings become bytes in the platform
	 * default charset, and any failure is logged and yields an empty string.
	 */
	private static String encryptHMac256(String text, String key) {
		String salt = "";
		try {

			SecretKey secret_key = new SecretKeySpec(key.getBytes(),
				"HmacSHA256");
			Mac macSHA256 = Mac.getInstance(secret_key.getAlgorithm());
			macSHA256.init(secret_key);

			byte[] resultBytes = macSHA256.doFinal(text.getBytes());

			// Base64.DEFAULT appends a line break, which trim removes so it cannot end up inside
			// the header.
			salt = Base64.encodeToString(resultBytes, Base64.DEFAULT).trim();

		} catch (Exception e) {
			Logger.w(TAG, e.getMessage());
		}

		return salt;
	}

	/**
	 * Draws each character uniformly from the 62 letters and digits with SecureRandom; length 8
	 * gives 62^8 possible strings.
	 */
	private static String generateMixRandomCode(int length) {
		final String mixStrTable = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(mixStrTable.charAt(random.nextInt(mixStrTable.length())));
		}
		return sb.toString();
	}

	/**
	 * Stores user as the only row of account_info; the isCurrentUser flag becomes the current_user
	 * column that initCurrentUserFromDBIfExisted filters on.
	 */
	public void saveUserToDB(CurrentUser user, boolean isCurrentUser) {
		if (user != null) {
			SQLiteDatabase database = DbManager.instance().getDb();
			// Deleting every row first keeps the table at a single account, so the restore query
			// never has to choose between rows.
			database.delete("account_info", "", null);
			ContentValues resultsCV = new ContentValues();
			resultsCV.put("account_id",
				String.valueOf(user.getUser().getUid()));
			resultsCV.put("access_token", user.getMacToken().getAccessToken());
			Date expiresAt = user.getMacToken().getExpireAt();
			// A missing expiry is saved as one day from now (86400 s times 1000 ms), and a missing
			// server time below is saved as now, so both columns always parse on restore.
			if (null == expiresAt) {
				expiresAt = new Date();
				expiresAt.setTime(System.currentTimeMillis() + 86400 * 1000);
			}
			resultsCV.put("access_token_expires_at",
				UC_TIME_FORMAT.format(expiresAt));
			resultsCV.put("refresh_token", user.getMacToken().getRefreshToken());
			resultsCV.put("mac_key", user.getMacToken().getMacKey());
			resultsCV.put("mac_algorithm", user.getMacToken().getMacAlgorithm());
			Date serverTime = user.getMacToken().getCurrentTime();
			if (null == serverTime) {
				serverTime = new Date();
				serverTime.setTime(System.currentTimeMillis());
			}
			resultsCV.put("server_time", UC_TIME_FORMAT.format(serverTime));
			resultsCV.put("login_time", user.getLoginTime());
			resultsCV.put("current_user", isCurrentUser ? 1 : 0);
			// Of the third-party details only the platform type is persisted; the open id, tokens
			// and nickname columns keep their defaults.
			if (user.getThirdLoginParam() != null) {
				resultsCV.put("tp_platform_type", user.getThirdLoginParam()
					.getPlatformType());
			}
			database.insert("account_info", null, resultsCV);
		}

	}

	/**
	 * Removes only the row for the given account id.
	 */
	private void deleteUserFromDB(long accountID) {
		SQLiteDatabase database = DbManager.instance().getDb();
		database.delete("account_info", "account_id=?", new String[] { String
			.valueOf(accountID) });
	}

	/**
	 * Rebuilds the session from the row marked current_user=1, if any, and installs the security
	 * handlers; with no such row mCurrentUser is left unchanged.
	 */
	public void initCurrentUserFromDBIfExisted() {
		SQLiteDatabase database = DbManager.instance().getDb();
		Cursor cursor = database.query("account_info", null, "current_user=?",
			new String[] { "1" }, null, null, null);
		CurrentUser currentUser = null;
		if (cursor.moveToFirst()) {
			String accountID = cursor.getString(cursor
				.getColumnIndex("account_id"));
			String accessToken = cursor.getString(cursor
				.getColumnIndex("access_token"));
			String expiresAt = cursor.getString(cursor
				.getColumnIndex("access_token_expires_at"));
			String refreshToken = cursor.getString(cursor
				.getColumnIndex("refresh_token"));
			String macKey = cursor.getString(cursor.getColumnIndex("mac_key"));
			String mac_algorithm = cursor.getString(cursor
				.getColumnIndex("mac_algorithm"));
			String serverTime = cursor.getString(cursor
				.getColumnIndex("server_time"));
			long login_time = cursor.getLong(cursor
				.getColumnIndex("login_time"));
			String tp_platform_type = cursor.getString(cursor
				.getColumnIndex("tp_platform_type"));
			currentUser = new CurrentUser();

			// Prefers the cached User profile and falls back to a bare User with only the id.
			User user = User.getUserInfoFromCache(Long.valueOf(accountID));
			if (null == user) {
				user = new User(Long.valueOf(accountID));
			}

			MacToken macToken = new MacToken();
			macToken.setAccessToken(accessToken);
			// If either date fails to parse, the error is logged and the remaining date setters in
			// this block are skipped; the user is still restored.
			try {
				macToken.setExpireAt(UC_TIME_FORMAT.parse(expiresAt));
				macToken.setCurrentTime(UC_TIME_FORMAT.parse(serverTime));
			} catch (ParseException e1) {
				Logger.w(TAG, e1.getMessage());
			}
			macToken.setRefreshToken(refreshToken);
			macToken.setMacKey(macKey);
			macToken.setMacAlgorithm(mac_algorithm);
			currentUser.setUserInfo(user);
			currentUser.setMacToken(macToken);
			currentUser.setLoginTime(login_time);
			// A non-empty platform type restores a param with just that type, which is enough for
			// isloginThirdPlatform and for the third-party logout lookup.
			if (!TextUtils.isEmpty(tp_platform_type)) {
				IThirdLoginParam param = new ThirdLoginParam.LoginParamBuilder()
					.setPlatFormType(tp_platform_type).build();
				currentUser.setTPLoginParam(param);
			}
			LogHandler.i(TAG, "recover login user success === ");


			initSecurityDelegate();
		}
		cursor.close();
		// The cursor is closed before the user is installed.
		if (currentUser != null) {
			setCurrentUser(currentUser);
			initSecurityDelegate();
		}
	}

	/**
	 * Overrides the UCBaseUrl that every request URL in this class starts from; it affects
	 * requests built after the call.
	 */
	public void setBaseUrl(String baseUrl) {
		GlobalHttpConfig.bindArgument("UCBaseUrl", baseUrl);
	}

	public void setCSSessionUrl(String baseUrl) {
		GlobalHttpConfig.bindArgument("CSSessionUrl", baseUrl);
	}
	public void setCSBaseUrl(String baseUrl) {
		GlobalHttpConfig.bindArgument("CSBaseUrl", baseUrl);
	}

	/**
	 * Points all three services at one environment, adding the same version suffixes the
	 * constructor uses.
	 */
	public void setEnv(UCEnv env) {
		setBaseUrl(MAFUri.getUcServerUrl(env) + "v0.93/");
		setCSSessionUrl(MAFUri.getCsSessionUrl(env) + "v0.1/");
		setCSBaseUrl(MAFUri.getCsBaseUrl(env) + "v0.1/");
	}
	
	/**
	 * Changes only the UCBaseUrl argument; setCsEnv changes the other two.
	 */
	public void setUcEnv(UCEnv env) {
		setBaseUrl(MAFUri.getUcServerUrl(env) + "v0.93/");
	}
	
	public void setCsEnv(UCEnv env) {
		setCSSessionUrl(MAFUri.getCsSessionUrl(env) + "v0.1/");
		setCSBaseUrl(MAFUri.getCsBaseUrl(env) + "v0.1/");
	}

	/**
	 * Classifies the bound UCBaseUrl by substring match, testing Product, Development, Test, QA,
	 * PreProduct and AWS in that order; the first match wins, and null is returned when none
	 * match.
	 */
	public UCEnv getEnv() {
		String ucBaseUrl = (String) GlobalHttpConfig.getArgument("UCBaseUrl");
		if (ucBaseUrl.contains(MAFUri.getUcServerUrl(UCEnv.Product))) {
			return UCEnv.Product;
		} else if (ucBaseUrl.contains(MAFUri
			.getUcServerUrl(UCEnv.Development))) {
			return UCEnv.Development;
		} else if (ucBaseUrl.contains(MAFUri.getUcServerUrl(UCEnv.Test))) {
			return UCEnv.Test;
		} else if (ucBaseUrl.contains(MAFUri.getUcServerUrl(UCEnv.QA))) {
			return UCEnv.QA;
		} else if (ucBaseUrl.contains(MAFUri.getUcServerUrl(UCEnv.PreProduct))) {
			return UCEnv.PreProduct;
		} else if (ucBaseUrl.contains(MAFUri.getUcServerUrl(UCEnv.AWS))) {
			return UCEnv.AWS;
		}

		return null;
	}

	/**
	 * Reads the first row the provider returns into a CurrentUser; it returns null when the
	 * provider is missing, which gives a null cursor, or when the cursor is empty.
	 */
	private CurrentUser queryCurrentUserFromContentPrivider(Context context) {
		CurrentUser currentUser = null;
		Uri localUri = Uri.parse(CONTENT_PROVIDER_URI);
		Cursor cursor = context.getContentResolver().query(localUri,
			new String[] { "account_id", "access_token",
				"access_token_expires_at", "refresh_token", "mac_key",
				"mac_algorithm", "server_time", "login_time" }, null, null,
			null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					String account_id = cursor.getString(cursor
						.getColumnIndex("account_id"));
					String access_token = cursor.getString(cursor
						.getColumnIndex("access_token"));
					String access_token_expires_at = cursor.getString(cursor
						.getColumnIndex("access_token_expires_at"));
					String refresh_token = cursor.getString(cursor
						.getColumnIndex("refresh_token"));
					String mac_key = cursor.getString(cursor
						.getColumnIndex("mac_key"));
					String mac_algorithm = cursor.getString(cursor
						.getColumnIndex("mac_algorithm"));
					String server_time = cursor.getString(cursor
						.getColumnIndex("server_time"));
					long login_time = cursor.getLong(cursor
						.getColumnIndex("login_time"));
					currentUser = new CurrentUser();

					// Only the id is set on the User, and no third-party fields are read, so a
					// user adopted through SSO is never marked as a third-party login.
					currentUser.setUserInfo(new User(Long.valueOf(account_id)));
					MacToken macToken = new MacToken();
					macToken.setAccessToken(access_token);
					macToken.setRefreshToken(refresh_token);
					try {
						macToken.setExpireAt(UC_TIME_FORMAT
							.parse(access_token_expires_at));
						macToken.setCurrentTime(UC_TIME_FORMAT
							.parse(server_time));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					macToken.setMacKey(mac_key);
					macToken.setMacAlgorithm(mac_algorithm);
					currentUser.setMacToken(macToken);
					currentUser.setLoginTime(login_time);
					Logger.d(TAG, "query user success");
				} else {
					Logger.d(TAG, "没有登录");
				}
			} finally {
				cursor.close();
			}

		}

		return currentUser;
	}

	/**
	 * Any exception from the provider, including when it is not installed, is logged and swallowed
	 * so clearLogin can still go on with the local cleanup.
	 */
	private void delUserFromContentPrivider(Context context, long id) {
		try {

			Uri localUri = Uri.parse(CONTENT_PROVIDER_URI);

			context.getContentResolver().delete(localUri, "account_id=?",
				new String[] { String.valueOf(id) });
		} catch (Exception e) {
			Logger.w(TAG, "清除登录信息失败：" + e.getMessage());
		}
	}


	/**
	 * Only drops the static reference; registered receivers, handlers and database rows stay as
	 * they are.
	 */
	public static void releaseInstance() {
		sInstance = null;
	}

	/**
	 * Delegates to UserAvatarDao; the product-environment variant below does the same through
	 * getAvatarInEnvProduct.
	 */
	public String getAvatarWithUid(long uId, String orgName, int inSize) {
		return new UserAvatarDao().getAvatar(uId, orgName, inSize);
	}
	public String getAvatarWithUidInEnvProduct(long uid, String orgName, int size) {
		return new UserAvatarDao().getAvatarInEnvProduct(uid, orgName, size);
	}
	
	/**
	 * Keeps a single listener: a non-null argument replaces any earlier one, with a warning, and
	 * null is ignored.
	 */
	@Deprecated
	public void registerInvalidTokenListener(
			OnInvalidTokenListener mOnInvalidTokenListener) {
		Logger.i(TAG, "注册Token失效监听：" + mOnInvalidTokenListener);
		if (mOnInvalidTokenListener != null) {
			if (this.mOnInvalidTokenListener != null) {
				Logger.w(TAG, "原Token失效监听被覆盖");
			}
			this.mOnInvalidTokenListener = mOnInvalidTokenListener;
		} else {
			Logger.w(TAG, "监听不可为空");
		}
	}
	
	/**
	 * The name must be non-empty but is not stored, so different names still share the single
	 * listener slot.
	 */
	public void registerInvalidTokenListener(String name,
			OnInvalidTokenListener mOnInvalidTokenListener) {
		Logger.w(TAG, name + "注册Token失效监听");
		if (TextUtils.isEmpty(name)) {
			Logger.w(TAG, "Token失效监听注册名不能为空，注册失败");
		} else {
			registerInvalidTokenListener(mOnInvalidTokenListener);
		}
	}
	
	/**
	 * Clears the listener whatever is passed in.
	 */
	@Deprecated
	public void unregisterInvalidTokenListener(
			OnInvalidTokenListener mOnInvalidTokenListener) {
		this.mOnInvalidTokenListener = null;
	}
	
	/**
	 * Clears the single listener for any non-empty name, even one that never registered it.
	 */
	public void unregisterInvalidTokenListener(String name) {
		Logger.i(TAG, name + "取消注册Token失效监听");
		if (TextUtils.isEmpty(name)) {
			Logger.w(TAG, "Token失效监听注册名不能为空，取消注册失败");
		} else {
			this.mOnInvalidTokenListener = null;
		}
	}
	
	public String getCsDownPreHostAgent() {
		return csDownPreHostAgent;
	}

	/**
	 * Empty or null values are ignored and the previous value is kept; who is used only in the log
	 * line.
	 */
	public void setCsDownPreHostAgent(String who,String csDownPreHostAgent) {
		if (!TextUtils.isEmpty(csDownPreHostAgent)) {
			Logger.w(TAG, "setCsDownPreHostAgent who "+who+" 值是 "+csDownPreHostAgent);
			this.csDownPreHostAgent = csDownPreHostAgent;
		}
	}
	
	/**
	 * Clears both list and detail caches of the organization, org node and user DAOs; the session
	 * and the account table are not touched.
	 */
	public void clearCache() {
		new OrganizationCacheDao().clearListCache();
		new OrganizationCacheDao().clearDetailCache();
		new OrgNodeCacheDao().clearListCache();
		new OrgNodeCacheDao().clearDetailCache();
		new UserCacheDao().clearListCache();
		new UserCacheDao().clearDetailCache();
	}
	
	/**
	 * Passes the intent to the current third-party handler, if there is one.
	 */
	public void handleThirdPlatformIntent(Activity activity, IThirdLoginParam param) {
		if(mAuthBase != null){
			mAuthBase.handleIntent(activity, param);
		}
	}
	public IThirdPlatformAuthBase getAuthBase() {
		return mAuthBase;
	}
	/**
	 * Guest status counts only while no user is logged in, so logging in ends it without changing
	 * the flag.
	 */
	public boolean isGuest() {
		return mIsGuestMode && getCurrentUser()==null;
	}

	/**
	 * Turning guest mode on installs the handlers so guest requests get the Orgname header;
	 * turning it off removes nothing.
	 */
	public void setGuestMode(boolean isGuest){
		this.mIsGuestMode = isGuest;
		if (isGuest){
			initSecurityDelegate();
		}
	}
	
	/**
	 * Same single-slot rule as the token listener: a non-empty name and a non-null listener
	 * replace any earlier guest listener.
	 */
	public void registerGuestListener(String name,OnGuestListener guestListener){
        LogHandler.d(TAG, name + " 注册游客模式监听");
        if (TextUtils.isEmpty(name)) {
            LogHandler.e(TAG, "注册名不可为空，注册失败");
        } else if (guestListener!=null) {
            if (this.mOnGuestListener!=null){
                LogHandler.d(TAG, "原游客模式监听被覆盖");
            }
            this.mOnGuestListener = guestListener;
        } else {
            LogHandler.e(TAG, "监听不可为空，注册失败");
        }
	}
	
	/**
	 * Clears the guest listener for any non-empty name.
	 */
	public void unregisterGuestListener(String name){
        LogHandler.d(TAG, name + " 取消注册游客模式监听");
        if (TextUtils.isEmpty(name)) {
            LogHandler.e(TAG, "注册名不可为空，取消注册失败");
        } else {
            this.mOnGuestListener = null;
        }
	}

	public String getOrgName() {
		return mOrgName;
	}
	/**
	 * True only when the user has a third-party param with a non-empty platform type, which
	 * password logins and SSO adoptions never set.
	 */
	public boolean isloginThirdPlatform() {
		return mCurrentUser != null && mCurrentUser.getThirdLoginParam() != null
				&& !TextUtils.isEmpty(mCurrentUser.getThirdLoginParam().getPlatformType());
	}

	/**
	 * Read by the before-send handler each time it runs, so a change applies to the next guest
	 * request.
	 */
	public void setOrgName(String mOrgName) {
		this.mOrgName = mOrgName;
	}
}
