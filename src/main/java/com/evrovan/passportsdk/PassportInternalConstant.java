package com.evrovan.passportsdk;

/**
 * 内部使用的接口地址。服务器地址取自系统属性 passport.url（默认 https://passport.example）。
 */
public class PassportInternalConstant {

	/** 服务器地址，例如 https://passport.example 或 http://127.0.0.1:8080 */
	public static final String PASSPORT_URL_BASE = System.getProperty("passport.url", "https://passport.example");

	/** 服务器主机名 */
	public static final String HTTPS_ONLINE_IP = java.net.URI.create(PASSPORT_URL_BASE).getHost();

	/** 帐号登录 */
	public static final String PASSPORT_URL_LOGIN = PASSPORT_URL_BASE + "/sdk/login";
	/** 图片验证码，参数 token */
	public static final String PASSPORT_URL_CAPTCHA = PASSPORT_URL_BASE + "/sdk/captcha";
	/** 短信验证码 */
	public static final String PASSPORT_URL_GETVERIFYCODE = PASSPORT_URL_BASE + "/sdk/sendsms";
	/** 邮箱验证码 */
	public static final String PASSPORT_URL_SENDEMAIL = PASSPORT_URL_BASE + "/sdk/sendemail";
	/** 手机号或邮箱注册 */
	public static final String PASSPORT_URL_WAP_REGIST = PASSPORT_URL_BASE + "/sdk/regist";

	/** 第三方登录 */
	public static final String PASSPORT_URL_AUTH_QQ = PASSPORT_URL_BASE + "/sdk/auth/qq";
	public static final String PASSPORT_URL_AUTH_WEIXIN = PASSPORT_URL_BASE + "/sdk/auth/weixin";
	public static final String PASSPORT_URL_AUTH_WEIBO = PASSPORT_URL_BASE + "/sdk/auth/weibo";
	public static final String PASSPORT_URL_AUTH_FACEBOOK = PASSPORT_URL_BASE + "/sdk/auth/facebook";
	public static final String PASSPORT_URL_AUTH_HUAWEI = PASSPORT_URL_BASE + "/sdk/auth/huawei";

	/** 用户信息、sgid校验、注销 */
	public static final String PASSPORT_URL_GETUSERINFO = PASSPORT_URL_BASE + "/sdk/getuserinfo";
	public static final String PASSPORT_URL_VERIFY_SGID = PASSPORT_URL_BASE + "/sdk/verifysgid";
	public static final String PASSPORT_URL_LOGOUT = PASSPORT_URL_BASE + "/sdk/logout";

	/** 互联互通 */
	public static final String PASSPORT_URL_SSO_CHECKAPP = PASSPORT_URL_BASE + "/sdk/sso/checkapp";
	public static final String PASSPORT_URL_SSO_SWAPSGID = PASSPORT_URL_BASE + "/sdk/sso/swapsgid";

	/** 网页登录页面，参数 client_id；结束时跳转到 PASSPORT_URL_WEB_LOGIN_CALLBACK */
	public static final String PASSPORT_URL_WEB_LOGIN_BAIDU = PASSPORT_URL_BASE + "/web/login/baidu";
	public static final String PASSPORT_URL_WEB_LOGIN_RENREN = PASSPORT_URL_BASE + "/web/login/renren";
	public static final String PASSPORT_URL_WEB_LOGIN_QQWAP = PASSPORT_URL_BASE + "/web/login/qqwap";
	public static final String PASSPORT_URL_WEB_LOGIN_SOGOU = PASSPORT_URL_BASE + "/web/login/sogou";
	public static final String PASSPORT_URL_WEB_LOGIN_CALLBACK = PASSPORT_URL_BASE + "/web/login/callback";

	/** 找回密码页面 */
	public static final String PASSPORT_URL_FIND_PASSWORD = PASSPORT_URL_BASE + "/web/findpwd";
}
