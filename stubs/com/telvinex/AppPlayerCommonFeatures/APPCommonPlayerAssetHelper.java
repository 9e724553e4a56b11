/*
 * Stand-in for the TelviNex SDK's asset helper (com.telvinex.AppPlayerCommonFeatures.
 * APPCommonPlayerAssetHelper): the audio and subtitle tracks of the engine's opened source, two of
 * each, named "code-name". A selection takes effect on commit, which the engine reports as
 * EVENT_AUDIOCHANGED or EVENT_SUBTITLECHANGED. The playing subtitle is -1 while subtitles are off.
 */
package com.telvinex.AppPlayerCommonFeatures;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOCommonPlayerAssetSelection.VOOSMPAssetProperty;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_STATE;

public class APPCommonPlayerAssetHelper {

    public enum AssetType {
        Asset_Audio, Asset_Subtitle
    }

    public enum AssetStatus {
        Asset_Playing
    }

    private static final String[] AUDIO = {"fi-Suomi", "en-English"};
    private static final String[] SUBTITLES = {"fi-Suomi", "sv-Svenska"};

    private final VOCommonPlayer player;
    private int audio;
    private int subtitle;
    private int selectedAudio = -1;
    private int selectedSubtitle = -1;

    APPCommonPlayerAssetHelper(VOCommonPlayer player) {
        this.player = player;
    }

    private String[] tracks(AssetType type) {
        if (player.getPlayerState() == VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZED) {
            return new String[0];
        }
        return type == AssetType.Asset_Audio ? AUDIO : SUBTITLES;
    }

    public int getAssetCount(AssetType type) {
        return tracks(type).length;
    }

    public VOOSMPAssetProperty getAssetProperty(AssetType type, int index) {
        return new VOOSMPAssetProperty(type == AssetType.Asset_Audio ? "audio" : "subtitle", tracks(type)[index]);
    }

    public int getAssetIndex(AssetType type, AssetStatus status) {
        if (type == AssetType.Asset_Audio) {
            return audio;
        }
        return player.isSubtitleEnabled() ? subtitle : -1;
    }

    public void selectAsset(AssetType type, int index) {
        if (index < 0 || index >= tracks(type).length) {
            throw new IllegalStateException("No " + type + " asset " + index);
        }
        if (type == AssetType.Asset_Audio) {
            selectedAudio = index;
        } else {
            selectedSubtitle = index;
        }
    }

    public VO_OSMP_RETURN_CODE commitSelection() {
        if (selectedAudio >= 0) {
            audio = selectedAudio;
            player.report(UIPlayer.APP_UI_EVENT_ID.EVENT_AUDIOCHANGED);
        }
        if (selectedSubtitle >= 0) {
            subtitle = selectedSubtitle;
            player.report(UIPlayer.APP_UI_EVENT_ID.EVENT_SUBTITLECHANGED);
        }
        selectedAudio = -1;
        selectedSubtitle = -1;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }
}
