/*
 * Encrypts and decrypts strings with AES/ECB/PKCS5Padding. The key is the 16-byte MD5 digest of a
 * password, so the same password always gives the same 128-bit key. Ciphertext is carried as text
 * by the nested Base64Codec: an unpadded base64 variant that escapes 'i', '+' and '/' as "ia",
 * "ib" and "ic", so its output holds only letters and digits. decryptSSO reverses encryptSSO only
 * when both calls use the same password.
 */
package com.evrovan.passportsdk.util;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EnOrDecryped {
    public final static String KEY_MD5 = "MD5";
    public static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Decodes content with Base64Codec, decrypts it, and reads the plaintext as UTF-8. A wrong
     * password normally makes doFinal throw on the padding check.
     */
    public static String decryptSSO(String content, String password) throws Exception {
        Key key = deriveKey(password);
        String algorithm = "AES/ECB/PKCS5Padding";
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] result = cipher.doFinal(Base64Codec.decode(content.toCharArray()));
        return new String(result, DEFAULT_CHARSET);
    }

    public static String encryptSSO(String content, String password) throws Exception {
        Key key = deriveKey(password);
        String algorithm = "AES/ECB/PKCS5Padding";
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // The plaintext is encoded as UTF-8 before encryption, which matches the UTF-8 decoding in
        // decryptSSO.
        byte[] buffer = cipher.doFinal(content.getBytes(DEFAULT_CHARSET));
        return Base64Codec.encode(buffer).toString();
    }

    /**
     * MD5 always yields 16 bytes, a length SecretKeySpec accepts for an AES-128 key.
     */
    private static Key deriveKey(String password) throws Exception {
        return new SecretKeySpec(encryptMD5_Byte(password), "AES");
    }

    public static byte[] encryptMD5_Byte(String data) throws Exception {
        MessageDigest md5;
        md5 = MessageDigest.getInstance(KEY_MD5);
        md5.update(data.getBytes(DEFAULT_CHARSET));
        return md5.digest();
    }

    private static class Base64Codec {

        /**
         * Standard base64 alphabet, where each character's index is its 6-bit value.
         */
        private static char[] BASE64_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

        /**
         * Filled in the static block with each alphabet character's index. All other characters
         * map to 0.
         */
        private static byte[] DECODE_TABLE = new byte[256];

        static {
            for (int i = 0; i < BASE64_CHARS.length; i++) {
                DECODE_TABLE[BASE64_CHARS[i]] = (byte) i;
            }
        }

        /**
         * Shifts bytes into accum 8 bits at a time and emits one character for every 6 bits
         * collected; no '=' padding is written. Example: bytes 0x4D 0x61 give groups 19 ('T') and
         * 22 ('W'). The 4 leftover bits 0001 are then shifted to 000100 = 4 ('E'), giving "TWE".
         */
        public static StringBuffer encode(byte[] data) {
            int buffPos = 0;
            int accum = 0;
            StringBuffer buff = new StringBuffer(data.length * 2);
            for (int i = 0; i < data.length; i++) {
                accum = (accum << 8) | (data[i] & 0xFF);
                buffPos += 8;

                while (buffPos > 5) {
                    // Reads the top 6 of the buffPos pending bits. The mask that follows keeps
                    // only the bits still pending, so accum stays below 2^buffPos and cannot
                    // overflow.
                    char c = BASE64_CHARS[(accum >> (buffPos -= 6))];
                    // 'i' itself is escaped too, so decode can treat every 'i' followed by a, b or
                    // c as the start of an escape.
                    buff.append(c == 'i' ? "ia" : c == '+' ? "ib" : c == '/' ? "ic" : c);
                    accum &= (1 << buffPos) - 1;
                }
            }

            // Up to 4 leftover bits are moved to the top of a final 6-bit group, with zeros below
            // them.
            if (buffPos > 0) {
                char c = BASE64_CHARS[accum << (6 - buffPos)];
                buff.append(c == 'i' ? "ia" : c == '+' ? "ib" : c == '/' ? "ic" : c);
            }

            return buff;
        }

        /**
         * Reverses encode. It unescapes "ia", "ib" and "ic", packs 6 bits per character, and
         * writes a byte whenever 8 bits have collected. Fewer than 8 bits left at the end are
         * dropped, which discards the zero fill encode added.
         */
        public static byte[] decode(char[] data) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream(data.length);
            int buffPos = 0;
            int accum = 0;
            for (int i = 0; i < data.length; i++) {
                char c = data[i];
                if (c == 'i') {
                    i++;
                    c = data[i];
                    if (c == 'a') {
                        c = 'i';
                    } else if (c == 'b') {
                        c = '+';
                    } else if (c == 'c') {
                        c = '/';
                    } else {
                        // If 'i' is followed by anything other than a, b or c, the index steps
                        // back and the 'i' is decoded as an ordinary character.
                        c = data[--i];
                    }
                }
                accum = (accum << 6) | DECODE_TABLE[c];
                buffPos += 6;
                while (buffPos > 7) {
                    // ByteArrayOutputStream.write keeps only the low 8 bits of the int it
                    // receives.
                    stream.write(accum >> (buffPos -= 8));
                    accum &= (1 << buffPos) - 1;
                }
            }
            return stream.toByteArray();
        }
    }
}
