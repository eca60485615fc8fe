package com.evrovan.passportsdk;

import android.app.Activity;

/**
 * 登录管理类的接口
 */
public interface ILoginManager {

	void login(Activity activity, String extra, IResponseUIListener listener, boolean getThirdUser);

	void logout();

	void getUserInfo(IResponseUIListener listener);

	String getThirdPartOpenId();

	void destroy();

	void requestUserInfo(String[] fields, IResponseUIListener listener);

	String getSgid();

	void verifySgid(String sgid, IResponseUIListener listener);

	/**
	 * 用户信息field的拼接
	 */
	class FieldsUtil {
		/**
		 * Joins the fields with ','. A null or empty array gives "".
		 */
		public static String join(String[] fields) {
			if (fields == null || fields.length == 0) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < fields.length; i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append(fields[i]);
			}
			return sb.toString();
		}
	}
}
