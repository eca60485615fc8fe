/*
 * Connectivity queries through ConnectivityManager. It answers whether any network is connected,
 * whether the active network is mobile or Wi-Fi, and gives a "wifi", "mobile" or "" label.
 * getNetType and isMobileConnected ask for the state of each network type and catch exceptions.
 * isMobileNotworkActive and isWifiActive look only at the active network. isWifi builds on
 * getNetType, so Wi-Fi is reported when both are connected.
 */
package com.evrovan.passportsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkUtil {
    private final static String TAG = NetworkUtil.class.getName();

    /**
     * Returns true if Internet access is available.
     *
     * @param context the application's context
     * @return true if data network is available, false otherwise
     */

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(final Context context) {

        // Scans every entry from getAllNetworkInfo and returns true at the first one in CONNECTED
        // state, logging its type name. A missing ConnectivityManager or a null list falls through
        // to false. A null context throws.
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            Log.d(TAG, "couldn't get connectivity manager");
        } else {
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            if (netInfo != null) {
                for (int i = 0; i < netInfo.length; i++) {
                    if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        Log.d(TAG, "network is available: " + netInfo[i].getTypeName());
                        return true;
                    }
                }
            }
        }
        Log.d(TAG, "network is not available");
        return false;
    }

    public static boolean isWifi(Context context) {
        // True only when getNetType returns "wifi". A null context or any error inside getNetType
        // gives "" and so false.
        return "wifi".equals(getNetType(context));
    }

    /**
     * 判断当前活动网络是否为移动网络
     */
    public static boolean isMobileNotworkActive(Context context) {


        // Looks only at the default active network. A connected mobile link that is not the active
        // network still gives false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null) {
                if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断当前活动网络是否为wifi
     */
    public static boolean isWifiActive(Context context) {
        // Same logic as isMobileNotworkActive, but for TYPE_WIFI. A null manager or no active
        // network gives false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null) {
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 判断网络链接状态
     *
     * @return "wifi"、"mobile"，均未连接时返回空串
     */
    public static String getNetType(Context context) {
        // A null context returns "" before any system service is touched.
        if (context == null) {
            return "";
        }
        try {
            // If ConnectivityManager is null, the calls below throw NullPointerException, which
            // the catch turns into "".
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            NetworkInfo.State wifi = null, mobile = null;

            if (wifiInfo != null) {
                wifi = wifiInfo.getState();

            }

            if (mobileInfo != null) {
                mobile = mobileInfo.getState();
            }

            // Wi-Fi is tested first, so when both types are connected the result is "wifi".
            if (wifi != null && wifi == NetworkInfo.State.CONNECTED) {
                return "wifi";
            } else if (mobile != null && mobile == NetworkInfo.State.CONNECTED) {
                return "mobile";

            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Only the CONNECTED state counts. CONNECTING or any other state returns false, as do a null
     * context, a missing mobile entry and lookup errors.
     */
    public static boolean isMobileConnected(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileInfo == null) {
                return false;
            }
            if (mobileInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
