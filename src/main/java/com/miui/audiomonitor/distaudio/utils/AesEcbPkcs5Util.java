/*
 * Wraps the JCA for AES keys and AES/ECB/PKCS5Padding encryption, plus Base64 text conversion
 * without line breaks. A key from generateKey is passed as raw bytes to encrypt and decrypt;
 * encryptBase64 and decryptBase64 only convert between bytes and Base64 text and do no
 * cryptography.
 */
package com.miui.audiomonitor.distaudio.utils;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding of the audio frames, and the Base64 form in which a key crosses the RPC.
 */
public final class AesEcbPkcs5Util {
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private AesEcbPkcs5Util() {
    }

    /**
     * Returns the encoded key bytes, bits / 8 long, e.g. 16 bytes for 128.
     */
    public static byte[] generateKey(int bits) throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(bits);
        return generator.generateKey().getEncoded();
    }

    public static byte[] encrypt(byte[] data, byte[] key) throws GeneralSecurityException {
        return crypt(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] decrypt(byte[] data, byte[] key) throws GeneralSecurityException {
        return crypt(Cipher.DECRYPT_MODE, data, key);
    }

    /**
     * A new Cipher per call, so no cipher state is shared between threads. With PKCS5 padding the
     * output length rounds up to the next 16 bytes: 100 bytes encrypt to 112, and 96 bytes also to
     * 112 because a full padding block is added. A wrong key or damaged input on decrypt usually
     * fails with BadPaddingException.
     */
    private static byte[] crypt(int mode, byte[] data, byte[] key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    public static String encryptBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Decodes Base64 text back to bytes; malformed input throws IllegalArgumentException.
     */
    public static byte[] decryptBase64(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }
}
