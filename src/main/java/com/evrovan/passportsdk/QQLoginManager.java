/*
 * Runs QQ third-party login and then signs the user in to the passport server with the QQ
 * credentials. login stores the caller's listener, builds an IUiListener and starts
 * QQAssistActivity. When QQ answers, that listener's onComplete takes openid, access_token and
 * expires_in, sets them on the shared Tencent object and calls loginSogouPassport. That method
 * sends a signed request and, on success, stores the user info, sgid and login type "1". The
 * singleton, the Tencent object and both listeners are static, so destroy resets them all and the
 * next getInstance builds everything again.
 */
package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrovan.passportsdk.activity.QQAssistActivity;
import com.evrovan.passportsdk.http.ApiRequest;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.ConfigUtils;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.plus.SogouPlus;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ第三方登录管理
 */
public class QQLoginManager extends AbstractLoginManager implements IOtherSettingManager {

	/**
	 * 登录操作返回
	 */
	public static final int REQUEST_CODE = 60000;

	/**
	 * Singleton; set by the first getInstance call and cleared by destroy.
	 */
	private static QQLoginManager mInstance = null;

	private Context mContext;

	/**
	 * Shared QQ SDK object, replaced each time the constructor runs and released and nulled by
	 * destroy.
	 */
	public static Tencent mTencent;

	/**
	 * Set by login; staticGetQQListener falls back to the default listener while this is null.
	 */
	public static IUiListener mQQListener;

	public static IResponseUIListener mListener;

	private String mClientId;

	private String mClientSecret;

	private String mInstanceId;

	private String mMobileAppId;

	/**
	 * Captured at each login; getUserInfo uses it to decide whether a valid Tencent session is
	 * required.
	 */
	private boolean mSupportSSOLogin;

	protected QQLoginManager(Context context, String mobileAppid,
			String clientId, String clientSecret) {
		super(clientId, clientSecret, context);
		this.mClientId = clientId;
		this.mClientSecret = clientSecret;
		// The application context is kept, so the long-lived singleton does not hold on to the
		// calling Activity.
		this.mContext = context.getApplicationContext();
		this.mInstanceId = MobileUtil.getInstanceId(this.mContext);
		this.mMobileAppId = mobileAppid;
		Logger.i("QQLoginManager",
				String.format(
						"[QQLoginManager] mContext=%s, "
								+ "mClientId=%s, mobileAppId=%s, mInstanceId=%s",
						mContext, mClientId, mobileAppid,
						mInstanceId));
		ConfigUtils.checkArgs("[QQLoginManager] mobileAppId", mobileAppid);
		mTencent = Tencent.createInstance(mobileAppid, mContext);
	}

	/**
	 * Writes the three keys that getInstance(Context, Bundle) reads back; writes nothing before an
	 * instance exists.
	 */
	public static void saveInstanceState(Bundle outState) {
		if (mInstance != null) {
			outState.putString("mobileAppId", mInstance.mMobileAppId);
			outState.putString("clientId", mInstance.mClientId);
			outState.putString("clientSecret", mInstance.mClientSecret);
		}
	}

	public static ILoginManager getInstance(Context context, Bundle saveState) {
		String mobileAppId = saveState.getString("mobileAppId");
		String clientId = saveState.getString("clientId");
		String clientSecret = saveState.getString("clientSecret");
		// If any of the three values is missing, no manager is built and the caller gets null.
		if (TextUtils.isEmpty(mobileAppId) || TextUtils.isEmpty(clientId)
				|| TextUtils.isEmpty(clientSecret)) {
			return null;
		}
		return getInstance(context, mobileAppId, clientId, clientSecret);
	}

	public static LoginManagerFactory.ProviderType getProviderType() {
		return LoginManagerFactory.ProviderType.QQ;
	}

	/**
	 * Lazy and synchronized, so arguments passed after the first call are ignored: a second call
	 * with another clientId still returns the first instance.
	 */
	public static synchronized ILoginManager getInstance(Context context,
			String mobileAppid, String clientId, String clientSecret) {
		if (mInstance == null) {
			mInstance = new QQLoginManager(context, mobileAppid, clientId,
					clientSecret);
		}

		return mInstance;
	}

	/**
	 * mQQListener为空时，使用当前实例的默认QQ监听
	 */
	public static IUiListener staticGetQQListener() {
		if (mQQListener != null) {
			return mQQListener;
		} else if (mInstance != null) {
			return mInstance.getDefaultQQListener();
		}
		return null;
	}

