/*
 * Symmetric helper running the JCE cipher "AES/CBC/PKCS5Padding" with a caller-supplied key and
 * IV, so bytes from encryptAES come back through decryptAES only with the same key and IV pair.
 */
package com.evrovan.passportsdk.codec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Algorithm {

	/**
	 * The key must be 16, 24 or 32 bytes and the IV 16 bytes. Any failure, such as a wrong length
	 * or bad padding on decrypt, is printed and yields null.
	 */
	public byte[] encryptAES(byte[] data, byte[] aesKey, byte[] aesIv) {
		byte[] result = null;
		try {
			SecretKeySpec keySpec = new SecretKeySpec(aesKey, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			IvParameterSpec ivspec = new IvParameterSpec(aesIv);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivspec);
			result = cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public byte[] decryptAES(byte[] data, byte[] aesKey, byte[] aesIv) {
		byte[] result = null;
		try {
			SecretKeySpec keySpec = new SecretKeySpec(aesKey, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			IvParameterSpec ivspec = new IvParameterSpec(aesIv);
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivspec);
			result = cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
