package fi.lanrovia.hbx.mediaplayer.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import fi.lanrovia.hbx.mediaplayer.TelviNexMediaPlayerService;

/**
 * Device identity: the serial is the player's DRM identifier, which the player service also
 * saves as the device's VCAS UUID.
 */
public final class Security {

    private Security() {
    }

    public static String getSerial(Context context) {
        return TelviNexMediaPlayerService.getPlayerUUID(context);
    }

    public static void setCUID(Context context, String cuid) {
        TelviNexMediaPlayerService.setPlayerCUID(context, cuid);
    }

    public static String getMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
