/*
 * Stand-in for the TelviNex SDK (com.telvinex.AppPlayerCommonFeatures.APPCommonPlayerControlHelper):
 * creates a player engine.
 */
package com.telvinex.AppPlayerCommonFeatures;

import android.content.Context;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;

public class APPCommonPlayerControlHelper {

    public static VOCommonPlayer createPlayer(Context context, VO_OSMP_PLAYER_ENGINE engine) {
        return new VOCommonPlayer(context);
    }
}
