/*
 * Collects static helpers for the SDK's screens: display size, aspect-ratio sizing and unit
 * conversion, carrier labelling, MD5 digests of installed APKs, files and strings, size, count and
 * date formatting, and local IP lookup. The only shared state is the pair of static channel
 * fields, which any caller can set and read at any time. Every other method is stateless and
 * recomputes from the `Context` or the arguments on each call. Most failures are swallowed and
 * turned into a fallback value such as null, an empty string, 0 or a fixed text.
 */
package com.evrovan.passportsdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * @description: UI工具类
 */

public class Utils4UI {
    /**
     * Process-wide values with no default. They stay null until a setter runs, and each set
     * overwrites the last.
     */
    private static String channelId1 = null;//渠道号1
    private static String channelId2 = null;//渠道号2

    public static void setChannelId1(String channelId) {
        Utils4UI.channelId1 = channelId;
    }

    public static String getChannelId1() {
        return channelId1;
    }

    public static void setChannelId2(String channelId) {
        Utils4UI.channelId2 = channelId;
    }

    public static String getChannelId2() {
        return channelId2;
    }

    /**
     * Gives "widthxheight" in pixels from the current display metrics, for example "1080x1920".
     * Width and height follow the current orientation.
     */
    public static String GetDeviceDisplayMetrics(Context cx) {
        Resources res = cx.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        return String.valueOf(dm.widthPixels).concat("x").concat(String.valueOf(dm.heightPixels));
    }

    /**
     * Works like the one-argument form but joins with the given separator, so ',' gives
     * "1080,1920".
     */
    public static String GetDeviceDisplayMetrics(Context cx, char c) {
        Resources res = cx.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        return String.valueOf(dm.widthPixels).concat(c + "").concat(String.valueOf(dm.heightPixels));
    }

    //获取屏幕宽度
    public static int getMobileWidth(Context cx) {
        Resources res = cx.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        // widthPixels is already an int, so floor and the cast leave it unchanged.
        return (int) (Math.floor(dm.widthPixels));
    }

    //获取屏幕高度
    public static int getMobileHeight(Context cx) {
        Resources res = cx.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        return (int) (Math.floor(dm.heightPixels));
    }

    //getWidthByHeight 根据给定高度和屏幕长宽比 生成其宽度
    public static int getWidthByHeight(Context cx, int height) {
        // The float cast keeps the division from truncating to an integer. On a 1080x1920 screen
        // the ratio is 0.5625, so a height of 400 gives 225.
        float wh = (float) getMobileWidth(cx) / getMobileHeight(cx);
        return Math.round(wh * height);
    }

    //getHeightByWidth 根据给定宽度和屏幕长宽比 生成其高度
    public static int getHeightByWidth(Context cx, int width) {
        // This is the inverse ratio, so on a 1080x1920 screen a width of 225 gives 400.
        float hw = (float) getMobileHeight(cx) / getMobileWidth(cx);
        return Math.round(hw * width);
    }

