package com.evrovan.passportsdk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.LoginManagerFactory.ProviderType;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.PassportInternalConstant;
import com.evrovan.passportsdk.PassportLoginManager;
import com.evrovan.passportsdk.SogouLoginManager;
import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.http.ImageDownloadTask;
import com.evrovan.passportsdk.http.ImageDownloaderListener;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.ViewUtil;

/**
 * 搜狗帐号登录界面：帐号密码登录、QQ/微博/微信登录、注册、找回密码
 */
public class LoginActivity extends Activity {

	private static LoginActivity instance;

	private EditText accountEdit;
	private EditText passwordEdit;
	private TextView errorView;
	private ProgressBar loading;

	public static void start(Activity activity) {
		Logger.i("LoginActivity", "[start] [call] activity=" + activity.getLocalClassName());
		activity.startActivity(new Intent(activity, LoginActivity.class));
	}

	public static LoginActivity getInstance() {
		return instance;
	}

	/**
	 * 登录成功后关闭登录界面
	 */
	public static void finishLogin() {
		if (instance != null) {
			instance.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		root.setPadding(pad, pad, pad, pad);

		accountEdit = new EditText(this);
		accountEdit.setHint("手机号/邮箱/用户名");
		accountEdit.setSingleLine();
		passwordEdit = new EditText(this);
		passwordEdit.setHint("密码");
		passwordEdit.setSingleLine();
		passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		errorView = new TextView(this);
		errorView.setTextColor(Color.RED);
		errorView.setVisibility(View.GONE);
		loading = new ProgressBar(this);
		loading.setVisibility(View.GONE);

		Button loginBtn = button("登录", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errorView.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);
				manager().loginWithAccount(accountEdit.getText().toString(), passwordEdit.getText().toString());
			}
		});
		loginBtn.setEnabled(false);
		// 帐号和密码都填写后登录按钮才可用
		accountEdit.addTextChangedListener(ViewUtil.getNewEditTextListener(accountEdit,
				new EditText[] { passwordEdit }, new TextView[] { loginBtn }, 100));
		passwordEdit.addTextChangedListener(ViewUtil.getNewEditTextListener(passwordEdit,
				new EditText[] { accountEdit }, new TextView[] { loginBtn }, 16));

		root.addView(accountEdit);
		root.addView(passwordEdit);
		root.addView(errorView);
		root.addView(loading);
		root.addView(loginBtn);
		root.addView(thirdPartyButton("QQ登录", ProviderType.QQ));
		root.addView(thirdPartyButton("微博登录", ProviderType.WEIBO));
		root.addView(thirdPartyButton("微信登录", ProviderType.WECHAT));
		root.addView(button("注册", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manager().regist();
			}
		}));
		root.addView(button("找回密码", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manager().findPassword(LoginActivity.this);
			}
		}));
		setContentView(root);
	}

	private Button button(String text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		return button;
	}

	private Button thirdPartyButton(String text, final ProviderType type) {
		return button(text, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manager().loginWithThirdParty(type);
			}
		});
	}

	private static String clientId() {
		UserEntity entity = LoginManagerFactory.userEntity;
		return entity == null ? null : entity.getClientId();
	}

	private static String clientSecret() {
		UserEntity entity = LoginManagerFactory.userEntity;
		return entity == null ? null : entity.getClientSecret();
	}

	private SogouLoginManager manager() {
		return SogouLoginManager.getInstance(this, clientId(), clientSecret());
	}

	public void hideLoading() {
		loading.setVisibility(View.GONE);
	}

	public void showError(String msg) {
		Logger.i("LoginActivity", "[showError] msg=" + msg);
		hideLoading();
		errorView.setText(msg);
		errorView.setVisibility(View.VISIBLE);
	}

	/**
	 * 需要验证码时弹出：显示以mid取得的验证码图片，确定后带输入的验证码重新登录
	 */
	public void showVerifyDialog(final String mid, final IResponseUIListener listener) {
		Logger.i("LoginActivity", "[showVerifyDialog] mid=" + mid);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final ImageView captchaView = new ImageView(this);
		final EditText codeEdit = new EditText(this);
		codeEdit.setHint("验证码");
		codeEdit.setSingleLine();
		layout.addView(captchaView);
		layout.addView(codeEdit);

		new ImageDownloadTask(PassportInternalConstant.PASSPORT_URL_CAPTCHA + "?token=" + mid,
				new ImageDownloaderListener() {
					@Override
					public void onSucc(Object object) {
						captchaView.setImageBitmap((Bitmap) object);
					}

					@Override
					public void onFail(int errorCode, String errorMessage) {
						showError(errorMessage);
					}
				}, "验证码获取失败").execute();

		new AlertDialog.Builder(this).setTitle("请输入验证码").setView(layout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loading.setVisibility(View.VISIBLE);
						PassportLoginManager.getInstance(LoginActivity.this, clientId(), clientSecret()).login(
								accountEdit.getText().toString(), passwordEdit.getText().toString(),
								codeEdit.getText().toString(), mid, listener);
					}
				}).setNegativeButton("取消", null).show();
	}

	@Override
	public void onBackPressed() {
		manager().notifyFail(PassportConstant.ERR_CODE_LOGIN_CANCEL, "user cancel");
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}
}