	/**
	 * QQ登录回调
	 */
	public static void onActivityResultData(int requestCode, int resultCode,
			Intent data, IResponseUIListener listener) {
		// If resultString is null, no listener method is called. A result code of ERR_CODE_OK must
		// carry JSON, and a parse failure is reported as QQ_INFO_NULL. Any other code passes the
		// string on as the error message.
		JSONObject result = null;
		String resultString = QQAssistActivity.getResultString(resultCode, data);

		if (resultString != null) {
			if (resultCode == PassportConstant.ERR_CODE_OK) {
				try {
					result = new JSONObject(resultString);
				} catch (Exception e) {
					listener.onFail(PassportConstant.ERR_CODE_QQ_INFO_NULL, "QQ返回信息为空");
					return;
				}
				listener.onSuccess(result);
			} else
				listener.onFail(resultCode, resultString);

		}
	}

	/**
	 * 默认调用
	 */
	public static IResponseUIListener getDefaultListener() {
		// Forwards each outcome to QQAssistActivity.sendResult, and success is turned back into a
		// string. onActivityResultData later parses that string into JSON again.
		return new IResponseUIListener() {
			@Override
			public void onSuccess(JSONObject result) {
				QQAssistActivity.sendResult(PassportConstant.ERR_CODE_OK, result.toString());
			}

			@Override
			public void onFail(int errCode, String errMsg) {
				QQAssistActivity.sendResult(errCode, errMsg);
			}
		};
	}

