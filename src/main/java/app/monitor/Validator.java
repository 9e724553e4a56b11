package app.monitor;

import android.text.TextUtils;

import app.util.DebugLog;

import com.lannebex.vdc.Monitor;

import java.util.Map;

/**
 * Static validator class with functions
 */
public class Validator {

    /**
     * Checks a value against the accepted range [-1..2^32-2]
     * @param key the name of value on error phrase
     * @param value value to be checked
     * @return {@code true} on success
     */
    public static boolean checkUnsigned32(final String key, final long value) {
        // Both bounds are inclusive: -1 and 4294967294 pass, while -2 and 4294967295 fail.
        if ( value < UNSIGNED_32_BIT_MIN_VALUE ||
                UNSIGNED_32_BIT_MAX_VALUE < value ) {
            DebugLog.logFailure(new StringBuilder().append("validation fail: ").append(key).append("=").append(value),
                    " can't be converted to unsigned integer", "c.f.a.b");
            return false;
        }
        return true;
    }

    /**
     * Checks a pair of values against the accepted range [-1..2^32-2]
     * @param value1 the first value to be checked
     * @param value2 the second value to be checked
     * @return {@code true} on success
     */
    public static boolean areUnsigned32( final long value1, final long value2 ) {
        // Uses the same bounds as checkUnsigned32 but logs nothing.
        final boolean isValidValue1 = ( value1 >= UNSIGNED_32_BIT_MIN_VALUE && value1 <= UNSIGNED_32_BIT_MAX_VALUE );
        final boolean isValidValue2 = ( value2 >= UNSIGNED_32_BIT_MIN_VALUE && value2 <= UNSIGNED_32_BIT_MAX_VALUE );
        return isValidValue1 && isValidValue2;
    }

    /**
     * Checks a value if it's not negative.
     * @param key the name of value on error phrase
     * @param value value to be checked
     * @return {@code true} in success
     */
    public static boolean checkNonNegative( String key, long value ) {
        // Zero passes this check.
        if (value < 0) {
            DebugLog.logFailure(new StringBuilder().append("validation fail: ").append(key).append("=").append(value),
                    " not positive", "c.f.a.b");
            return false;
        }
        return true;
    }

    /**
     * Checks an object if it is not {@code null}
     * @param key the name of object to be checked within error phrase
     * @param o the object to be checked
     * @return {@code true} for success
     */
    public static boolean checkNotNull(String key, Object o) {
        if ( o == null ) {
            android.util.Log.w(TAG, "validation fail: " + key + " is null");
            return false;
        }
        return true;
    }

    /**
     * Checks a string if it is not {@code null} or empty
     * @param key the name of string to be checked within error phrase
     * @param s the string to be checked
     * @return {@code true} for success
     */
    public static boolean checkNotEmpty(String key, String s) {
        if ( TextUtils.isEmpty(s) ) {
            android.util.Log.w(TAG, "validation fail: " + key + "=" + s + " is empty");
            return false;
        }
        return true;
    }

    /**
     * A null or empty map passes. Each key must equal a GenericAttributeKey by string form, or be
     * such a key whose getValue matches a constant's value. The first unmatched key fails the
     * whole map.
     */
    public static boolean checkGenericAttributes(Map map) {
        boolean keysMatch;
        if ( map != null ) {
            for ( Object sourceKey : map.entrySet() ) {
                keysMatch = false;
                for ( Monitor.GenericAttributeKey key : Monitor.GenericAttributeKey.values() ) {
                    if ( String.valueOf( key ).equals(String.valueOf( ((Map.Entry) sourceKey).getKey() )) ) {
                        keysMatch = true;
                    } else {
                        try {
                            // Keys that are not GenericAttributeKey throw here, and the comparison
                            // moves on to the next constant.
                            final Monitor.GenericAttributeKey k = (Monitor.GenericAttributeKey) ((Map.Entry) sourceKey).getKey();
                            keysMatch = k.getValue() == key.getValue();
                        } catch ( Exception ignore ) {
                            continue;
                        }
                    }
                    if ( keysMatch ) { break; }
                }
                if (!keysMatch) {
                    android.util.Log.w(TAG, "validation fail: genericAttributes key(s) not valid");
                    return false;
                }
            }
        }
        return true;
    }

    /** Lower bound of the accepted range */
    private static final long UNSIGNED_32_BIT_MIN_VALUE = -1;

    /** Upper bound of the accepted range */
    private static final long UNSIGNED_32_BIT_MAX_VALUE = 0xFFFFFFFFL - 1;

    private static final String TAG = "b";

}
