/*
 * Stand-in for the Facebook SDK's NativeProtocol (com.facebook.internal.NativeProtocol): what the
 * installed Facebook app (package com.facebook.katana) offers, read from the PackageManager. The
 * stand-in speaks one protocol version, 20121101. Like the real SDK (which keeps the application
 * context from its start-up), the static check uses the running application.
 */
package com.facebook.internal;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class NativeProtocol {

    public static final int PROTOCOL_VERSION_20121101 = 20121101;

    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    public static int getLatestAvailableProtocolVersionForService(int minimumVersion) {
        // Answers one fixed version; the SDK asks the installed app which protocol versions it
        // supports.
        if (minimumVersion > PROTOCOL_VERSION_20121101
                || !isAppInstalled(ActivityThread.currentApplication())) {
            return -1;
        }
        return PROTOCOL_VERSION_20121101;
    }

    public static Intent createPlatformServiceIntent(Context context) {
        if (!isAppInstalled(context)) {
            return null;
        }
        return new Intent("com.facebook.platform.PLATFORM_SERVICE")
                .setPackage(FACEBOOK_PACKAGE)
                .addCategory(Intent.CATEGORY_DEFAULT);
    }

    private static boolean isAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
