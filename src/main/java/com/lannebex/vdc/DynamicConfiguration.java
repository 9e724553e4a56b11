package com.lannebex.vdc;

/**
 * Switches set at run time by the integrating application.
 */
public final class DynamicConfiguration {
    // When true, a bind also stores the SDK's own storage key (spk) beside the key the gateway returns.
    public static boolean storeStorageKey = false;
}
