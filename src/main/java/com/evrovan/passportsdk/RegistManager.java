/*
 * Registers passport accounts and checks registration input. registOnUI stores a listener and
 * opens RegistActivity. The result comes back either through dealRegisterResult, using that stored
 * listener, or through onActivityResultData with a listener the caller passes. regist and
 * sendSmsCode pick the phone or email request by AccountType. On successful registration the user
 * info and sgid are stored. formatCheck returns one of the ERROR_ codes, or -1 when the input
 * passes, and getErrorMsg turns a code into text.
 */
package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evrovan.passportsdk.activity.RegistActivity;
import com.evrovan.passportsdk.http.ApiRequest;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistManager {
	/**
	 * Singleton; the client id and secret from the first getInstance call are used for every later
	 * request.
	 */
	private static RegistManager mInstance = null;

	private String mClientId;
	
	private String mClientSecret;

	private Context mContext;
	
	/**
	 * Set only by registOnUI; isSetUiListener and dealRegisterResult read it.
	 */
	private IResponseUIListener mListener;
	
	/**
	 * 启动注册界面时传递的requestCode
	 */
	public static final int REQUEST_CODE = 5000;

	/**
	 * 账号为空
	 */
	public static final int ERROR_ACC_NULL = 20;
	public static final int ERROR_ACC_LENGTH = 21;
	public static final int ERROR_ACC_START = 22;
	public static final int ERROR_ACC_CONTENT = 23;

	/**
	 * 密码为空
	 */
	public static final int ERROR_PSW_NULL = 30;
	/**
	 * 密码不满足6--16个字符
	 */
	public static final int ERROR_PSW_LENGTH = 31;

	/**
	 * 手机验证码为空
	 */
	public static final int ERROR_VERIFYCODE_NULL = 40;
	
	/**
	 * 注册类型
	 *
	 */
	public enum AccountType {
		PHONE,
		EMAIL,
	}

	public enum FormatCheckType {
		EMAIL,
		PHONE,
		VERIFYCODE,
		PASSWORD,
	}
	
	private RegistManager(Context context, String clientId, String clientSecret) {
		this.mContext = context.getApplicationContext();
		this.mClientId = clientId;
		this.mClientSecret = clientSecret;
		Logger.i("RegistManager", String.format("[RegistManager] mContext=%s, "
				+ "mClientId=%s,", mContext,
				mClientId));
	}
	
	/**
	 * Lazy and synchronized; once the instance exists, later arguments are ignored.
	 */
	public static synchronized RegistManager getInstance(Context context,
			String clientId, String clientSecret) {
		if (mInstance == null) {
			mInstance = new RegistManager(context, clientId, clientSecret);
		}
		return mInstance;
	}
	
	public void registOnUI(AccountType type, Activity activity,
			IResponseUIListener listener) {
		// A null activity returns before the listener is stored, so isSetUiListener stays false.
		if (activity == null) {
			return;
		}
		
		Logger.i("RegistManager", "##regist## [registOnUI] [call] activity="
				+ activity.getLocalClassName());
		
		this.mListener = listener;
		RegistActivity.start(activity, mClientId, mClientSecret, REQUEST_CODE);
	}
	
	public boolean isSetUiListener() {
		return mListener != null;
	}
	
	/**
	 * A null result is reported as -8, and with no stored listener the result is only logged.
	 */
	public void dealRegisterResult(JSONObject result) {
		if (mListener != null) {
			Logger.d("RegistManager", "[dealRegisterResult] [return register result by dealRegisterResult listener]");
			if (result != null) {
				this.mListener.onSuccess(result);
			} else {
				this.mListener.onFail(-8, "json data error");
			}
		} else {
			Logger.e("RegistManager", "[dealRegisterResult] [fail, listener is null]");
		}
	}
	
	/**
	 * requestCode is not checked. RESULT_OK must come with a non-empty "result" extra holding
	 * JSON, and any other resultCode is reported as a user cancel.
	 */
	public static void onActivityResultData(int requestCode, int resultCode,
			Intent intent, IResponseUIListener listener) {
		Logger.d("RegistManager", "[onActivityResultData] [return register result by onActivityResultData listener]");
		if (listener == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			if (intent == null) {
				listener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "result is null");
				return;
			}
			String response = intent.getStringExtra("result");
			if (TextUtils.isEmpty(response)) {
				listener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "result is null");
				return;
			}
			try {
				Logger.i("RegistManager",
						"[onActivityResultData] [register sg passport] result="
								+ response);
				JSONObject result = new JSONObject(response);
				listener.onSuccess(result);
			} catch (JSONException e) {
				e.printStackTrace();
				listener.onFail(-8, "json data error");
				return;
			}
		} else {
			listener.onFail(PassportConstant.ERR_CODE_LOGIN_CANCEL, "user cancel");
		}
	}
	
	public void regist(AccountType type, String account,
			String password, String smsCode, IResponseUIListener listener) {
		Logger.i("RegistManager", "##regist## [regist] [call] account=" + account
				+ ", smsCode=" + smsCode);
		// A null type makes the enum switch throw NullPointerException.
		switch (type) {
		case PHONE:
			registFromPhone(account, password, smsCode, listener);
			break;
		case EMAIL:
			registFromEmail(account, password, smsCode, listener);
			break;
		}
	}
	
	public void sendSmsCode(AccountType type, String account,
			String checkCode, String token, IResponseUIListener listener) {
		Logger.i("RegistManager", "[sendSmsCode] [call] account=" + account
				+ ",checkCode=" + checkCode + ",token=" + token);
		switch (type) {
		case PHONE:
			sendPhoneSmsCode(account, checkCode, token, listener);
			break;
		case EMAIL:
			sendEmailSmsCode(account, checkCode, token, listener);
			break;
		}
	}
	
	/**
	 * -1 means the input passed. For example, formatCheck(PHONE, "1380000000") has 10 characters
	 * and returns ERROR_ACC_LENGTH (21).
	 */
	public int formatCheck(FormatCheckType type, String account) {
		int errCode = -1;
		
		switch (type) {
		case EMAIL:
			errCode = checkEmailFormat(account);
			break;
		case PHONE:
			errCode = checkPhoneFormat(account);
			break;
		case PASSWORD:
			errCode = checkPasswordFormat(account);
			break;
		case VERIFYCODE:
			errCode = checkVerifyCodeFormat(account);
			break;
		}
		
		return errCode;
	}
	
	/**
	 * A code that is not listed, including -1, gives an empty string.
	 */
	public String getErrorMsg(int errCode) {
		String msg = "";
		switch (errCode) {
		case ERROR_ACC_NULL:
			msg = "帐号为空";
			break;
		case ERROR_ACC_LENGTH:
			msg = "帐号不满足11位手机号码";
			break;
		case ERROR_ACC_START:
			msg = "个性帐号首字符不为小写字母";
			break;
		case ERROR_ACC_CONTENT:
			msg = "帐号不满足11位手机号码";
			break;
		case ERROR_PSW_NULL:
			msg = "密码为空";
			break;
		case ERROR_PSW_LENGTH:
			msg = "密码位数不满足6--16";
			break;
		case ERROR_VERIFYCODE_NULL:
			msg = "验证码为空";
			break;
		}
		
		return msg;
	}
	
	private void registFromPhone(String phone, String userPassword, String smsCode,
			IResponseUIListener listener) {
		// The listener given here stores the server result before passing it on. A null caller
		// listener is allowed: the result is still stored.
		ApiRequest api = new ApiRequest(mContext,
				PassportInternalConstant.PASSPORT_URL_WAP_REGIST, 11, 0, new IResponseUIListener() {

					@Override
					public void onSuccess(JSONObject result) {
						try {
							Logger.i("RegistManager",
									"[registFromPhone.onSuccess] [register sg passport] result="
											+ result.toString());
							// 存储用户注册信息
							UserInfoManager.getInstance(mContext).saveUserInfo(result, true);
							
							// 存储sogou id
							if (result.has("sgid")) {
								PreferenceUtil.setSgid(mContext, result.getString("sgid"));
							}
							
							// 存储用户注册信息
							PreferenceUtil.setUserinfo(mContext, result.toString());
							
							if (listener != null) {
								listener.onSuccess(result);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							if (listener != null) {
								Logger.i("RegistManager",
										"[registFromPhone.onFail] [register sg passport] exception="
												+ e.getMessage());
								listener.onFail(-8, "json data error");
							}
						}
					}

					@Override
					public void onFail(int errCode, String errMsg) {
						Logger.i("RegistManager",
								"[registFromPhone.onFail] [register sg passport] errCode="
										+ errCode + ",errMsg=" + errMsg);
						if (listener != null) {
							listener.onFail(errCode, errMsg);
						}
					}
				});
		
		api.addParam("client_id", mClientId);
		api.addParam("username", phone);
		api.addParam("password", userPassword);
		api.addParam("captcha", smsCode);
		api.addParam("v", "0");
		
		api.execute();
	}
	
	private void registFromEmail(String email, String userPassword, String smsCode,
			IResponseUIListener listener) {
		// The server registers an address as it does a mobile: the account and the code sent to it.
		registFromPhone(email, userPassword, smsCode, listener);
	}
	
	/**
	 * captcha and token are sent only when they are non-empty. The caller's listener goes straight
	 * to the request, so it gets the server's reply as is.
	 */
	private void sendPhoneSmsCode(String phone, String checkCode, String token,
			IResponseUIListener listener) {
		ApiRequest api = new ApiRequest(mContext,
				PassportInternalConstant.PASSPORT_URL_GETVERIFYCODE, 11, 0, listener);

		api
				.addParam("client_id", mClientId);
		api.addParam("mobile", phone);
		if (!TextUtils.isEmpty(checkCode)) {
			api.addParam("captcha", checkCode);
		}
		if (!TextUtils.isEmpty(token)) {
			api.addParam("token", token);
		}
		
		api.execute();
	}
	
	private void sendEmailSmsCode(String email, String checkCode, String token,
			IResponseUIListener listener) {
		ApiRequest api = new ApiRequest(mContext,
				PassportInternalConstant.PASSPORT_URL_SENDEMAIL, 11, 0, listener);

		api.addParam("client_id", mClientId);
		api.addParam("email", email);
		if (!TextUtils.isEmpty(checkCode)) {
			api.addParam("captcha", checkCode);
		}
		if (!TextUtils.isEmpty(token)) {
			api.addParam("token", token);
		}
		
		api.execute();
	}
	
	private int checkEmailFormat(String email) {
		if (email == null) {
			return ERROR_ACC_NULL;
		}
		
		// One "@" with a name before it and a domain holding a dot after it, e.g. "a@b.cn".
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return ERROR_ACC_CONTENT;
		}
		
		return -1;
	}
	
	private int checkPhoneFormat(String phone) {
		if (phone == null) {
			return ERROR_ACC_NULL;
		}
		
		// "13800000000" is 11 digits and returns -1; "1380000000a" passes the length check but
		// returns ERROR_ACC_CONTENT at the letter.
		if (phone.length() != 11) {
			return ERROR_ACC_LENGTH;
		}
		
		for (int i = 0; i < phone.length(); i++) {
			char chr = phone.charAt(i);
			if (chr < '0' || chr > '9') {
				return ERROR_ACC_CONTENT;
			}
		}
		
		return -1;
	}
	
	private int checkPasswordFormat(String password) {
		if (password == null) {
			return ERROR_PSW_NULL;
		}
		
		// The range is inclusive: 6 and 16 characters pass, while "abc12" (5 characters) returns
		// ERROR_PSW_LENGTH.
		if (password.length() < 6 || password.length() > 16) {
			return ERROR_PSW_LENGTH;
		}
		
		return -1;
	}
	
	/**
	 * Only null is rejected; an empty string returns -1.
	 */
	private int checkVerifyCodeFormat(String verifyCode) {
		if (verifyCode == null) {
			return ERROR_VERIFYCODE_NULL;
		}
		
		return -1;
	}
	
	/**
	 * After this the next getInstance call builds a new manager with new credentials.
	 */
	public void destroy() {
		Logger.i("RegistManager", "[destroy] [call] mContext=" + mContext + ", mListener=" + mListener);
		mContext = null;
		mInstance = null;
	}
}
