/*
 * Static readers of device properties; all but getInstanceId read fresh values on each call.
 * getInstanceId keeps a per-install id, cached in a static field and persisted in the private
 * "passport_sdk_device" file.
 */
package com.evrovan.passportsdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.UUID;

/**
 * 设备信息
 */
public class MobileUtil {

	private static final String PREFS_NAME = "passport_sdk_device";
	private static final String KEY_INSTANCE_ID = "instance_id";

	private static String instanceId;

	/**
	 * 本次安装的标识：首次调用时生成并保存，之后不变
	 */
	public static synchronized String getInstanceId(Context context) {
		// Because the method is synchronized and shares the static cache, a process generates at
		// most one id; a later process finds the saved id in the file.
		if (instanceId == null) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			instanceId = prefs.getString(KEY_INSTANCE_ID, null);
			if (instanceId == null) {
				// A random UUID with its four dashes removed leaves 32 hex characters.
				instanceId = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString(KEY_INSTANCE_ID, instanceId).commit();
			}
		}
		return instanceId;
	}

	public static String getOperatorName(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns an empty string when no telephony service is available.
		return tm == null ? "" : tm.getNetworkOperatorName();
	}

	public static String getPhoneModel() {
		return Build.MODEL;
	}

	public static String getSDKVersion() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	public static String getSDKRelease() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * 屏幕分辨率，例如 1080x1920
	 */
	public static String getResolution(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels + "x" + dm.heightPixels;
	}
}
