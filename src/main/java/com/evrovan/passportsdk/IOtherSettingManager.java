package com.evrovan.passportsdk;

import android.app.Activity;

/**
 * 第三方登录的安装及sso支持检查
 */
public interface IOtherSettingManager {
	boolean isSupportSSOLogin(Activity activity);

	boolean isInstalled(Activity activity);
}
