/*
 * Computes MD5 digests as 32 lowercase hex characters and returns null instead of throwing on any
 * failure.
 */
package com.evrovan.passportsdk.util;

import java.security.MessageDigest;

/**
 * 计算md5值
 */
public class MD5 {
    /**
     * Lookup table indexed by nibble value 0..15.
     */
    private static final char[] hexChar = new char[]{'0', '1', '2', '3',
            '4', '5', '6', '7', '8', '9', 'a',
            'b', 'c', 'd', 'e', 'f'};

    /**
     * 计算字符串的md5值
     *
     * @param what 字符串
     * @return md5值
     */

    public static String hexdigest(String what) {
        try {
            // Uses the platform default charset, so non-ASCII text may hash differently than with
            // CommonUtil.String2MD5, which uses UTF-8. A null input is caught and returns null.
            return hexdigest(what.getBytes());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 计算数据的md5值
     *
     * @param data 数据
     * @return 返回md5值
     */

    public static String hexdigest(byte[] data) {
        try {
            MessageDigest mf = MessageDigest.getInstance("MD5");
            mf.update(data);
            byte[] cipherBytes = mf.digest();
            char[] cipherChars = new char[cipherBytes.length * 2];
            int k = 0;
            for (int i = 0; i < cipherBytes.length; i++) {
                byte b = cipherBytes[i];
                // Writes the high nibble first, then the low one, so byte 0xAB becomes 'a' then
                // 'b'. The mask before the shift stops sign extension.
                cipherChars[k++] = hexChar[(b & 0xf0) >>> 4];
                cipherChars[k++] = hexChar[b & 0xf];
            }
            return new String(cipherChars);
        } catch (Exception e) {
            return null;
        }
    }
}
