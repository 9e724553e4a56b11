package com.lannebex.vdc;

/**
 * Results of the RSA helpers.
 */
public enum RSAErrorCode {
    OK, INVALID_ARGUMENT, INVALID_KEY, DECRYPTION_FAILED
}
