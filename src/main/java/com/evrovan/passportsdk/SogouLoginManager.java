/*
 * Drives the SDK's native login screen and routes its outcomes back to the caller. login stores
 * the caller's listener and opens LoginActivity, or an activity class named in extra.
 * loginWithAccount, loginWithThirdParty and regist each pass a private listener built in
 * initListeners to the matching manager. On success those listeners call notifySuccess, which
 * records the provider type and forwards the result to the caller's listener, and then close the
 * screen with LoginActivity.finishLogin. The recorded providerType later decides which provider's
 * manager logout delegates to.
 */
package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evrovan.passportsdk.LoginManagerFactory.ProviderType;
import com.evrovan.passportsdk.RegistManager.AccountType;
import com.evrovan.passportsdk.activity.LoginActivity;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.plus.SogouPlus;

import org.json.JSONException;
import org.json.JSONObject;

public class SogouLoginManager extends AbstractLoginManager {
	private static SogouLoginManager instance = null; // 单例

	private Context context;
	private String clientId;
	private String clientSecret;
	/**
	 * The caller's listener from login. It is the only listener that notifySuccess and notifyFail
	 * report to.
	 */
	private IResponseUIListener listener;
	/**
	 * Internal listeners are created once in the constructor and passed to the provider managers.
	 * They never reach the caller directly, only through notifySuccess.
	 */
	private IResponseUIListener loginListener;
	private IResponseUIListener qqListener;
	private IResponseUIListener weiboListener;
	private IResponseUIListener wechatListener;
	private IResponseUIListener registListener;

	/**
	 * Starts as SOGOU and is overwritten by every notifySuccess call, so logout follows the
	 * provider of the last successful login.
	 */
	private ProviderType providerType;

	public static synchronized SogouLoginManager getInstance(Context context, String clientId, String clientSecret) {
		// Only the first call's arguments are used. Later calls return the existing instance
		// unchanged.
		if (instance == null)
			instance = new SogouLoginManager(context, clientId, clientSecret);
		return instance;
	}

	private SogouLoginManager(Context context, String clientId, String clientSecret) {
		super(clientId, clientSecret, context);
		this.providerType = ProviderType.SOGOU;
		this.context = context.getApplicationContext();
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		Logger.i("SogouLoginManager",
				String.format("[SogouLoginManager] mContext=%s, mClientId=%s", this.context, this.clientId));
		// Must run in the constructor, because the loginWith*, regist and findPassword paths pass
		// these fields and would otherwise pass null.
		initListeners();
	}

	@Override
	public void destroy() {
		Logger.i("SogouLoginManager",
				"[destroy] [call] " + "mContext=" + context + ", " + "mInstance=" + instance + ", " + "mListener="
						+ listener);
		context = null;
		listener = null;
		instance = null;
	}

	@Override
	public void login(Activity activity, String extra, IResponseUIListener listener, boolean hasWx) {
		Logger.i("SogouLoginManager", "[login] [call]" + " activity=" + activity.getLocalClassName());
		// A null listener returns without opening any screen.
		if (listener == null) {
			return;
		}
		this.listener = listener;
		if (TextUtils.isEmpty(extra)) {
			LoginActivity.start(activity);
		} else {
			// A non-empty extra is treated as a fully qualified Activity class name. If no such
			// class exists, the default LoginActivity opens instead.
			try {
				Class<?> forName = Class.forName(extra);
				activity.startActivity(new Intent(activity, forName));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				LoginActivity.start(activity);
			}
		}

	}

	@Override
	public void logout() {
		Logger.i("SogouLoginManager", "[logout] [call]" + " type=" + providerType);
		// Before any successful login the type is SOGOU, so PassportLoginManager handles logout.
		// Other provider types do nothing.
		switch (providerType) {
		case QQ:
			QQLoginManager.getInstance(context, null, clientId, clientSecret).logout();
			break;
		case WEIBO:
			WeiboLoginManager.getInstance(context, null, null, clientId, clientSecret).logout();
			break;
		case WECHAT:
			WeChatLoginManager.getInstance(context, null, null, clientId, clientSecret).logout();
			break;
		case SOGOU:
			PassportLoginManager.getInstance(context, clientId, clientSecret).logout();
			break;
		default:
			break;
		}
	}

