package com.evrovan.passportsdk;

import android.content.Context;

import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.prefs.UserInfoPreferences;
import com.evrovan.passportsdk.util.Logger;

/**
 * 登录管理类的工厂，按登录方式创建对应的管理类
 */
public class LoginManagerFactory {

	public enum ProviderType {
		QQ, WEIBO, WECHAT, SOGOU, QQWAP, BAIDU, RENREN
	}

	/**
	 * The entity the app gave last (createLoginManager or setUserEntity); the managers read their
	 * ids from it.
	 */
	public static UserEntity userEntity;

	private static LoginManagerFactory instance;

	private Context context;

	private LoginManagerFactory(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized LoginManagerFactory getInstance(Context context) {
		if (instance == null) {
			instance = new LoginManagerFactory(context);
		}
		return instance;
	}

	public void setUserEntity(UserEntity entity) {
		userEntity = entity;
	}

	/**
	 * Keeps the entity for the managers and builds the manager of the given type from its ids.
	 */
	public ILoginManager createLoginManager(Context context, UserEntity entity, ProviderType type) {
		Logger.i("LoginManagerFactory", "[createLoginManager] [call] type=" + type);
		userEntity = entity;
		String clientId = entity.getClientId();
		String clientSecret = entity.getClientSecret();
		switch (type) {
			case QQ:
				return QQLoginManager.getInstance(context, entity.getQqMobileAppId(), clientId, clientSecret);
			case WEIBO:
				return WeiboLoginManager.getInstance(context, entity.getWeiboMobileAppId(),
						entity.getWeiboRedirectUrl(), clientId, clientSecret);
			case WECHAT:
				return WeChatLoginManager.getInstance(context, entity.getWeChatMobileAppId(), null, clientId,
						clientSecret);
			case SOGOU:
				return SogouLoginManager.getInstance(context, clientId, clientSecret);
			case QQWAP:
				return QQWapLoginManager.getInstance(context, entity.getQqWapAppId(), clientId, clientSecret);
			case BAIDU:
				return BaiduLoginManager.createInstance(context, null, clientId, clientSecret);
			case RENREN:
				return RenLoginManager.getInstance(context, null, clientId, clientSecret);
			default:
				return null;
		}
	}

	/**
	 * 当前登录用户的userid，未登录时为""
	 */
	public static String getUserId(Context context) {
		String userId = UserInfoPreferences.getInstance(context).readUserId();
		return userId == null ? "" : userId;
	}
}
