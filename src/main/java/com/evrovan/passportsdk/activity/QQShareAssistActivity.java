/*
 * Shares to QQ or QQ zone from a helper screen. startShareActivity adds the share type, app id and
 * parameter bundle to the caller's intent and launches it with SHARE_REQUEST_CODE. onCreate reads
 * them back, creates a Tencent instance for that app id and calls shareToQzone or shareToQQ. QQ's
 * reply arrives in onActivityResult and passes through Tencent.onActivityResultData to
 * mShareListener, which turns complete, error or cancel into a result bundle. finishShare hands
 * that bundle to QQShareManager and also returns it to the launching screen before closing.
 */
package com.evrovan.passportsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evrovan.passportsdk.share.manager.QQShareManager;
import com.evrovan.passportsdk.util.Logger;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * QQ/QQ空间分享中转页面：把QQShareManager组好的分享参数交给QQ，QQ的返回交给QQShareManager.handleShareResult
 */
public class QQShareAssistActivity extends Activity {

	/**
	 * Kept from the intent because finishShare needs it to look up the QQShareManager instance
	 * after onCreate has returned.
	 */
	private String mAppId;

	/**
	 * Each callback builds a bundle keyed by SHARE_RESULT (success, fail or cancel). Only onError
	 * adds an ERR_DATA bundle holding QQ's error code and message.
	 */
	private final IUiListener mShareListener = new IUiListener() {
		@Override
		public void onComplete(Object response) {
			Bundle result = new Bundle();
			result.putInt(QQShareManager.SHARE_RESULT, QQShareManager.RESULT_SUCCESS);
			finishShare(result);
		}

		@Override
		public void onError(UiError error) {
			Bundle errData = new Bundle();
			errData.putInt(QQShareManager.ERR_CODE, error.errorCode);
			errData.putString(QQShareManager.ERR_MSG, error.errorMessage);
			Bundle result = new Bundle();
			result.putInt(QQShareManager.SHARE_RESULT, QQShareManager.RESULT_FAIL);
			result.putBundle(QQShareManager.ERR_DATA, errData);
			finishShare(result);
		}

		@Override
		public void onCancel() {
			Bundle result = new Bundle();
			result.putInt(QQShareManager.SHARE_RESULT, QQShareManager.RESULT_CANCEL);
			finishShare(result);
		}
	};

	/**
	 * The intent comes from the caller, so its target is whatever they set; this method only adds
	 * the three extras and starts it for result.
	 */
	public static void startShareActivity(Activity activity, Intent intent, int type, String appId,
			Bundle bundle) {
		intent.putExtra(QQShareManager.SHARE_TYPE, type);
		intent.putExtra(QQShareManager.APPID, appId);
		intent.putExtra(QQShareManager.EXTRA_DATA, bundle);
		activity.startActivityForResult(intent, QQShareManager.SHARE_REQUEST_CODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Gives -1 when the extra is missing. -1 is not TYPE_SHARE_QZONE, so that case shares to
		// QQ.
		int type = intent.getIntExtra(QQShareManager.SHARE_TYPE, -1);
		mAppId = intent.getStringExtra(QQShareManager.APPID);
		Bundle params = intent.getBundleExtra(QQShareManager.EXTRA_DATA);
		Logger.i("QQShareAssistActivity", "[onCreate] type=" + type + ",appId=" + mAppId);
		// 参数错误已由QQShareManager回调过，这里只关闭页面
		if (params == null) {
			Logger.i("QQShareAssistActivity", "[onCreate] [share params is null]");
			finish();
			return;
		}
		Tencent tencent = Tencent.createInstance(mAppId, this);
		// Any type other than TYPE_SHARE_QZONE shares to QQ, including the missing-type value -1.
		if (type == QQShareManager.TYPE_SHARE_QZONE) {
			tencent.shareToQzone(this, params, mShareListener);
		} else {
			tencent.shareToQQ(this, params, mShareListener);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.i("QQShareAssistActivity", "[onActivityResult] requestCode=" + requestCode + ",resultCode=" + resultCode);
		Tencent.onActivityResultData(requestCode, resultCode, data, mShareListener);
	}

	/**
	 * The manager always receives RESULT_OK; the real outcome is in the bundle's SHARE_RESULT. The
	 * same bundle is copied into the returned intent's extras, so the launching screen sees
	 * identical keys.
	 */
	private void finishShare(Bundle result) {
		((QQShareManager) QQShareManager.getInstance(this, mAppId)).handleShareResult(RESULT_OK, result);
		setResult(RESULT_OK, new Intent().putExtras(result));
		finish();
	}
}