	/**
	 * isDefaultListener decides whether each callback closes the assist activity first. The
	 * default listener does not close it, because it reports through QQAssistActivity.sendResult
	 * instead.
	 */
	public IUiListener getQQListener(final boolean isThirdUser,
			final boolean isDefaultListener, final IResponseUIListener listener) {
		return new IUiListener() {
			@Override
			public void onCancel() {
				if (!isDefaultListener) {
					QQAssistActivity.finishAssist();
				}
				Logger.i("QQLoginManager", "[getQQListener.onCancel] [login cancel]");
				if (listener != null) {
					listener.onFail(PassportConstant.ERR_CODE_LOGIN_CANCEL,
							"操作被取消");
				}
			}

			@Override
			public void onComplete(Object response) {
				if (!isDefaultListener) {
					QQAssistActivity.finishAssist();
				}
				if (listener == null) {
					Logger.i("QQLoginManager",
							"[getQQListener.onComplete] listener is null");
					return;
				}
				try {
					if (response != null) {
						String openid = null;
						String accessToken = null;
						String expires = null;
						JSONObject json = null;

						// If the response is not a JSONObject, this cast throws, and the generic
						// catch below reports it as -11.
						JSONObject result = (JSONObject) response;

						Logger.i("QQLoginManager",
								"[getQQListener.onComplete] result="
										+ result.toString());
						// A copy is made so that the three auth fields can be removed while the
						// rest are kept as extra request parameters. For example,
						// {"openid":"o","access_token":"t","expires_in":"100","ret":0} leaves
						// {"ret":0}.
						json = new JSONObject(result.toString());

						if (result.has("openid")) {
							openid = result.getString("openid");
							PreferenceUtil.setThirdPartOpenId(mContext, openid);
							json.remove("openid");
						}
						if (result.has("access_token")) {
							accessToken = result.getString("access_token");
							json.remove("access_token");
						}
						if (result.has("expires_in")) {
							expires = result.getString("expires_in");
							json.remove("expires_in");
						}

						// The Tencent session is set only when all three values are present. The
						// passport login below still runs when some are missing, and sends them as
						// null.
						if (!TextUtils.isEmpty(openid)
								&& !TextUtils.isEmpty(expires)
								&& !TextUtils.isEmpty(accessToken)) {
							if (mTencent != null) {
								mTencent.setAccessToken(accessToken, expires);
								mTencent.setOpenId(openid);
							}
						}

						loginSogouPassport(openid, accessToken, expires,
								isThirdUser, json, listener);

					} else {
						Logger.i("QQLoginManager",
								"[getQQListener.onComplete] [qq info is null]");
						listener.onFail(PassportConstant.ERR_CODE_QQ_INFO_NULL, "QQ返回信息为空");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					SogouPlus.onException(e);
					listener.onFail(-8, e.toString());
				} catch (Exception e) {
					e.printStackTrace();
					SogouPlus.onException(e);
					listener.onFail(-11, e.toString());
				}
			}

			@Override
			public void onError(UiError error) {
				if (!isDefaultListener) {
					QQAssistActivity.finishAssist();
				}
				Logger.e("QQLoginManager", "[getQQListener.onError] errorCode="
						+ error.errorCode + ", errMsg=" + error.errorMessage);
				if (listener != null) {
					listener.onFail(error.errorCode, error.errorMessage);
				}
			}
		};
	}

	/**
	 * 第三方登录，需要捕捉登录结果，返回及调用qq授权界面
	 */
	@Override
	public void login(Activity activity, String clientId,
			IResponseUIListener listener, final boolean getThirdUser) {
		Logger.i("QQLoginManager", "##login## [login] [call] activity="
				+ activity.getLocalClassName() + ",name=" + clientId
				+ ",getThirdUser=" + getThirdUser);
		// Login type "1" is what a successful passport login writes, so a previous QQ login has
		// its Tencent session logged out before a new one starts.
		if ("1".equals(PreferenceUtil.getLoginType(mContext))) {
			mTencent.logout(activity);
		}

		// These fields are set before the assist activity starts, so they are already in place
		// when its callbacks run.
		mListener = listener;
		mSupportSSOLogin = isSupportSSOLogin(activity);
		mQQListener = getQQListener(getThirdUser, false, listener);

		// 启动中转Activity
		QQAssistActivity.start(activity);
	}

	private void loginSogouPassport(final String openid,
			final String accessToken, final String expires,
			final boolean isThirdUser, final JSONObject qq_info,
			final IResponseUIListener listener) {
		Logger.i("QQLoginManager", "[loginSogouPassport] openId=" + openid);

		ApiRequest api = new ApiRequest(mContext,
				PassportInternalConstant.PASSPORT_URL_AUTH_QQ, 11, 0, new IResponseUIListener() {

					@Override
					public void onSuccess(JSONObject result) {

						try {
							Logger.i("QQLoginManager",
									"[loginSogouPassport.onSuccess] [login sg passport] result="
											+ result.toString());

							// 存储用户信息
							UserInfoManager.getInstance(mContext).saveUserInfo(
									result, false);

							// 存储sgid
							if (result.has("sgid")) {
								// The sgid saved here is the one logout later reads and sends.
								PreferenceUtil.setSgid(mContext,
										result.getString("sgid"));
							}

							String userInfo = result.toString();
							PreferenceUtil.setUserinfo(mContext, userInfo);

							// Marks the session as a QQ login; login checks this value.
							PreferenceUtil.setLoginType(mContext, "1");

							listener.onSuccess(result);
						} catch (JSONException e) {
							e.printStackTrace();
							SogouPlus.onException(e);
							listener.onFail(-8, e.toString());
							return;
						}
					}

					@Override
					public void onFail(int errCode, String errMsg) {
						Logger.i("QQLoginManager",
								"[loginSogouPassport.onFail] [login sg passport] errCode="
										+ errCode + ",errMsg=" + errMsg);
						listener.onFail(errCode, errMsg);
					}

				});

		// LinkedHashMap keeps the insertion order. code is computed from the map as it stands at
		// this point, with the six entries put above; third_appid and the extra QQ fields are
		// added after it.
		HashMap<String, String> params = new LinkedHashMap<>();
		params.put("access_token", accessToken);
		params.put("client_id", mClientId);
		params.put("expires_in", expires);
		params.put("instance_id", mInstanceId);
		params.put("isthird", isThirdUser ? "1" : "0");
		params.put("openid", openid);
		params.put("code", CommonUtil.getParamsMD5(params, mClientSecret));
		params.put("third_appid", mMobileAppId);

		// Every field left from the QQ response becomes a parameter. If a value cannot be read,
		// null is put instead, and a key equal to one already in the map overwrites it.
		Iterator<String> iterator = qq_info.keys();
		while (iterator != null && iterator.hasNext()) {
			String key = iterator.next();
			String value = null;
			try {
				value = qq_info.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
				SogouPlus.onException(e);
			}
			params.put(key, value);
		}
		api.setParams(params);

		api.execute();
	}

	/**
	 * 退出登录
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void logout() {

		String sgid = null;
		// mContext is null after destroy, so logout does nothing at that point.
		if (mContext == null) {
			Logger.i("QQLoginManager",
					"##logout## [logout] [call] [fail, because context is null]");
			return;
		}
		sgid = PreferenceUtil.getSgid(mContext);
		Logger.i("QQLoginManager", "##logout## [logout] [call] sgid=" + sgid
				+ ",clientId=" + mClientId);

		// No listener is given, so the server's answer to the logout request is not reported to
		// anyone.
		ApiRequest api = new ApiRequest(mContext, PassportInternalConstant.PASSPORT_URL_LOGOUT,
				11, 0, null);

		HashMap<String, String> params = new LinkedHashMap<>();
		params.put("client_id", mClientId);
		params.put("instance_id", mInstanceId);
		params.put("sgid", sgid);
		// The signature covers client_id, instance_id and sgid in that order.
		params.put("code", CommonUtil.getParamsMD5(params, mClientSecret));
		api.setParams(params);

		// Local session data is cleared before the request runs; the request already holds the
		// sgid that was read above.
		UserInfoManager.getInstance(mContext).clearSession();
		PreferenceUtil.removeThirdPartOpenId(mContext);
		PreferenceUtil.removeUserinfo(mContext);
		PreferenceUtil.removeSgid(mContext);

		api.execute();

		mTencent.logout(mContext);
		// 清除登陆类型
		PreferenceUtil.removeLoginType(mContext);
	}

	/**
	 * 获取第三方用户信息
	 */
	@Override
	public void getUserInfo(IResponseUIListener listener) {
		// Only when SSO login was available at the last login must the Tencent session be valid.
		// Otherwise the stored user info alone decides the result.
		if (this.mSupportSSOLogin && (mTencent == null || !mTencent.isSessionValid())) {
			Logger.i("QQLoginManager", "[getUserInfo] [call] [user not login]");
			listener.onFail(PassportConstant.ERR_CODE_USERINFO_NOT_LOGIN, "请先登录");
			return;
		}

		String userInfo;
		userInfo = PreferenceUtil.getUserinfo(mContext);
		Logger.i("QQLoginManager", "[getUserInfo] [call] userInfo=" + userInfo);

		// Stored info that is missing or empty gives USERINFO_NO_CONTENT, and info that is not
		// valid JSON gives RESULT_FORMAT.
		if (null == userInfo || TextUtils.isEmpty(userInfo)) {
			listener.onFail(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT, "没有用户信息");
		} else {
			try {
				listener.onSuccess(new JSONObject(userInfo));
			} catch (JSONException e) {
				e.printStackTrace();
				listener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "用户信息格式不正确");
			}
		}
	}