	@Override
	public void getUserInfo(IResponseUIListener listener) {
		String userinfo = PreferenceUtil.getUserinfo(context);
		Logger.i("SogouLoginManager", "[getUserInfo] [call]" + " userInfo=" + userinfo);
		if (TextUtils.isEmpty(userinfo)) {
			listener.onFail(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT, "没有用户信息");
			return;
		}
		try {
			listener.onSuccess(new JSONObject(userinfo));
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "用户信息格式不正确");
		}
	}


	@Override
	public String getThirdPartOpenId() {
		String openId = PreferenceUtil.getThirdPartOpenId(context);
		Logger.i("SogouLoginManager", "[getThirdPartOpenId] [call]" + " openId=" + openId);
		return openId;
	}

	public void notifySuccess(ProviderType providerType, JSONObject result) {
        Logger.i("SogouLoginManager", "[doListenerOnSucc] result=" + result.toString()+",type="+providerType.toString());
        // The provider is recorded even when no caller listener is set, so logout still routes
        // correctly.
        SogouLoginManager.this.providerType = providerType;
        if (null != listener)
            listener.onSuccess(result);
    }

	public void notifyFail(int errCode, String errMsg) {
		Logger.i("SogouLoginManager", "[doListenerOnFail] errCode=" + errCode + ", errMsg=" + errMsg);
		if (listener != null) {
			listener.onFail(errCode, errMsg);
		}
	}

	public void findPassword(final Activity activity) {

		Logger.d("SogouLoginManager", "[toFindPassword]");

		FindPasswordManager.getInstance(clientId, clientSecret).findPswOnUI(activity, null);

	}

	public void loginWithAccount(String account, String password) {

		Logger.d("SogouLoginManager", "[toLogin]");

		// Account login reports through loginListener, which adds loading handling and the
		// verification step.
		PassportLoginManager.getInstance(context, clientId, clientSecret).login(account, password, null, null,
				loginListener);

	}

	public void loginWithThirdParty(ProviderType type) {

		Logger.d("SogouLoginManager", "[toThirdLogin]");

		// Only QQ, WEIBO and WECHAT are handled. Any other type returns without starting a login.
		IResponseUIListener listener = null;

		if (type == ProviderType.QQ) {

			listener = qqListener;

		} else if (type == ProviderType.WEIBO) {

			listener = weiboListener;

		} else if (type == ProviderType.WECHAT) {

			listener = wechatListener;

		} else {

			return;

		}

		// The provider manager comes from LoginManagerFactory using its shared userEntity. Its
		// login starts from the current LoginActivity instance, with hasWx set to true.
		LoginManagerFactory.getInstance(context)
				.createLoginManager(context, LoginManagerFactory.userEntity, type)
				.login(LoginActivity.getInstance(), null, listener, true);

	}

	public void regist() {

		Logger.d("SogouLoginManager", "[toRegist]");

		// Registration always uses the PHONE account type and reports through registListener.
		RegistManager.getInstance(context, clientId, clientSecret).registOnUI(AccountType.PHONE, LoginActivity.getInstance(), registListener);

	}


	private void initListeners() {

		qqListener = new IResponseUIListener() {
			@Override
			public void onSuccess(JSONObject json) {
                SogouLoginManager.this.notifySuccess(ProviderType.QQ, json);
				LoginActivity.finishLogin();
            }
			
			// The failure callbacks are empty, so a failed third-party login does not notify the
			// caller and leaves the screen open.
			@Override
			public void onFail(int errcode, String errmsg) {
			}
		};

		weiboListener = new IResponseUIListener() {
			@Override
			public void onSuccess(JSONObject json) {
                SogouLoginManager.this.notifySuccess(ProviderType.WEIBO, json);
				LoginActivity.finishLogin();
            }
			
			@Override
			public void onFail(int errcode, String errmsg) {
			}
		};

		wechatListener = new IResponseUIListener() {
			@Override
			public void onSuccess(JSONObject json) {
                SogouLoginManager.this.notifySuccess(ProviderType.WECHAT, json);
				LoginActivity.finishLogin();
            }
			
			@Override
			public void onFail(int errcode, String errmsg) {
			}
		};

		registListener = new IResponseUIListener() {

			@Override
			public void onSuccess(JSONObject json) {
                SogouLoginManager.this.notifySuccess(ProviderType.SOGOU, json);
				LoginActivity.finishLogin();
            }

			@Override
			public void onFail(int errcode, String errmsg) {

			}

		};

		loginListener = new IResponseUIListener() {
			
			@Override
			public void onSuccess(JSONObject result) {

				// The loading indicator is hidden before anything else, on both success and
				// failure.
				if (LoginActivity.getInstance() != null) {

					LoginActivity.getInstance().hideLoading();

				}

				// A null result leaves the screen open and notifies no one.
				if (null == result) {
					return;
				}

				try {
					// "avatarurl" is removed before the result reaches the caller. Any exception
					// on this path is sent to SogouPlus.onException, and the screen is not closed.
					result.remove("avatarurl");
                    SogouLoginManager.this.notifySuccess(ProviderType.SOGOU,result);
                    LoginActivity.finishLogin();
                } catch (Exception e) {
                    e.printStackTrace();
                    SogouPlus.onException(e);
                }

			}

			@Override
			public void onFail(int errcode, String errmsg) {
				if (LoginActivity.getInstance() != null) {

					LoginActivity.getInstance().hideLoading();

				}
				// 需要进一步验证时弹出验证界面
				if (errcode == 20257) {
					// The MD5 of the current time in milliseconds serves as a per-attempt id for
					// the verify dialog.
					String mid = CommonUtil.String2MD5("" + System.currentTimeMillis());
					if (LoginActivity.getInstance() != null) {
						LoginActivity.getInstance().showVerifyDialog(mid, new IResponseUIListener() {

							@Override
							public void onSuccess(JSONObject result) {

								if (null == result) {
									return;
								}

                                SogouLoginManager.this.notifySuccess(ProviderType.SOGOU,result);
								LoginActivity.finishLogin();
							}

							@Override
							public void onFail(int errcode, String errmsg) {

								// An empty message is replaced by ERROR_MSG_DEFAULT and shown on
								// the screen. The caller's listener is not told of the failure.
								if (TextUtils.isEmpty(errmsg)) {

									errmsg = PassportConstant.ERROR_MSG_DEFAULT;

								}

								if (LoginActivity.getInstance() != null) {

									LoginActivity.getInstance().showError("" + errmsg);

								}

							}

						});
					}
				} else {
					// Other failures are only shown on the screen, with the default message when
					// empty. notifyFail is not called here.
					if (TextUtils.isEmpty(errmsg)) {

						errmsg = PassportConstant.ERROR_MSG_DEFAULT;

					}

					if (LoginActivity.getInstance() != null) {

						LoginActivity.getInstance().showError("" + errmsg);

					}
				}
			}

		};

	}

}
