package com.lannebex.vdc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.TrafficStats;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import app.monitor.EventLog;
import app.monitor.ReportSource;

import app.util.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

public class MonitorUtils {

    /**
     * Selects where parseVersionCode puts the third dotted part: APPLICATION shifts it into the
     * second-lowest byte, and CONFIGURATION leaves it unshifted in the lowest byte.
     */
    public enum VersionScope {
        CONFIGURATION,
        APPLICATION
    }

    /**
     * Maps negatives and anything above 4294967294 to 4294967294, so the result fits an unsigned
     * 32-bit field; for example -1 and 4294967295 both become 4294967294, while 42 comes back
     * unchanged.
     */
    public static long clampUnsignedInt(long value) {
        return (value < 0 || value > 4294967294L) ? 4294967294L : value;
    }

    /**
     * Computes 32-bit FNV-1a over the UTF-16 chars: start from the offset basis, XOR in each char,
     * multiply by the FNV prime and keep the low 32 bits; the multiply runs in long arithmetic, so
     * the mask is what gives 32-bit wraparound. Example: "a" gives 2166136261 ^ 97 = 2166136228,
     * and multiplying by 16777619 and masking gives 3826002220; an empty string returns
     * 2166136261.
     */
    public static long fnv1aHash(String text) {
        int length = text.length();
        long hash = 2166136261L;
        for (int i = 0; i < length; i++) {
            hash = 16777619 * ((hash ^ text.charAt(i)) & 4294967295L) & 4294967295L;
        }
        return Math.abs(hash);
    }

    public static String getAgentVersion() {
        String version = DebugLog.startBuilder("2.7.0.").append(BuildConfig.JENKINS_BUILD_VERSION).toString();
        DebugLog.logDebug("AgentVersion=", version);
        return version;
    }

