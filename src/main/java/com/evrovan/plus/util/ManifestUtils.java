/*
 * Reads the app's manifest meta-data Bundle from PackageManager afresh on each call and checks
 * granted permissions. A lookup failure is logged and yields null, which both getters treat as an
 * absent key. getMetaInt accepts only Integer values, while getMetaString turns any value into its
 * text.
 */
package com.evrovan.plus.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 读取AndroidManifest.xml中的meta-data和权限
 */
public class ManifestUtils {
    private static final String TAG = ManifestUtils.class.getCanonicalName();

    private ManifestUtils() {
    }

    /**
     * No Bundle is cached, so every getter call makes a new PackageManager lookup.
     */
    private static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (Exception e) {
            Logger.logError(TAG, "error read meta-data", e);
            return null;
        }
    }

    /**
     * @return 0 when absent or not an int
     */
    public static int getMetaInt(Context context, String key) {
        Bundle metaData = getMetaData(context);
        Object value = metaData == null ? null : metaData.get(key);
        // android:value="5" is parsed as Integer 5 and returned, while a value such as "5.5"
        // becomes a Float and gives 0.
        return value instanceof Integer ? (Integer) value : 0;
    }

    /**
     * @return null when absent; a number given in the manifest comes back as its text
     */
    public static String getMetaString(Context context, String key) {
        Bundle metaData = getMetaData(context);
        Object value = metaData == null ? null : metaData.get(key);
        return value == null ? null : value.toString();
    }

    public static boolean hasPermission(Context context, String permission) {
        // checkCallingOrSelfPermission passes if either the current IPC caller or this app holds
        // the permission; outside an IPC call it checks this app only.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
