/*
 * Finds the process's Application object by calling android.app.ActivityThread methods through
 * reflection, and keeps it in a static field for later calls. Logger reads this value once, when
 * its class initializes.
 */
package com.evrovan.passportsdk.util;

import android.content.Context;

import java.lang.reflect.Method;

public final class ContextUtil {
    private static Context appContext = null;

    /**
     * 通过反射在 ActivityThread 内获取当前程序的 Application对象，作为app的context。
     */
    public static Context getAppContext() {
        // Double-checked lazy initialization. Once a Context is stored, later calls return it
        // without locking or reflection.
        if (appContext == null) {
            synchronized (ContextUtil.class) {
                if (appContext == null) {
                    try {
                        Class<?> activityThreadClazz = Class
                                .forName("android.app.ActivityThread");

                        Method currentActivityThreadMethod = activityThreadClazz
                                .getDeclaredMethod("currentActivityThread");

                        Object activityThread = currentActivityThreadMethod.invoke(null);

                        // If there is no current ActivityThread, or any reflection step throws
                        // (the exception is swallowed), appContext stays null. The next call then
                        // tries again.
                        if (activityThread != null) {
                            Method getApplicationMethod = activityThreadClazz
                                    .getDeclaredMethod("getApplication");
                            appContext = (Context) getApplicationMethod.invoke(activityThread);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return appContext;
    }
}
