/*
 * Builds a phone sign-up form in code and runs it through RegistManager. The "get code" button
 * checks the phone format and asks RegistManager to send an SMS code. The sign-up button, enabled
 * through ViewUtil text watchers, checks phone, password and code and then calls regist. Every
 * error appears in one red message line. The RegistManager instance is fetched again on each use
 * with the client id and secret taken from the launching intent.
 */
package com.evrovan.passportsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.RegistManager;
import com.evrovan.passportsdk.RegistManager.AccountType;
import com.evrovan.passportsdk.RegistManager.FormatCheckType;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.ViewUtil;

import org.json.JSONObject;

/**
 * 手机号注册界面：手机号、短信验证码、密码。结果在RegistManager设置了监听时交给dealRegisterResult，
 * 否则以RESULT_OK和extra "result"返回给启动页面
 */
public class RegistActivity extends Activity {

	private EditText phoneEdit;
	private EditText codeEdit;
	private EditText passwordEdit;
	private TextView messageView;
	/**
	 * Read from the extras set by start and passed to every RegistManager.getInstance call made by
	 * manager().
	 */
	private String clientId;
	private String clientSecret;

	public static void start(Activity activity, String clientId, String clientSecret, int requestCode) {
		Logger.i("RegistActivity", "[start] [call] activity=" + activity.getLocalClassName());
		Intent intent = new Intent(activity, RegistActivity.class);
		intent.putExtra("clientId", clientId);
		intent.putExtra("clientSecret", clientSecret);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		clientId = getIntent().getStringExtra("clientId");
		clientSecret = getIntent().getStringExtra("clientSecret");

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// Converts 16 dp to pixels: at density 2.0 this gives 32 px of padding on each side.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		root.setPadding(pad, pad, pad, pad);

		phoneEdit = edit("手机号", InputType.TYPE_CLASS_PHONE);
		codeEdit = edit("短信验证码", InputType.TYPE_CLASS_NUMBER);
		passwordEdit = edit("密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		messageView = new TextView(this);
		messageView.setTextColor(Color.RED);

		Button smsBtn = new Button(this);
		smsBtn.setText("获取验证码");
		smsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendSmsCode();
			}
		});
		Button registBtn = new Button(this);
		registBtn.setText("注册");
		// Starts disabled; the text watchers below are what enable it.
		registBtn.setEnabled(false);
		registBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				regist();
			}
		});
		// 三项都填写后注册按钮才可用
		TextView[] buttons = new TextView[] { registBtn };
		phoneEdit.addTextChangedListener(ViewUtil.getNewEditTextListener(phoneEdit,
				new EditText[] { codeEdit, passwordEdit }, buttons, 11));
		codeEdit.addTextChangedListener(ViewUtil.getNewEditTextListener(codeEdit,
				new EditText[] { phoneEdit, passwordEdit }, buttons, 6));
		passwordEdit.addTextChangedListener(ViewUtil.getNewEditTextListener(passwordEdit,
				new EditText[] { phoneEdit, codeEdit }, buttons, 16));

		root.addView(phoneEdit);
		root.addView(codeEdit);
		root.addView(smsBtn);
		root.addView(passwordEdit);
		root.addView(messageView);
		root.addView(registBtn);
		setContentView(root);
	}

	private EditText edit(String hint, int inputType) {
		EditText edit = new EditText(this);
		edit.setHint(hint);
		edit.setSingleLine();
		edit.setInputType(inputType);
		return edit;
	}

	/**
	 * Calls getInstance each time instead of keeping a field, always with this screen's client id
	 * and secret.
	 */
	private RegistManager manager() {
		return RegistManager.getInstance(this, clientId, clientSecret);
	}

	/**
	 * 检查不通过时显示getErrorMsg的提示
	 */
	private boolean check(FormatCheckType type, String value) {
		// formatCheck returns -1 when the value passes. Any other value is an error code, which
		// getErrorMsg turns into the text shown.
		int err = manager().formatCheck(type, value);
		if (err != -1) {
			showMessage(manager().getErrorMsg(err));
			return false;
		}
		return true;
	}

	private void showMessage(String msg) {
		// A null or empty message falls back to ERROR_MSG_DEFAULT, so the line is never left blank
		// after a failure.
		messageView.setText(TextUtils.isEmpty(msg) ? PassportConstant.ERROR_MSG_DEFAULT : msg);
	}

	private void sendSmsCode() {
		String phone = phoneEdit.getText().toString();
		if (!check(FormatCheckType.PHONE, phone)) {
			return;
		}
		// The two null arguments are passed as they stand. On success only a confirmation text is
		// shown; nothing is stored and the screen stays open.
		manager().sendSmsCode(AccountType.PHONE, phone, null, null, new IResponseUIListener() {
			@Override
			public void onSuccess(JSONObject result) {
				messageView.setText("验证码已发送");
			}

			@Override
			public void onFail(int errCode, String errMsg) {
				showMessage(errMsg);
			}
		});
	}

	private void regist() {
		String phone = phoneEdit.getText().toString();
		String password = passwordEdit.getText().toString();
		String code = codeEdit.getText().toString();
		// The || chain stops at the first failing check, so only one message appears, in the order
		// phone, password, code. For example, a bad phone with an empty code shows only the phone
		// message.
		if (!check(FormatCheckType.PHONE, phone) || !check(FormatCheckType.PASSWORD, password)
				|| !check(FormatCheckType.VERIFYCODE, code)) {
			return;
		}
		manager().regist(AccountType.PHONE, phone, password, code, new IResponseUIListener() {
			@Override
			public void onSuccess(JSONObject result) {
				Logger.i("RegistActivity", "[regist.onSuccess] result=" + result);
				// When the manager has a UI listener, the result goes to dealRegisterResult and
				// the launching screen receives no result data. Otherwise the JSON text is
				// returned as the "result" extra with RESULT_OK. The screen closes in both cases.
				if (manager().isSetUiListener()) {
					manager().dealRegisterResult(result);
				} else {
					setResult(RESULT_OK, new Intent().putExtra("result", result.toString()));
				}
				finish();
			}

			@Override
			public void onFail(int errCode, String errMsg) {
				// A failure keeps the screen open so the user can correct the input and try again.
				showMessage(errMsg);
			}
		});
	}
}
