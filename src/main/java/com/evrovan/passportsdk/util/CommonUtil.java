/*
 * Static helpers for the passport SDK. They cover MD5 hex hashing and request signing, package and
 * manifest lookups through PackageManager, username and number format checks, a screen-size test,
 * and a device description map. getParamsMD5 builds a query-style string and hashes it with
 * String2MD5, so a signature depends on both methods. getDeviceInfoFromPlus keeps its map in a
 * static field that every call shares, and it rebuilds the map only when the map is missing or
 * short.
 */
package com.evrovan.passportsdk.util;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.evrovan.passportsdk.service.PassportService;
import com.evrovan.plus.SogouPlus;
import com.evrovan.plus.model.DeviceInfo;
import com.evrovan.plus.util.DeviceHelper;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtil {
    /**
     * Hashes the UTF-8 bytes of strSrc with MD5 and returns 32 lowercase hex characters. Returns
     * "" only when no MD5 provider exists. A null strSrc throws NullPointerException.
     */
    public static String String2MD5(String strSrc) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        byte[] mds = md.digest(strSrc.getBytes(Charset.forName("UTF-8")));
        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < mds.length; i++) {
            // Masking with 0xff turns the signed byte into 0..255, so byte -1 becomes 255 and
            // prints "ff" instead of a sign-extended negative value.
            int val = mds[i] & 0xff;
            // Integer.toHexString drops leading zeros, so values below 16 get a leading "0" (10
            // becomes "0a"). This keeps exactly two characters per byte.
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }

    /**
     * Returns the versionName of the calling package. If the lookup throws it returns "", and it
     * can return null if the package declares no versionName.
     */
    public static String getAppVersion(Context context) {
        PackageManager manager;
        PackageInfo info = null;
        String version = "";
        manager = context.getPackageManager();

        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
            if (info != null)
                version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Builds the signing input by joining entries as key=value with "&", then appending appKey as
     * the last segment, and hashes the result with String2MD5. Key order is the map's own
     * iteration order, not sorted. Example: {a=1, b=2} iterated in that order with appKey K gives
     * "a=1&b=2&K".
     */
    public static String getParamsMD5(HashMap<String, String> map, String appKey) {
        Set<String> keys = map.keySet();
        ArrayList<String> list = new ArrayList<String>(keys);
        StringBuilder sign = new StringBuilder();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            String key = list.get(i);
            sign.append("&" + key + "=" + map.get(key));
        }
        sign.append("&" + appKey);
        // Every segment, including the first, starts with "&", so removing index 0 drops the
        // leading separator. With an empty map the hashed string is just appKey.
        sign.deleteCharAt(0);

        return String2MD5(sign.toString());
    }

    /**
     * Linear scan of the installed package list for an exact, case-sensitive packageName match. A
     * null list from PackageManager gives false.
     */
    public static boolean isInstalledApp(Context context, String packageName) {
        List<PackageInfo> packages;
        PackageManager pm;
        pm = context.getPackageManager();
        packages = pm.getInstalledPackages(0);
        if (packages != null) {
            int size = packages.size();
            for (int i = 0; i < size; i++) {
                String tmp = packages.get(i).packageName;
                if (tmp.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same linear scan as isInstalledApp, but against one fixed package name.
     */
    public static boolean isInstalledQQ(Context context) {
        List<PackageInfo> packages;
        PackageManager pm;
        pm = context.getPackageManager();
        packages = pm.getInstalledPackages(0);

        int size = packages.size();

        for (int i = 0; i < size; i++) {
            String tmp = packages.get(i).packageName;
            if (tmp.equals("com.tencent.mobileqq")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The pattern allows zero or more digits, so "" returns true, "0123" true and "12a" false. A
     * null str throws.
     */
    public static boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * getServiceInfo throws NameNotFoundException when PassportService is not declared in this
     * app's manifest. That exception is turned into false, so true means the service entry exists.
     */
    public static boolean checkPassportServiceConfig(Context context) {
        try {
            ComponentName component = new ComponentName(context, PassportService.class);
            PackageManager pm = context.getPackageManager();
            pm.getServiceInfo(component, PackageManager.MATCH_DEFAULT_ONLY);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Checks on the application context and returns true only when WRITE_EXTERNAL_STORAGE is
     * granted to the caller or to this process.
     */
    public static boolean checkWritePermission(Context context) {
        if (context.getApplicationContext()
                .checkCallingOrSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turns on remote debugging for every WebView in the process. setWebContentsDebuggingEnabled
     * exists only from KitKat (API 19), hence the version gate.
     */
    public static void setWebContentsDebugging() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Compiled once and reused. It accepts one or more letters, digits, underscores, dots, hyphens
     * or '@', with nothing else allowed.
     */
    private static final Pattern ACCOUNT_PATTERN = Pattern.compile("[a-zA-Z0-9_.\\-@]+");

    public static boolean checkAccountFormat(String userName) {
        return ACCOUNT_PATTERN.matcher(userName).matches();
    }

    public static boolean checkPhoneFormat(String userName) {
        // Requires exactly eleven digits: a ten-digit string or one with a "+" prefix fails. The
        // pattern is compiled again on each call.
        Pattern pattern = Pattern.compile("[0-9]{11}");
        Matcher matcher = pattern.matcher(userName);
        return matcher.matches();
    }

    /**
     * Divides pixel counts by physical dpi to get width and height in inches, takes the diagonal,
     * and returns true above 6.5 inches. Example: 1080x1920 at 400 dpi gives 2.7 and 4.8 inches, a
     * diagonal of about 5.51, so false. Any error leaves screenSize at 0.0 and returns false.
     */
    public static boolean isHDDevice(Context context) {
        double screenSize = 0.0;
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float x = 1.0f * dm.widthPixels / dm.xdpi;
            float y = 1.0f * dm.heightPixels / dm.ydpi;
            screenSize = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return screenSize > 6.5;
    }

    /**
     * Shared by every call to getDeviceInfoFromPlus. Once built it holds 16 keys in insertion
     * order.
     */
    private static HashMap<String, String> deviceInfoCache;

    /**
     * Returns null for a null context. Otherwise it returns the cached map, rebuilding it first
     * when needed. Callers get the shared instance, so changes they make to it are seen by later
     * callers.
     */
    public static HashMap<String, String> getDeviceInfoFromPlus(Context context) {
        if (context == null) {
            Logger.e("CommonUtil", "[getDeviceInfoFromPlus] [context is null]");
            return null;
        }
        // A full build always puts 16 keys, counting keys whose values are null. So a rebuild
        // happens only when the map was never built or a caller removed entries.
        if (deviceInfoCache == null || deviceInfoCache.size() < 16) {
            DeviceInfo deviceInfo = DeviceHelper.getInfo(context);
            // LinkedHashMap keeps the put order below, so iterating the map follows this list.
            deviceInfoCache = new LinkedHashMap<String, String>();

            deviceInfoCache.put("device_terminal_type", "mobile");
            deviceInfoCache.put("device_os_name", deviceInfo.getOsName());
            deviceInfoCache.put("device_os_version", deviceInfo.getOsVer());
            deviceInfoCache.put("device_imei_code", deviceInfo.getImei());
            deviceInfoCache.put("device_imsi_code", deviceInfo.getImsi());
            deviceInfoCache.put("device_login_app_name", deviceInfo.getAppName());
            deviceInfoCache.put("device_login_app_version", deviceInfo.getAppVer());
            // Brand and model are joined with "+", so brand "X" and model "Y" give "X+Y".
            deviceInfoCache.put("device_login_dev_type", deviceInfo.getBrand() + "+" + deviceInfo.getModel());
            deviceInfoCache.put("device_login_iden_string", deviceInfo.getSoftId());
            deviceInfoCache.put("device_country", deviceInfo.getCountry());
            deviceInfoCache.put("device_language", deviceInfo.getLang());
            deviceInfoCache.put("device_resolution", deviceInfo.getResolution());

            StringBuilder outInfo = new StringBuilder();
            // CPU, RAM and ROM are packed into one value separated by "#".
            outInfo.append(deviceInfo.getCpu())
                    .append("#")
                    .append(deviceInfo.getRam())
                    .append("#")
                    .append(deviceInfo.getRom());
            deviceInfoCache.put("device_cpu_ram_rom", outInfo.toString());
            deviceInfoCache.put("device_iccid", deviceInfo.getIccid());
            deviceInfoCache.put("device_network", getSimplifiedNetworkType(context));
            // Because the map is cached, this udid and the other values are read only at build
            // time and are not refreshed on later calls.
            deviceInfoCache.put("device_udid", SogouPlus.getUdId());
        }

        return deviceInfoCache;
    }

    /**
     * Removes every "NW_" occurrence from DeviceHelper's network type, so "NW_X" becomes "X".
     * Values without the marker pass through unchanged, and a null type throws.
     */
    private static String getSimplifiedNetworkType(Context context) {
        String netType = DeviceHelper.getNetworkType(context);
        if (netType.contains("NW_")) {
            netType = netType.replace("NW_", "");
        }
        return netType;
    }

}
