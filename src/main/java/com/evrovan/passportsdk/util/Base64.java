/*
 * Delegates to android.util.Base64: encode never inserts line breaks, while decode, using DEFAULT,
 * also accepts text that contains them.
 */
package com.evrovan.passportsdk.util;

/**
 * Base64 text of the bytes EncryptTool exchanges, on one line without wrapping.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * Throws IllegalArgumentException when the text is not Base64.
     */
    public static byte[] decode(String data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }
}
