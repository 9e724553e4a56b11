package com.lannebex.vdc;

/**
 * Switches set at run time by the integrating application.
 */
public final class DynamicConfiguration {
    // When true, a bind stores the SDK's own storage key instead of the key the gateway returns.
    public static boolean storeStorageKey = false;
}
