package com.apple.row.calls.Service;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption shared with the service API: the API-KEY header and the "data" of the API's
 * answers. Cipher text travels as Base64 text.
 */
public class EncryptionAES {

    private static final SecretKeySpec KEY = new SecretKeySpec("RowCallsApiKey16".getBytes(StandardCharsets.UTF_8), "AES");
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static String encryptString(String plain) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, KEY);
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text, or "" when the text is not Base64 of cipher text made with this key. */
    public static String decryptString(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, KEY);
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            return "";
        }
    }
}
