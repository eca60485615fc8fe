/*
 * Configuration checks that throw RuntimeException with a "PassportSdk:" prefix when arguments or
 * manifest entries are missing. Checks run while either isDebug or isCheck is true. isCheck starts
 * true and isDebug changes only through syncIsDebug, so both must be false for checks to be
 * skipped. Call syncIsDebug and setCheckStatus before the check methods for their values to apply.
 */
package com.evrovan.passportsdk.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class ConfigUtils {
    /**
     * Starts true, so checks run until setCheckStatus(false) is called and the app is not
     * debuggable.
     */
    private static boolean isCheck = true;
    private static boolean isDebug;

    private static void fail(String error) {
        throw new RuntimeException("PassportSdk:" + error);
    }

    /**
     * Sets isDebug from the FLAG_DEBUGGABLE bit of the application info. A null context leaves the
     * previous value in place.
     */
    public static void syncIsDebug(Context context) {
        if (context != null) {
            isDebug = (context.getApplicationInfo() != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
    }

    public static void setCheckStatus(boolean check) {
        isCheck = check;
    }

    /**
     * 对参数进行校验
     * 注意：Android返回可能为null
     */
    public static void checkArgs(String tag, Object... args) {
        // Fails on the first null argument or empty String and reports its index. For example,
        // checkArgs("login", "a", "") throws with index=1. Arguments that are not strings only
        // need to be non-null.
        if (shouldCheck()) {
            for (int i = 0; i < args.length; i++) {
                if (args[i] == null) {
                    fail(tag + " arg is null, index=" + i);
                } else if (args[i] instanceof String) {
                    String temp = (String) args[i];
                    if (TextUtils.isEmpty(temp)) {
                        fail(tag + " arg is null, index=" + i);
                    }
                }
            }
        }
    }

    public static void checkWeChatManifestConfig(Context context) {
        if (shouldCheck()) {
            // The expected activity name is the app's own package plus ".wxapi.WXEntryActivity".
            // If it is absent from the manifest, fail throws.
            String wxEntryActivity = context.getPackageName() + ".wxapi.WXEntryActivity";
            if (!isActivityDeclared(context, wxEntryActivity)) {
                fail("Unable to find WXEntryActivity in your AndroidManifest.xml");
            }
        }
    }

    private static boolean isActivityDeclared(Context context, String activityName) {
        try {
            ComponentName component = new ComponentName(context.getPackageName(), activityName);
            PackageManager pm = context.getPackageManager();
            // getActivityInfo throws NameNotFoundException for an undeclared component, and that
            // exception is the only path that returns false.
            pm.getActivityInfo(component, PackageManager.MATCH_DEFAULT_ONLY);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Logs both flags at debug level on every check. The result decides whether checkArgs and
     * checkWeChatManifestConfig do anything at all.
     */
    private static boolean shouldCheck() {
        Logger.d("ConfigUtils", "[checkStatus] isDebug=" + isDebug + ",isCheck=" + isCheck);
        return isDebug || isCheck;
    }
}
