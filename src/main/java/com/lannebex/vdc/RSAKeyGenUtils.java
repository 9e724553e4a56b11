/*
 * Generates an RSA key pair of a chosen size and writes each half as one-line base64 into
 * caller-supplied builders. Java encodes an RSA private key as PKCS#8, which is the form
 * RSACipherUtils.decryptWithPrivateKey parses.
 */
package com.lannebex.vdc;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

/**
 * Generates the device's RSA key pair and encodes it as base64 (X.509 public, PKCS#8 private).
 */
public final class RSAKeyGenUtils {

    public enum KeySize {
        /**
         * INVALID carries 0 bits and is turned away by KeyGenration before any generator is
         * created.
         */
        INVALID(0), RSA_1024(1024), RSA_2048(2048), RSA_4096(4096);

        public final int bits;

        KeySize(int bits) {
            this.bits = bits;
        }
    }

    private RSAKeyGenUtils() {
    }

    // Null for INVALID or when the platform has no RSA generator.
    public static KeyPair KeyGenration(KeySize keySize) {
        // A null size is treated like INVALID, so the caller must check for a null pair.
        if (keySize == null || keySize == KeySize.INVALID) {
            return null;
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // The bit length comes straight from the enum; for example, RSA_2048 gives a 2048-bit
            // modulus.
            generator.initialize(keySize.bits);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public static RSAErrorCode KeyPairObjToBase64(KeyPair keyPair, StringBuilder publicKey, StringBuilder privateKey) {
        if (keyPair == null || publicKey == null || privateKey == null) {
            return RSAErrorCode.INVALID_ARGUMENT;
        }
        // Both builders are appended to, not cleared, so they should be empty on entry or the key
        // text is glued to their old contents.
        publicKey.append(Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP));
        privateKey.append(Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP));
        return RSAErrorCode.OK;
    }
}
