package com.evrovan.passportsdk;

import android.content.Context;

import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.util.Logger;

/**
 * 登录状态的处理，以及从其他应用获取登录用户（互联互通）
 */
public class SessionHelper {

	public interface ResultCallback {
		/**
		 * @param userJson 其他应用的用户信息，没有时为null
		 */
		void onResult(String userJson);
	}

	/**
	 * 依次询问UserEntity中ssoAppList的应用，返回第一个有登录用户的应用的用户信息
	 */
	public void fetchUserInfo(Context context, UserEntity userEntity, ResultCallback callback) {
		Logger.i("SessionHelper", "[fetchUserInfo] [call] ssoAppList="
				+ (userEntity == null ? null : userEntity.getSsoAppList()));
		new RemoteUserInfoFetcher(context, userEntity == null ? null : userEntity.getSsoAppList()).fetch(callback);
	}

	public void onLogin(Context context) {
		Logger.i("SessionHelper", "[onLogin] [call] package=" + context.getPackageName());
	}

	public void onLogout(Context context) {
		Logger.i("SessionHelper", "[onLogout] [call] package=" + context.getPackageName());
	}
}
