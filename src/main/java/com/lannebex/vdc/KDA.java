package com.lannebex.vdc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives the store file's AES key from the hashed device id.
 */
public final class KDA {

    private KDA() {
    }

    // A 256-bit key: the SHA-256 digest of the hash text.
    public static byte[] deriveKeyBlocks(String deviceIdHash) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(deviceIdHash.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
