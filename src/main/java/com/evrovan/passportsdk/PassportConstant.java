package com.evrovan.passportsdk;

/**
 * 对外的错误码及提示
 */
public class PassportConstant {

	/** 成功，辅助页面返回的resultCode */
	public static final int ERR_CODE_OK = 100;
	/** 分享成功 */
	public static final int ERR_CODE_USER_SHARE_SUCC = 101;

	/** 用户取消登录 */
	public static final int ERR_CODE_LOGIN_CANCEL = -101;
	/** 无网络 */
	public static final int ERR_CODE_NO_NETWORK = -102;
	/** 返回结果格式错误 */
	public static final int ERR_CODE_RESULT_FORMAT = -103;
	/** 第三方应用未安装 */
	public static final int ERR_CODE_NOT_INSTALL = -104;
	/** 微信版本不支持sso登录 */
	public static final int ERR_CODE_WEIXIN_NOT_SUPPORT_SSO = -105;
	/** 用户拒绝授权 */
	public static final int ERR_CODE_AUTH_DENIED = -106;
	/** 授权异常 */
	public static final int ERR_CODE_AUTH_EXCEPTION = -107;
	/** 登录请求发送失败 */
	public static final int ERR_CODE_LOGIN_SENT_FAILED = -108;
	/** 签名错误 */
	public static final int ERR_CODE_SIGN_ERROR = -109;
	/** 请求code失败 */
	public static final int ERR_CODE_REQUEST_CODE_FAILED = -110;
	/** QQ返回信息为空 */
	public static final int ERR_CODE_QQ_INFO_NULL = -111;
	/** QQ参数错误 */
	public static final int ERR_CODE_QQ_PARAM_ERR = -112;
	/** 微博参数错误 */
	public static final int ERR_CODE_WB_PARAM_ERR = -113;
	/** 微信参数错误 */
	public static final int ERR_CODE_WECHAT_PARAM_ERR = -114;
	/** Facebook参数错误 */
	public static final int ERR_CODE_FACEBOOK_PARAM_ERR = -115;
	/** 无用户信息 */
	public static final int ERR_CODE_USERINFO_NO_CONTENT = -116;
	/** 用户未登录 */
	public static final int ERR_CODE_USERINFO_NOT_LOGIN = -117;
	/** 用户取消分享 */
	public static final int ERR_CODE_USER_SHARE_CANCEL = -118;
	/** 分享失败 */
	public static final int ERR_CODE_USER_SHARE_FAIL = -119;

	/** 默认错误提示 */
	public static final String ERROR_MSG_DEFAULT = "网络错误，请稍后重试";
}
