// Stand-in for the Google Play Licensing library (LVL, not served): an Obfuscator that AES-encrypts values with a key
// derived from the salt, the package name and the device id, so cached values only decode on the same device.
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {

    private static final String KEYGEN_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final byte[] IV = {
            -93, 17, 64, 120, -5, 39, 88, -72, 3, 101, -40, 55, 14, -117, 92, 31 };
    /** Put before each value, so that a wrong key or foreign data is noticed on decoding. */
    private static final String HEADER = "com.android.vending.licensing.AESObfuscator-1|";

    private final Cipher encryptor;
    private final Cipher decryptor;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(KEYGEN_ALGORITHM);
            PBEKeySpec keySpec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
            SecretKey secret = new SecretKeySpec(factory.generateSecret(keySpec).getEncoded(), "AES");
            encryptor = Cipher.getInstance(CIPHER_ALGORITHM);
            encryptor.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(IV));
            decryptor = Cipher.getInstance(CIPHER_ALGORITHM);
            decryptor.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(IV));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    @Override
    public synchronized String obfuscate(String original, String key) {
        if (original == null)
            return null;
        try {
            byte[] plain = (HEADER + key + original).getBytes(StandardCharsets.UTF_8);
            return Base64.encodeToString(encryptor.doFinal(plain), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    @Override
    public synchronized String unobfuscate(String obfuscated, String key) throws ValidationException {
        if (obfuscated == null)
            return null;
        String plain;
        try {
            plain = new String(decryptor.doFinal(Base64.decode(obfuscated, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new ValidationException(e.getMessage() + ": " + obfuscated);
        }
        String prefix = HEADER + key;
        if (!plain.startsWith(prefix))
            throw new ValidationException("Header not found (invalid data or key): " + obfuscated);
        return plain.substring(prefix.length());
    }
}
