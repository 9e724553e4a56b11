/*
 * Lets a player list its audio tracks, report the playing one and switch it.
 */
package fi.lanrovia.hbx.mediaplayer;

import java.util.List;

public interface AudioTrackCapability {
    List<LocalizedAsset> getAvailableAudioTracks();
    LocalizedAsset getCurrentAudioTrack();
    void setCurrentAudioTrack(LocalizedAsset asset);
}
