/*
 * Gathers device, app and network facts. getInfo builds one DeviceInfo under the class lock and
 * caches it in a static field, taking its RAM and storage figures from getRAMSizes and
 * getStorageSizes. The network helpers read ConnectivityManager's active NetworkInfo, and the
 * other readers parse /proc text files. Every failure is logged and becomes null, a default or a
 * fallback value rather than an exception.
 */
package com.evrovan.plus.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.evrovan.plus.SogouPlus;
import com.evrovan.plus.model.DeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;

/**
 * 设备、应用和网络信息
 */
public class DeviceHelper {
    private static final String TAG = DeviceHelper.class.getCanonicalName();
    /**
     * Shared by all callers: getInfo returns this same object, so a change one caller makes to it
     * is seen by every later caller.
     */
    private static DeviceInfo deviceInfo;

    private DeviceHelper() {
    }

    /**
     * Filled once per process; ids that need a runtime permission (imei, imsi, iccid, mac) stay
     * empty.
     */
    public static synchronized DeviceInfo getInfo(Context context) {
        // Once the cache is filled, the context argument is ignored, and values such as language
        // are not refreshed after the locale changes.
        if (deviceInfo != null) {
            return deviceInfo;
        }
        DeviceInfo info = new DeviceInfo();
        info.setSdk(SogouPlus.versionName);
        // SUPPORTED_ABIS lists ABIs in order of preference, so the first is the preferred one; an
        // empty array gives null.
        info.setCpu(Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : null);
        // The os.version system property holds the kernel version string on Android.
        info.setKernel(System.getProperty("os.version"));
        info.setLang(Locale.getDefault().getLanguage());
        info.setCountry(Locale.getDefault().getCountry());
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width first, in pixels, as the metrics report them at the first call.
        info.setResolution(dm.widthPixels + "x" + dm.heightPixels);
        // One exception skips the rest of this block: if getPackageInfo throws, softId is already
        // set but appVer and appName stay unset.
        try {
            info.setSoftId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.setAppVer(pi.versionName);
            info.setAppName(String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
        } catch (Exception e) {
            Logger.logError(TAG, "error read app info", e);
        }
        // Index 1 is MemTotal in bytes, and it is null when /proc/meminfo cannot be read.
        info.setRam(getRAMSizes()[1]);
        Long[] rom = getStorageSizes();
        // rom[1] is the internal total; sdcard takes rom[3], the external total, which is null
        // when external storage is not mounted.
        info.setRom(rom[1]);
        info.setSdcard(rom[3]);
        deviceInfo = info;
        return info;
    }

    /**
     * @return NW_WIFI, NW_2G, NW_3G, NW_4G, NW_5G, NW_MOBILE or NW_NONE
     */
    public static String getNetworkType(Context context) {
        // Also null when the ConnectivityManager lookup threw.
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return "NW_NONE";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "NW_WIFI";
        }
        // Any other connected type gets "NW_" plus its getTypeName upper-cased with Locale.US, so
        // the result does not change with the device locale; a name "vpn" would give "NW_VPN".
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "NW_" + info.getTypeName().toUpperCase(Locale.US);
        }
        // Mobile subtypes are grouped by generation; an unlisted or unknown subtype falls through
        // to NW_MOBILE.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "NW_2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "NW_3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "NW_4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "NW_5G";
            default:
                return "NW_MOBILE";
        }
    }

    public static boolean onWIFI(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Uses the same checks as the first two branches of getNetworkType, so at a given moment
        // this is true exactly when getNetworkType would return NW_WIFI.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        // Catches anything the lookup throws, such as a SecurityException when
        // ACCESS_NETWORK_STATE is not granted, or a null service.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo();
        } catch (Exception e) {
            Logger.logError(TAG, "error getActiveNetworkInfo", e);
            return null;
        }
    }

    /**
     * @return the process's name from /proc, or the pid as text when it cannot be read
     */
    public static String getProcessName(int pid) {
        try {
            // cmdline holds the process arguments separated by NUL bytes, and its first element is
            // the process name.
            BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            try {
                String line = reader.readLine();
                if (line != null) {
                    // Cuts at the first NUL: "com.app:remote\0" gives "com.app:remote"; text with
                    // no NUL is only trimmed.
                    int end = line.indexOf('\0');
                    return end >= 0 ? line.substring(0, end) : line.trim();
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            Logger.debug(TAG, "no process name for " + pid);
        }
        // Reached when the file could not be read or was empty: pid 1234 gives "1234".
        return String.valueOf(pid);
    }

    /**
     * @return {available, total} in bytes from /proc/meminfo; an element is null when unknown
     */
    public static Long[] getRAMSizes() {
        Long[] sizes = new Long[2];
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // A line such as "MemTotal:   3882740 kB" splits into ["MemTotal:", "3882740",
                    // "kB"]; the kB figure times 1024 gives 3975925760 bytes.
                    String[] parts = line.split("\\s+");
                    // Skips lines that have no value field.
                    if (parts.length < 2) {
                        continue;
                    }
                    // A kernel that writes no MemAvailable line leaves sizes[0] null.
                    if ("MemAvailable:".equals(parts[0])) {
                        sizes[0] = Long.parseLong(parts[1]) * 1024;
                    } else if ("MemTotal:".equals(parts[0])) {
                        sizes[1] = Long.parseLong(parts[1]) * 1024;
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            // Values parsed before a failure are kept and returned.
            Logger.logError(TAG, "error read meminfo", e);
        }
        return sizes;
    }

    /**
     * @return {internal available, internal total, sdcard available, sdcard total} in bytes; an
     * element is null when unknown
     */
    public static Long[] getStorageSizes() {
        Long[] sizes = new Long[4];
        // The internal data partition fills indexes 0 and 1.
        fillStorage(Environment.getDataDirectory(), sizes, 0);
        // External storage is measured only when it is mounted; otherwise indexes 2 and 3 stay
        // null.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            fillStorage(Environment.getExternalStorageDirectory(), sizes, 2);
        }
        return sizes;
    }

    private static void fillStorage(File dir, Long[] sizes, int index) {
        try {
            // A StatFs failure is logged and leaves that pair of entries null.
            StatFs stat = new StatFs(dir.getPath());
            // getAvailableBytes counts only the bytes available to apps, so it can be lower than
            // the raw free space.
            sizes[index] = stat.getAvailableBytes();
            sizes[index + 1] = stat.getTotalBytes();
        } catch (Exception e) {
            Logger.logError(TAG, "error read storage of " + dir, e);
        }
    }
}
