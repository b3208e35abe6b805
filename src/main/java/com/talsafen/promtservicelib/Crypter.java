package com.talsafen.promtservicelib;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CFB8 mode with no padding, so the ciphertext is as long as the UTF-8 bytes of the
 * text. encrypt and decrypt re-init the one shared Cipher on every call, so calls on one
 * Crypter must not run at the same time.
 */
class Crypter {
    private byte[] iv = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15
    };
    /* AES-256 key (placeholder) */
    byte[] key = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    private SecretKeySpec keSpec;
    private Cipher cipher;

    public Crypter() {
        try {
            keSpec = new SecretKeySpec(key, "AES");
            cipher = Cipher.getInstance("AES/CFB8/NoPadding");
        } catch (Exception ignored) {
        }
    }

    public String decrypt(byte[] crypted) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        cipher.init(Cipher.DECRYPT_MODE, keSpec, new IvParameterSpec(iv));
        return new String(cipher.doFinal(crypted), "UTF8");
    }

    public byte[] encrypt(String plain) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        cipher.init(Cipher.ENCRYPT_MODE, keSpec, new IvParameterSpec(iv));
        return cipher.doFinal(plain.getBytes("UTF8"));
    }
}
