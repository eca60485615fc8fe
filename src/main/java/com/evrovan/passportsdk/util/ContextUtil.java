package com.evrovan.passportsdk.util;

import android.content.Context;

import java.lang.reflect.Method;

public final class ContextUtil {
    private static Context appContext = null;

    /**
     * 通过反射在 ActivityThread 内获取当前程序的 Application对象，作为app的context。
     */
    public static Context getAppContext() {
        if (appContext == null) {
            synchronized (ContextUtil.class) {
                if (appContext == null) {
                    try {
                        Class<?> activityThreadClazz = Class
                                .forName("android.app.ActivityThread");

                        Method method1_base = activityThreadClazz
                                .getDeclaredMethod("currentActivityThread");

                        Object activityThread = method1_base.invoke(null);

                        if (activityThread != null) {
                            Method method_getApplication = activityThreadClazz
                                    .getDeclaredMethod("getApplication");
                            appContext = (Context) method_getApplication.invoke(activityThread);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return appContext;
    }
}