    public static String GetOperatorCode(Context cx) {
        TelephonyManager telManager = (TelephonyManager) cx.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telManager.getSimOperator();

        // Only these exact code strings are recognised. Any other code, an empty string or null
        // falls through to "NoOperatorInfo".
        if (operator != null) {
            if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007")) {
                return "ChinaMobile";
            } else if (operator.equals("46001")) {
                return "ChinaUnicom";
            } else if (operator.equals("46003")) {
                return "ChinaTelecom";
            }
        }
        return "NoOperatorInfo";
    }

    /**
     * Hashes the APK at the package's sourceDir. It returns null for an empty name, an unknown
     * package, a missing file or an I/O error.
     */
    public static String getFileMD5(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            String filePath = ai.sourceDir;
            File file = new File(filePath);
            if (!file.exists()) {
                return null;
            }
            InputStream fis = null;
            // The file is read in 1 KB chunks, so large APKs are never loaded into memory at once.
            byte[] buffer = new byte[1024];
            int numRead = 0;
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            while ((numRead = fis.read(buffer, 0, buffer.length)) != -1) {
                md5.update(buffer, 0, numRead);
            }
            fis.close();
            // The BigInteger is built with signum 1, so the digest reads as a positive number.
            // toString(16) adds no leading zeros, so the result can be shorter than 32 characters,
            // unlike md5s.
            return new BigInteger(1, md5.digest()).toString(16);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the same hashing as getFileMD5 but takes a direct path. On failure it returns ""
     * instead of null.
     */
    public static String getFileMD5FromPath(Context context, String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return "";
            }
            InputStream fis = null;
            byte[] buffer = new byte[1024];
            int numRead = 0;
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            while ((numRead = fis.read(buffer, 0, buffer.length)) != -1) {
                md5.update(buffer, 0, numRead);
            }
            fis.close();
            return new BigInteger(1, md5.digest()).toString(16);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String formatSize(long size) {
        String sizeStr = "";
        DecimalFormat df = null;
        // Bytes become KB first. From 1024 KB upward the value is shown in MB: 1536 gives "1.5K"
        // and 1048576 gives "1M". At most two decimals are kept, and thousands get grouping
        // separators.
        double kb_size = size / 1024.0;
        if (kb_size >= 1024) {
            df = new DecimalFormat("###,###.##M");
            kb_size = kb_size / 1024.0;
            sizeStr = df.format(kb_size);
        } else {
            df = new DecimalFormat("###,###.##K");
            sizeStr = df.format(kb_size);
        }
        return sizeStr;
    }

    //格式化安装人数，如 12345 to 1万人安装 或 123456789 to 1亿人安装
    public static String formatNum(int number) {
        String result = "";
        try {
            // Below 10000 the number is kept as is, negatives included. Each later band keeps the
            // leading digits above the 万 (10^4) or 亿 (10^8) unit and truncates, not rounds. For
            // example, 12345 gives "1万", 1234567 gives "123万" and 123456789 gives "1亿". Every
            // result ends with "人安装".
            if (number < 10000) {
                result = String.valueOf(number);
            } else if (number < 100000) {
                result = String.valueOf(number);
                result = result.substring(0, 1);
                result = result + "万";
            } else if (number < 1000000) {
                result = String.valueOf(number);
                result = result.substring(0, 2);
                result = result + "万";
            } else if (number < 10000000) {
                result = String.valueOf(number);
                result = result.substring(0, 3);
                result = result + "万";
            } else if (number < 100000000) {
                result = String.valueOf(number);
                result = result.substring(0, result.length() - 4);
                result = result + "万";
            } else {
                result = String.valueOf(number);
                result = result.substring(0, result.length() - 8);
                result = result + "亿";
            }
            if (number < 10000) {
                result = result + "人安装";
            } else {
                result = result + "人安装";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String formatTime(long objectTime) {
        String dateStr = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // The input is seconds since the epoch, so it is scaled to milliseconds. The output uses
        // the device's default time zone.
        Date dt = new Date(objectTime * 1000L);
        dateStr = format.format(dt);
        return dateStr;
    }

    public static String formatTimeToMmDd(long objectTime) {
        String dateStr = "";
        // Despite the name, this outputs the full date and time, to the second, from epoch
        // seconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dt = new Date(objectTime * 1000L);
        dateStr = format.format(dt);
        return dateStr;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone into epoch milliseconds. The result is
     * milliseconds, not the seconds the formatters above take. Unparseable text gives 0.
     */
    public static long formatTimeToMS(String objectTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long dateLong = 0;
        try {
            dateLong = format.parse(objectTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateLong;
    }

    public static String formatTimeToMmDd(String objectTime) {
        // Empty or unparseable input gives "" rather than an exception.
        if (TextUtils.isEmpty(objectTime)) {
            return "";
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long dateLong = 0;
        try {
            dateLong = format.parse(objectTime).getTime();
        } catch (ParseException e) {
            return "";
        }
        Calendar cal0 = Calendar.getInstance();
        cal0.setTimeInMillis(dateLong);
        int year = cal0.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which is why month + 1 is printed below.
        int month = cal0.get(Calendar.MONTH);
        int day = cal0.get(Calendar.DATE);

        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(System.currentTimeMillis());
        // Within the current calendar year the year is left out ("M月D日"). Any other year gives the
        // "Y年M月D日" form.
        if (cal0.get(Calendar.YEAR) == cal1.get(Calendar.YEAR)) {
            return (month + 1) + "月" + day + "日";
        } else {
            return year + "年" + (month + 1) + "月" + day + "日";
        }
    }

    //根据手机分辨率从px的单位转成dp
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest value for positive input. At
        // density 2.0, 15 px gives 7.5 + 0.5, which truncates to 8 dp.
        return (int) (pxValue / scale + 0.5f);
    }


    //根据手机分辨率从dip的单位转成px
    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // At density 1.5, 10 dp gives 15.0 + 0.5, which truncates to 15 px.
        return (int) (dipValue * scale + 0.5f);
    }

    //根据字体缩放比例从sp的单位转成px
    public static int sp2px(Context context, float spValue) {
        // This uses scaledDensity, so the user's font-size setting is included as well as screen
        // density.
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }

    //把string资源里的百分号占位符，%s或者%d用数字或者字符串替代
    // format格式
    public String formatString(Context cx, String param, int resourceid) {
        String tmpStr = cx.getResources().getString(resourceid);
        return String.format(tmpStr, param);
    }

    public static String getOneIPV4() {
        List<String> IPs = new ArrayList<String>();
        // Used as the return value when no address is found or the interface scan fails.
        String ips = "ip get failed";

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Only IPv4 addresses that are not loopback are collected. The first one found
                    // in enumeration order is returned.
                    if ((inetAddress instanceof Inet4Address)
                            && ! inetAddress.isLoopbackAddress()) {
                        IPs.add(inetAddress.getHostAddress());
                    }
                }
            }
        } catch (SocketException ex) {

        }

        if (IPs.size() > 0) {
            ips = IPs.get(0);
        }

        return ips;
    }


    /**
     * 获取所有ip
     */
    public static String getAllIP() {
        // Unlike getOneIPV4, this keeps every address, including loopback and IPv6.
        List<String> IPs = new ArrayList<String>();
        StringBuffer ips = new StringBuffer();

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    IPs.add(inetAddress.getHostAddress());
                }
            }
        } catch (SocketException ex) {

        }

        int size = IPs.size();
        // Addresses are joined with ";" and no trailing separator. An empty result or a scan
        // failure gives "ip get failed".
        if (size > 0) {
            for(int i = 0; i < size ;i++){
                ips.append(IPs.get(i));
                if (i != size - 1) {
                    ips.append(";");
                }
            }
            return ips.toString();
        }

        return "ip get failed";
    }

    public static String md5s(String s) {
        MessageDigest digest;
        String result = "";
        try {
            digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input hashes according to
            // that encoding.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer("");
            for (int i = 0; i < messageDigest.length; i++) {
                int tempInt = messageDigest[i];
                // Bytes are signed in Java, so adding 256 maps -128..-1 to 128..255 before hex
                // conversion.
                if (tempInt < 0) {
                    tempInt += 256;
                }
                // Single-digit values get a leading zero, so each byte is exactly two hex
                // characters and the digest is 32 characters long.
                if (tempInt < 16) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(tempInt));
            }
            result = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        return result;
    }
}
