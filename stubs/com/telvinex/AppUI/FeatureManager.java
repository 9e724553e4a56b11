/*
 * Stand-in for the TelviNex SDK (com.telvinex.AppUI.FeatureManager): sets up DRM on a player. The
 * stand-in engine decrypts nothing, so the DRM set-up only records the player.
 */
package com.telvinex.AppUI;

import android.content.Context;

import com.telvinex.OSMPPlayer.VOCommonPlayer;

public class FeatureManager {
    private static FeatureManager instance;
    private VOCommonPlayer drmPlayer;

    private FeatureManager() {
    }

    public static synchronized FeatureManager getInstance(Context context) {
        if (instance == null) {
            instance = new FeatureManager();
        }
        return instance;
    }

    public void setupDRM(VOCommonPlayer player, Object downloader) {
        drmPlayer = player;
    }
}
