/*
 * Stand-in for the TelviNex SDK's player front (com.telvinex.AppPlayerCommonFeatures.UIPlayer): it
 * creates the engine (VOCommonPlayer), passes the source URL and the play, pause, stop and seek
 * calls to it, and hands the engine's events to its APPUIEventListener. No rendering: the play view
 * and the analytics display type are only kept.
 */
package com.telvinex.AppPlayerCommonFeatures;

import android.content.Context;
import android.view.SurfaceView;

import com.telvinex.AppBehavior.AppBehaviorManager;
import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_DISPLAY_TYPE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_STATE;

public class UIPlayer {

    public enum APP_UI_EVENT_ID {
        EVENT_VIDEOSIZE_CHANGED, EVENT_SURFACECREATED, EVENT_SURFACECHANGED, EVENT_PLAYCOMPLETE,
        EVENT_SUBTITLE_AVAILABLE, EVENT_VIDEO_AVAILABLE, EVENT_BUFFERING_BEGIN, EVENT_BUFFERING_UPDATE,
        EVENT_PLAYER_PREPARED, EVENT_SUBTITLECHANGED, EVENT_AUDIOCHANGED
    }

    public interface APPUIEventListener {
        VO_OSMP_RETURN_CODE onEvent(APP_UI_EVENT_ID id, int arg1, int arg2, Object obj);
    }

    private final Context context;
    private AppBehaviorManager behavior;
    private VOCommonPlayer player;
    private APPCommonPlayerAssetHelper assetHelper;
    private APPUIEventListener listener;
    private SurfaceView playView;
    private VO_OSMP_DISPLAY_TYPE analyticsDisplayType = VO_OSMP_DISPLAY_TYPE.VO_OSMP_DISPLAY_NULL;

    public UIPlayer(Context context) {
        this.context = context;
    }

    public void setBehavior(AppBehaviorManager behavior) {
        this.behavior = behavior;
    }

    public void createPlayer() {
        player = APPCommonPlayerControlHelper.createPlayer(context, VO_OSMP_PLAYER_ENGINE.VO_OSMP_VOME2_PLAYER);
        player.setEventListener(listener);
        assetHelper = new APPCommonPlayerAssetHelper(player);
    }

    public VOCommonPlayer getCommplayer() {
        return player;
    }

    public APPCommonPlayerAssetHelper getAssetHelper() {
        return assetHelper;
    }

    public void setUIListener(APPUIEventListener listener) {
        this.listener = listener;
        if (player != null) {
            player.setEventListener(listener);
        }
    }

    public String getDRMUniqueIdentifier() {
        return player.getDRMUniqueIdentifier();
    }

    public void setPlayView(SurfaceView view) {
        playView = view;
    }

    public void setSurfaceChangeFinished() {
    }

    public void setAnalyticsDisplayType(VO_OSMP_DISPLAY_TYPE type) {
        analyticsDisplayType = type;
    }

    public void setPlayerURL(String url) {
        player.open(url);
    }

    public VO_OSMP_RETURN_CODE start() {
        return player.start();
    }

    public VO_OSMP_RETURN_CODE pause() {
        return player.pause();
    }

    public void stop() {
        player.stop();
    }

    public void seekTo(long position) {
        player.setPosition(position);
    }

    public VO_OSMP_STATE getPlayerState() {
        return player == null ? VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZED : player.getPlayerState();
    }

    public long getCurrentPosition() {
        return player.getPosition();
    }

    public long getLeftPosition() {
        return player.getMinPosition();
    }

    public long getRightPosition() {
        return player.getMaxPosition();
    }

    public void enableSubtitle(boolean enable) {
        player.enableSubtitle(enable);
    }

    public void destroyPlayer() {
        if (player != null) {
            player.destroy();
            player = null;
            assetHelper = null;
        }
    }
}
