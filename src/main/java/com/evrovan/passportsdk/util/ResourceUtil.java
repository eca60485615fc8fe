/*
 * Resolves names through Resources.getIdentifier in the calling app's own package, so the result
 * depends on that app's resources at run time.
 */
package com.evrovan.passportsdk.util;

import android.content.Context;

/**
 * Looks up resources by name, so the SDK's code does not depend on an R class of its own.
 */
public class ResourceUtil {

    /**
     * Returns 0 when the app has no color of that name.
     */
    public static int getColorId(Context context, String name) {
        return context.getResources().getIdentifier(name, "color", context.getPackageName());
    }
}
