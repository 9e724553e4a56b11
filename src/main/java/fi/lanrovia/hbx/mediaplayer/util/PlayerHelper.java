package fi.lanrovia.hbx.mediaplayer.util;

import android.content.Context;

import fi.lanrovia.hbx.mediaplayer.LanroviaMediaPlayer;
import fi.lanrovia.hbx.mediaplayer.TelviNexServiceMediaPlayer;

public final class PlayerHelper {

    private PlayerHelper() {
    }

    /**
     * Radio plays through the player service in audio mode: setting the URI starts playback.
     */
    public static LanroviaMediaPlayer createRadioPlayer(Context context) {
        return new TelviNexServiceMediaPlayer(context, true);
    }
}
