/*
 * Lets a player list its subtitle tracks, report the shown one and switch it.
 */
package fi.lanrovia.hbx.mediaplayer;

import java.util.List;

public interface SubtitleCapability {
    List<LocalizedAsset> getAvailableSubtitleTracks();
    LocalizedAsset getCurrentSubtitleTrack();
    void setCurrentSubtitleTrack(LocalizedAsset asset);
}