    public static String getAppVersion(Context context) {
        String version;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // Joins version name and version code with a dot, e.g. name "1.4" and code 12 give
            // "1.4.12"; if the package cannot be found the result is "0".
            version = packageInfo.versionName + "." + packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MonitorUtils", "Can't detect parent app version", e);
            version = "0";
        }
        DebugLog.logDebug("AppVersion=", version);
        return version;
    }

    public static String getAppVersionName(Context context) {
        String versionName;
        try {
            // Unlike getAppVersion, this returns only the version name and catches any exception,
            // falling back to an empty string.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e("MonitorUtils", "getAppVersion() Error get app version", e);
            versionName = "";
        }
        return versionName;
    }

    public static String getBuildVersion() {
        return BuildConfig.JENKINS_BUILD_VERSION;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), "android_id");
    }

    public static String getIpAddress() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress nextElement = inetAddresses.nextElement();
                    if (!nextElement.isLoopbackAddress() && (nextElement instanceof Inet4Address)) {
                        return nextElement.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MonitorUtils", "IP Address detection error", e);
        }
        return "0.0.0.0";
    }

    public static long ipAddressToLong(String ipAddress) {
        if (!TextUtils.isEmpty(ipAddress)) {
            String[] split = ipAddress.split("\\.");
            if (4 == split.length) {
                try {
                    return packVersionBytes(new long[]{Long.parseLong(split[0]), Long.parseLong(split[1]), Long.parseLong(split[2]), Long.parseLong(split[3])});
                } catch (NumberFormatException e) {
                    Log.e("MonitorUtils", "Error while converting ip address to int", e);
                    return 0L;
                }
            }
            return 0L;
        }
        return 0L;
    }

    /**
     * Copies the device-wide TrafficStats counters into a new ReportSource at the moment of the
     * call; the two error fields are set to 0 rather than read from the system.
     */
    public static ReportSource getTrafficStats() {
        ReportSource reportSource = new ReportSource();
        reportSource.totalTxPackets = TrafficStats.getTotalTxPackets();
        reportSource.totalTxBytes = TrafficStats.getTotalTxBytes();
        reportSource.totalRxPackets = TrafficStats.getTotalRxPackets();
        reportSource.totalRxErrors = 0L;
        reportSource.totalRxBytes = TrafficStats.getTotalRxBytes();
        TrafficStats.getMobileTxPackets();
        reportSource.mobileTxBytes = TrafficStats.getMobileTxBytes();
        reportSource.mobileRxPackets = TrafficStats.getMobileRxPackets();
        reportSource.mobileRxErrors = 0L;
        reportSource.mobileRxBytes = TrafficStats.getMobileRxBytes();
        return reportSource;
    }

    /**
     * Returns the placeholder when no interface qualifies, when the chosen interface reports no
     * hardware address, or when a SocketException occurs.
     */
    public static String getMacAddress() {
        String str = "00:00:00:00:00:00";
        try {
            Iterator it = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();
            NetworkInterface networkInterface;
            // takes the first interface that is up, not loopback and not "dummy0"
            do {
                if (!it.hasNext()) {
                    return str;
                }
                networkInterface = (NetworkInterface) it.next();
            } while (!networkInterface.isUp() || networkInterface.getName().equalsIgnoreCase("dummy0") || networkInterface.isLoopback());
            networkInterface.getName();
            byte[] hardwareAddress = networkInterface.getHardwareAddress();
            // Only the first qualifying interface is examined; if it has no hardware address the
            // search does not go on to later interfaces.
            if (hardwareAddress == null) {
                return str;
            }
            // Each byte prints as two uppercase hex digits followed by a colon, and a negative
            // byte prints as its unsigned value, so the bytes 0x0A and 0xFF give "0A:FF:" before
            // the trim below.
            StringBuilder sb = new StringBuilder();
            for (byte b : hardwareAddress) {
                sb.append(String.format("%02X:", Byte.valueOf(b)));
            }
            // Removes the colon left by the last byte; the length check keeps an empty hardware
            // address from throwing.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            str = sb.toString();
        } catch (SocketException e) {
            Log.e("MonitorUtils", "Can't get MAC address", e);
        }
        return str;
    }

    /**
     * Rounds to the nearest whole second with halves going up: 1499 ms gives 1 and 1500 ms gives
     * 2.
     */
    public static long millisToSeconds(long millis) {
        return Math.round(millis / 1000.0d);
    }

    /**
     * Packs a language tag into two codes with the first char in the lowest byte: codes[0] comes
     * from the first two chars, and codes[1] from the first three, or is 0 when the tag has
     * exactly two chars. "en" gives {101 | 110<<8 = 28261, 0}, and "eng" gives {28261, 28261 |
     * 103<<16 = 6778469}; chars past the third are ignored.
     */
    public static long[] encodeLanguageCode(String language) {
        long[] codes;
        // Null, empty or one-char input is reported as wrong params and replaced by the codes of
        // "un" and "und", so callers still receive two values.
        if (TextUtils.isEmpty(language) || language.length() < 2) {
            EventLog.logWrongParams(EventLog.getCallerNameSnakeCase(), DebugLog.concat("audioLanguage:", language));
            codes = new long[2];
            codes[0] = Character.codePointAt("un", 0) | (Character.codePointAt("un", 1) << 8);
            codes[1] = Character.codePointAt("und", 0) | (Character.codePointAt("und", 1) << 8) | (Character.codePointAt("und", 2) << 16);
        } else if (language.length() == 2) {
            codes = new long[2];
            codes[0] = Character.codePointAt(language, 0) | (Character.codePointAt(language, 1) << 8);
            codes[1] = 0;
        } else {
            codes = new long[2];
            codes[0] = Character.codePointAt(language, 0) | (Character.codePointAt(language, 1) << 8);
            codes[1] = Character.codePointAt(language, 0) | (Character.codePointAt(language, 1) << 8) | (Character.codePointAt(language, 2) << 16);
        }
        return codes;
    }

    // Packs up to four values into one number, the first one in the highest byte.
    public static long packVersionBytes(long[] parts) {
        if (parts == null || parts.length <= 0) {
            return 0L;
        }
        // Example: {2, 7, 0, 15} gives 2<<24 | 7<<16 | 0<<8 | 15 = 34013199, and {1, 2} gives
        // 16908288 with the two low bytes left at 0; entries past the fourth are ignored.
        long packed = parts[0] << 24;
        if (2 <= parts.length) {
            packed |= parts[1] << 16;
        }
        int i = 3;
        if (i <= parts.length) {
            packed |= parts[2] << 8;
        }
        return 4 <= parts.length ? packed | parts[3] : packed;
    }

    /**
     * Returns null when the provider is disabled or has no last fix, or when the call throws
     * SecurityException (location permission not granted) or IllegalArgumentException (unknown
     * provider), so callers must handle null.
     */
    public static Location findLastKnownLocation(LocationManager locationManager, String provider) {
        Location location = null;
        try {
            if (locationManager.isProviderEnabled(provider)) {
                location = locationManager.getLastKnownLocation(provider);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e("MonitorUtils", "Cannot access Provider " + provider, e);
        }
        return location;
    }

    /**
     * Returns 0 for null, empty or non-numeric input, so a real 0 and a failed parse look the same
     * to the caller.
     */
    public static long parseLongValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0L;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            Log.e("MonitorUtils", "Error while converting ip address to int", e);
            return 0L;
        }
    }

    /**
     * Builds major<<24 | minor<<16 and then places the third part by scope: "3.1.20" gives
     * 50402304 for APPLICATION (20<<8) and 50397204 for CONFIGURATION (20 unshifted). A fourth
     * part is ORed into the lowest byte. Each part is parsed on its own, so a non-numeric part is
     * logged and counts as 0 while the others still count; versionScope is read only when there
     * are at least three parts.
     */
    public static long parseVersionCode(String version, VersionScope versionScope) {
        long code = 0;
        if (TextUtils.isEmpty(version)) {
            return 0;
        }
        String[] split = version.split("\\.");
        // A string made only of dots, such as "..", splits into an empty array because trailing
        // empty strings are dropped, so this guard returns 0 before split[0] is read.
        if (split.length <= 0) {
            return 0;
        }
        int length = split.length;
        try {
            code = 0 | (Long.parseLong(split[0]) << 24);
        } catch (NumberFormatException e) {
            Log.e("MonitorUtils", "Can't get version major", e);
        }
        if (2 <= length) {
            try {
                code |= Long.parseLong(split[1]) << 16;
            } catch (NumberFormatException e) {
                Log.e("MonitorUtils", "Can't get version minor", e);
            }
        }
        if (3 <= length) {
            try {
                if (versionScope.equals(VersionScope.APPLICATION)) {
                    code |= Long.parseLong(split[2]) << 8;
                } else {
                    code |= Long.parseLong(split[2]);
                }
            } catch (NumberFormatException e) {
                Log.e("MonitorUtils", "Can't get version build_number", e);
            }
        }
        if (4 <= length) {
            try {
                return code | Long.parseLong(split[3]);
            } catch (NumberFormatException e) {
                Log.e("MonitorUtils", "Can't get version patch", e);
                return code;
            }
        }
        return code;
    }

    /**
     * URLEncoder produces form encoding, so each '+' it makes for a space is rewritten as %20, and
     * '-', '_', '.' and '*', which it leaves unescaped, are percent-encoded too: "a b-c.d" becomes
     * "a%20b%2Dc%2Ed". A literal '+' in the input is already %2B and is left alone, and null or
     * empty input is returned unchanged.
     */
    public static String urlEncode(String value) throws UnsupportedEncodingException {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        return URLEncoder.encode(value, "UTF-8").replaceAll("\\+", "%20").replaceAll("-", "%2D").replaceAll("_", "%5F").replaceAll("\\.", "%2E").replaceAll("\\*", "%2A");
    }
}