	@Override
	public void destroy() {
		Logger.i("QQLoginManager", "[destroy] [call] mContext=" + mContext
				+ ", mTencent=" + mTencent + ", mInstance=" + mInstance);
		// Clearing the static fields means the next getInstance call creates a fresh manager and
		// Tencent object.
		mContext = null;

		if (mTencent != null) {
			mTencent.releaseResource();
			mTencent = null;
		}
		mInstance = null;
		mQQListener = null;
		mListener = null;
	}

	@Override
	public String getThirdPartOpenId() {
		String openId = PreferenceUtil.getThirdPartOpenId(mContext);
		Logger.i("QQLoginManager", "[getThirdPartOpenId] [call] openId=" + openId);
		return openId;
	}

	@Override
	public boolean isSupportSSOLogin(Activity activity) {
		boolean isSupport = false;
		if (mTencent != null) {
			isSupport = mTencent.isSupportSSOLogin(activity);
		}
		Logger.i("QQLoginManager", "[isSupportSSOLogin] [call] isSupport=" + isSupport);
		return isSupport;
	}

	@Override
	public boolean isInstalled(Activity activity) {
		boolean isInstalled = false;
		if (mTencent != null) {
			// Gives the same answer as isSupportSSOLogin, since both ask
			// Tencent.isSupportSSOLogin.
			isInstalled = mTencent.isSupportSSOLogin(activity);
		}
		Logger.i("QQLoginManager", "[isInstalled] [call] isInstalled=" + isInstalled);
		return isInstalled;
	}

	/**
	 * 使用内部写的默认的mQQListener
	 */
	public IUiListener getDefaultQQListener() {
		// Built as not a third-party user, does not close the assist activity, and reports results
		// through getDefaultListener.
		return getQQListener(false, true, getDefaultListener());
	}

}
