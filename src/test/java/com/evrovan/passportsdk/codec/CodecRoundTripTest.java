/*
 * Checks that the SDK's three ciphers give back their input. These are EncryptTool's string
 * cipher, EnOrDecryped's keyed SSO cipher and Algorithm's AES over raw key and IV bytes. Each test
 * encrypts, checks that the ciphertext hides or reshapes the input, then decrypts and compares.
 */
package com.evrovan.passportsdk.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrovan.passportsdk.util.EnOrDecryped;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CodecRoundTripTest {

    /**
     * The user JSON mixes ASCII with multi-byte UTF-8 text, so each round trip also shows that
     * non-ASCII characters survive.
     */
    private static final String USER = "{\"sgid\":\"AVr3x9\",\"userid\":\"alice@example.com\",\"uniqname\":\"爱丽丝\"}";

    @Test
    public void encryptToolRoundTripsThroughNativeLibrary() {
        String cipher = EncryptTool.encryptString(USER);
        assertFalse(cipher.contains("alice"));
        assertEquals(USER, EncryptTool.decryptString(cipher));
        // Empty input to encryption and null input to decryption both answer null rather than
        // throwing.
        assertNull(EncryptTool.encryptString(""));
        assertNull(EncryptTool.decryptString(null));
    }

    @Test
    public void ssoCipherRoundTripsWithItsOwnBase64Escapes() throws Exception {
        String plain = "client|com.example.app|" + USER + "|" + 1700000000000L;
        String cipher = EnOrDecryped.encryptSSO(plain, "secret-1");
        // 'i' stands for the escapes ia/ib/ic, so '+' and '/' never appear.
        assertFalse(cipher.contains("+") || cipher.contains("/"));
        assertTrue(cipher.matches(".*i[abc].*"));
        assertEquals(plain, EnOrDecryped.decryptSSO(cipher, "secret-1"));
        // The same plaintext under another key gives other ciphertext, so the key takes part in
        // the cipher and is not ignored.
        assertNotEquals(cipher, EnOrDecryped.encryptSSO(plain, "secret-2"));
    }

    @Test
    public void algorithmRoundTripsAndRefusesBadKey() {
        Algorithm algorithm = new Algorithm();
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        byte[] iv = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);
        byte[] data = USER.getBytes(StandardCharsets.UTF_8);
        byte[] cipher = algorithm.encryptAES(data, key, iv);
        assertEquals(80, cipher.length); // 69 bytes padded to whole 16-byte blocks
        assertArrayEquals(data, algorithm.decryptAES(cipher, key, iv));
        // A 5-byte key is no valid AES key length, and encryptAES answers null instead of
        // throwing.
        assertNull(algorithm.encryptAES(data, new byte[5], iv));
    }
}
