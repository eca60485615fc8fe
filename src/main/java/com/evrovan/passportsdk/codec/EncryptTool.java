/*
 * Turns strings into Base64 text and back through two native AES routines that take no key from
 * Java. A static block loads the native library once, when the class initialises. If the normal
 * load fails, it tries a copy under the app's files directory. encryptString and decryptString
 * rely on one of those loads having succeeded.
 */
package com.evrovan.passportsdk.codec;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.passportsdk.util.Base64;
import com.evrovan.passportsdk.util.ContextUtil;
import com.evrovan.plus.SogouPlus;

public class EncryptTool {

    private static native byte[] encryptAES(byte[] plainText);

    private static native byte[] decryptAES(byte[] cipherText);

    static {
        try {
            System.loadLibrary("sogouupdcore");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            SogouPlus.onException(e);
            // Fall back to a copy of the library in the app's files directory
            Context context = ContextUtil.getAppContext();
            if (context != null) {
                try {
                    // Device-protected storage stays readable before the user first unlocks the
                    // device, so the fallback path resolves there when the call exists.
                    context = context.createDeviceProtectedStorageContext();
                } catch (NoSuchMethodError e1) {
                    // Not available on older platforms; keep the app context
                }
                String libPath = context.getFilesDir().getAbsolutePath() + "/.dict/libsogouupdcore.so";
                try {
                    System.load(libPath);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    SogouPlus.onException(throwable);
                }
            }
        }
    }

    public static String encryptString(String plainText) {
        if (TextUtils.isEmpty(plainText)) {
            return null;
        }
        // getBytes here and new String in decryptString both use the platform default charset, so
        // a round trip holds while that charset stays the same. A null native result is returned
        // as null.
        byte[] encryptBytes = encryptAES(plainText.getBytes());
        if (encryptBytes == null) {
            return null;
        }
        return Base64.encode(encryptBytes);
    }

    public static String decryptString(String cipherText) {
        if (TextUtils.isEmpty(cipherText)) {
            return null;
        }
        byte[] decryptBytes = decryptAES(Base64.decode(cipherText));
        if (decryptBytes == null) {
            return null;
        }
        return new String(decryptBytes);
    }
}
