/*
 * Crypto helpers: RSA key generation and decryption, plus AES decryption of Base64 text keyed by a
 * Base64 random key. Failures are reported by returning null.
 */
package com.hikvision.logisticscloud.util;

import android.text.TextUtils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class RSAUtils {
    private static String RSA = "RSA";

    /**
     * create RSA KeyPair Content
     *
     * @param keyLength
     * @return
     */
    public static KeyPair generateRSAKeyPair(int keyLength) {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(RSA);
            // keyLength is the modulus size in bits; only NoSuchAlgorithmException is caught.
            kpg.initialize(keyLength);
            return kpg.genKeyPair();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * RSA decrypt
     *
     * @param data
     * @param privateKey
     * @return the byte
     */
    public static byte[] decryptData(byte[] data, PrivateKey privateKey) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            // Any failure, such as a wrong key or bad padding, returns null.
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decrypts AES despite the class name. The key must Base64-decode to exactly 16 bytes
     * (AES-128), the ciphertext is Base64 too, and the plaintext is read as UTF-8. An empty key, a
     * wrong key length, or bad ciphertext or padding yields null.
     */
    public static String Decrypt(String str, String strRandomKey) {//随机字符串作为密钥
        try {
            if (TextUtils.isEmpty(strRandomKey)) {
                throw new Exception("secret is null");
            }
            byte[] raw = Base64Utils.decode(strRandomKey);
            if (raw.length != 16) {
                throw new Exception("secret length is not 16");
            }
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] encrypted = Base64Utils.decode(str);
            try {
                byte[] original = cipher.doFinal(encrypted);
                return new String(original, "utf-8");
            } catch (Exception e) {
                System.out.println(e);
                return null;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
