/*
 * Lets the user sign in with an account already signed in through another app. start launches this
 * screen as a new task, carrying that account as a JSON string. onCreate shows the account's
 * uniqname and userid with a confirm button. Confirming runs two SSOManager requests in sequence:
 * obtainToken, then obtainNewSgid with the other app's sgid and the returned public key and token.
 * Success and every failure end in report, which notifies SSOManager's listener at most once and
 * closes the screen.
 */
package com.evrovan.passportsdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.SSOManager;
import com.evrovan.passportsdk.UserInfoManager;
import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 互联互通登录页面：显示其他应用中已登录的帐号，确认后换取本应用的sgid
 */
public class SSOActivity extends Activity {

	private static final String EXTRA_USER_JSON = "userJson";

	private JSONObject otherUser;
	private Button confirmButton;
	/**
	 * Set by the first report call, so a later call, such as a back press while a request is still
	 * running, sends no second callback.
	 */
	private boolean reported = false;

	public static void start(Context context, String userJson) {
		Logger.i("SSOActivity", "[start] [call] userJson=" + userJson);
		Intent intent = new Intent(context, SSOActivity.class);
		intent.putExtra(EXTRA_USER_JSON, userJson);
		// Needed because start accepts any Context, and starting an activity from a non-Activity
		// context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception is caught, including one from a missing extra. A format error is then
		// reported and onCreate returns before any layout is set.
		try {
			otherUser = new JSONObject(getIntent().getStringExtra(EXTRA_USER_JSON));
		} catch (Exception e) {
			e.printStackTrace();
			report(false, null, PassportConstant.ERR_CODE_RESULT_FORMAT, "用户信息格式不正确");
			return;
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView nameView = new TextView(this);
		nameView.setText(otherUser.optString("uniqname"));
		layout.addView(nameView);

		TextView accountView = new TextView(this);
		accountView.setText(otherUser.optString("userid"));
		layout.addView(accountView);

		confirmButton = new Button(this);
		confirmButton.setText("使用此帐号登录");
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
		layout.addView(confirmButton);

		setContentView(layout);
	}

	/**
	 * 先获取互联互通的token，再用其他应用的sgid换取本应用的sgid
	 */
	private void confirm() {
		// Disabled so a second tap cannot start another request pair. It is never re-enabled
		// because every outcome ends in report, which closes the screen.
		confirmButton.setEnabled(false);
		// The client id and secret come from the static LoginManagerFactory.userEntity, which must
		// already be set when confirm runs.
		UserEntity entity = LoginManagerFactory.userEntity;
		final SSOManager ssoManager = SSOManager.getInstance(this, entity.getClientId(), entity.getClientSecret());
		ssoManager.obtainToken(new IResponseUIListener() {
			@Override
			public void onSuccess(JSONObject result) {
				Logger.i("SSOActivity", "[obtainToken.onSuccess] result=" + result);
				String token = result.optString("token");
				String publicKey = result.optString("publickey");
				// Runs only after a token has arrived. optString yields empty strings when
				// "publickey" or "token" is missing, and those empty values are still sent.
				ssoManager.obtainNewSgid(otherUser.optString("sgid"), publicKey, token, new IResponseUIListener() {
					@Override
					public void onSuccess(JSONObject user) {
						Logger.i("SSOActivity", "[obtainNewSgid.onSuccess] result=" + user);
						try {
							UserInfoManager.getInstance(SSOActivity.this).saveUserInfo(user, false);
							// getString throws when "sgid" is absent, which reports a format error
							// even though saveUserInfo has already run on the line above.
							PreferenceUtil.setSgid(SSOActivity.this, user.getString("sgid"));
							PreferenceUtil.setUserinfo(SSOActivity.this, user.toString());
						} catch (JSONException e) {
							e.printStackTrace();
							report(false, null, PassportConstant.ERR_CODE_RESULT_FORMAT, "返回结果格式错误");
							return;
						}
						report(true, user, 0, null);
					}

					@Override
					public void onFail(int errCode, String errMsg) {
						Logger.i("SSOActivity", "[obtainNewSgid.onFail] errCode=" + errCode + ",errMsg=" + errMsg);
						report(false, null, errCode, errMsg);
					}
				});
			}

			@Override
			public void onFail(int errCode, String errMsg) {
				Logger.i("SSOActivity", "[obtainToken.onFail] errCode=" + errCode + ",errMsg=" + errMsg);
				report(false, null, errCode, errMsg);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// super is not called; report's finish closes the screen, and cancel is reported only if
		// nothing was reported before.
		report(false, null, PassportConstant.ERR_CODE_LOGIN_CANCEL, "用户取消");
	}

	/**
	 * 只回调一次，然后关闭页面
	 */
	private void report(boolean success, JSONObject user, int errCode, String errMsg) {
		if (!reported) {
			reported = true;
			SSOManager ssoManager = SSOManager.getInstance(this, null, null);
			if (success) {
				ssoManager.doListenerOnSucc(user);
			} else {
				ssoManager.doListenerOnFail(errCode, errMsg);
			}
		}
		// finish runs even when reported is already set, so every call still closes the screen.
		finish();
	}
}
