/*
 * Reads the calling app's versionCode from PackageManager; any exception is logged and yields 0,
 * so a failure reads the same as a real 0.
 */
package com.evrovan.plus.util;

import android.content.Context;

public class AppUtil {
    private static final String TAG = AppUtil.class.getCanonicalName();

    private AppUtil() {
    }

    /**
     * @return the app's versionCode, 0 when it cannot be read
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Logger.logError(TAG, "error read versionCode", e);
            return 0;
        }
    }
}
