package com.lanravo.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored accounts file: AES-CBC under the SHA-256 of the key passed in, with a random
 * IV put before the cipher text, all in Base64.
 */
public class CryptoUtil {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_SIZE = 16;

    private final SecureRandom mRandom;

    public CryptoUtil() throws GeneralSecurityException {
        Cipher.getInstance(TRANSFORMATION); // fails here, not on first use, when AES is unavailable
        mRandom = new SecureRandom();
    }

    public String encryptPassword(String plain, String key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_SIZE];
        // A fresh random IV on every call, so the same password encrypts to different text each
        // time.
        mRandom.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // Layout: the 16-byte IV, then the cipher text. For example, a 10-byte password pads to
        // one 16-byte block, giving 32 bytes and 44 Base64 characters.
        byte[] output = Arrays.copyOf(iv, IV_SIZE + encrypted.length);
        System.arraycopy(encrypted, 0, output, IV_SIZE, encrypted.length);
        return Base64.encodeToString(output, Base64.NO_WRAP);
    }

    public String decryptPassword(String cipherText, String key) throws GeneralSecurityException {
        byte[] input = Base64.decode(cipherText, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is taken from the first 16 bytes. Shorter input makes IvParameterSpec throw
        // IllegalArgumentException, which is not a GeneralSecurityException.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(input, 0, IV_SIZE));
        return new String(cipher.doFinal(input, IV_SIZE, input.length - IV_SIZE), StandardCharsets.UTF_8);
    }

    // A device without an id gives a null key; it then stands for the empty string.
    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        // SHA-256 always yields 32 bytes, so the key is AES-256 whatever the length of the key
        // string.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((key != null ? key : "").getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
