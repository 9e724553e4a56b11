/*
 * Turns base64 RSA cipher text back into UTF-8 text with a base64 PKCS#8 private key. Each failing
 * stage maps to its own RSAErrorCode instead of throwing: arguments, then key parsing, then
 * decryption.
 */
package com.lannebex.vdc;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA decryption with the device's stored private key.
 */
public final class RSACipherUtils {

    private RSACipherUtils() {
    }

    // Decrypts base64 RSA/PKCS#1 cipher text with a base64 PKCS#8 key; the text goes to out.
    public static RSAErrorCode decryptWithPrivateKey(String cipherText, String privateKeyBase64, StringBuilder out) {
        // A null argument stops the call before any decoding, so out keeps its prior contents.
        if (cipherText == null || privateKeyBase64 == null || out == null) {
            return RSAErrorCode.INVALID_ARGUMENT;
        }
        PrivateKey key;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, and KeyFactory
            // throws a GeneralSecurityException for bytes that are not an RSA PKCS#8 key; both end
            // in INVALID_KEY.
            key = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(privateKeyBase64, Base64.NO_WRAP)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return RSAErrorCode.INVALID_KEY;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // out is appended to only after doFinal succeeds. With PKCS#1 padding the cipher text
            // must be exactly one key-sized block, for example 256 bytes for a 2048-bit key. A
            // wrong size, bad padding or bad base64 all end in DECRYPTION_FAILED.
            out.append(new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), StandardCharsets.UTF_8));
            return RSAErrorCode.OK;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return RSAErrorCode.DECRYPTION_FAILED;
        }
    }
}
