/*
 * Runs QQ authorization from a helper screen. start launches it for result with
 * QQLoginManager.REQUEST_CODE, onCreate starts login at once on the shared
 * QQLoginManager.mTencent, and QQ's reply, which arrives in onActivityResult, is forwarded through
 * Tencent.onActivityResultData to the same listener. The running screen is kept in the static
 * mInstance so the static finishAssist and sendResult can close it from code that holds no
 * reference to it. The launching screen then reads the returned text with getResultString.
 */
package com.evrovan.passportsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evrovan.passportsdk.QQLoginManager;
import com.evrovan.passportsdk.util.Logger;
import com.tencent.tauth.Tencent;

/**
 * QQ登录中转页面：用QQLoginManager.mTencent发起QQ授权，并把QQ的返回交给当前QQ监听
 */
public class QQAssistActivity extends Activity {

	private static final String EXTRA_RESULT = "result";

	/**
	 * Holds only the most recently created helper. onDestroy clears it only while it still points
	 * to that screen, so an older screen being destroyed cannot clear a newer one.
	 */
	private static QQAssistActivity mInstance;

	public static void start(Activity activity) {
		Logger.i("QQAssistActivity", "[start] [call] activity=" + activity);
		activity.startActivityForResult(new Intent(activity, QQAssistActivity.class),
				QQLoginManager.REQUEST_CODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;
		// "all" is passed as the requested scope. QQLoginManager.mTencent must already be created
		// before this screen starts, or this call throws.
		QQLoginManager.mTencent.login(this, "all", QQLoginManager.staticGetQQListener());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.i("QQAssistActivity", "[onActivityResult] requestCode=" + requestCode + ",resultCode=" + resultCode);
		// The listener comes from QQLoginManager again, so the result reaches the same listener
		// that login was given.
		Tencent.onActivityResultData(requestCode, resultCode, data, QQLoginManager.staticGetQQListener());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mInstance == this) {
			mInstance = null;
		}
	}

	/**
	 * 关闭中转页面
	 */
	public static void finishAssist() {
		if (mInstance != null) {
			mInstance.finish();
			// Cleared at once, so a second call does nothing even before onDestroy runs.
			mInstance = null;
		}
	}

	/**
	 * 把结果作为resultCode和"result"返回给启动页面，并关闭中转页面
	 */
	public static void sendResult(int resultCode, String result) {
		Logger.i("QQAssistActivity", "[sendResult] resultCode=" + resultCode + ",result=" + result);
		if (mInstance != null) {
			Intent data = new Intent();
			data.putExtra(EXTRA_RESULT, result);
			// setResult runs before finish so the launching screen receives this code and data;
			// when no helper is running, nothing is returned.
			mInstance.setResult(resultCode, data);
			finishAssist();
		}
	}

	/**
	 * sendResult返回的结果，无数据时为null
	 */
	public static String getResultString(int resultCode, Intent data) {
		// resultCode is not consulted; only the presence of data and its "result" extra decide the
		// return.
		if (data == null) {
			return null;
		}
		return data.getStringExtra(EXTRA_RESULT);
	}
}
