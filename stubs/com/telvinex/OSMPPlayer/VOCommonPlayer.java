/*
 * Stand-in for the TelviNex OSMP player SDK (com.telvinex.OSMPPlayer.VOCommonPlayer): the player
 * engine as a device without rendering. A source opened with a URL has two audio and two subtitle
 * tracks (see APPCommonPlayerAssetHelper) and accepts seeks. Starting needs a licence, and this
 * stand-in accepts no licence, so start() always answers VO_OSMP_ERR_LICENSE_FAIL. A licensed
 * engine would read the URL (an HLS playlist: live without #EXT-X-ENDLIST, duration from #EXTINF),
 * report EVENT_PLAYER_PREPARED and EVENT_VIDEO_AVAILABLE, advance its position and report
 * EVENT_PLAYCOMPLETE at the end of a VOD source.
 * open, setEventListener, report and isSubtitleEnabled join it to UIPlayer and the asset helper.
 */
package com.telvinex.OSMPPlayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceView;

import com.telvinex.AppPlayerCommonFeatures.UIPlayer;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SEI_INFO_FLAG;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_STATE;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class VOCommonPlayer {
    private static final String TAG = "VOCommonPlayer";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            position = duration;
            state = VO_OSMP_STATE.VO_OSMP_STATE_STOPPED;
            report(UIPlayer.APP_UI_EVENT_ID.EVENT_PLAYCOMPLETE);
        }
    };
    private UIPlayer.APPUIEventListener eventListener;
    private VO_OSMP_STATE state = VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZED;
    private boolean licensed;
    private String url;
    private boolean prepared;
    private boolean live;
    private long duration;
    private long position;
    private long runningSince;
    private boolean subtitleEnabled;

    public VOCommonPlayer(Context context) {
        this.context = context;
    }

    public void setLicenseContent(byte[] content) {
        licensed = false;
        Log.w(TAG, "Licence content of " + content.length + " bytes not accepted");
    }

    public String getDRMUniqueIdentifier() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes(("vcas:" + androidId).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public void open(String sourceUrl) {
        handler.removeCallbacks(completion);
        url = sourceUrl;
        prepared = false;
        position = 0;
        state = VO_OSMP_STATE.VO_OSMP_STATE_STOPPED;
    }

    public void setEventListener(UIPlayer.APPUIEventListener listener) {
        eventListener = listener;
    }

    public void report(final UIPlayer.APP_UI_EVENT_ID event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (eventListener != null) {
                    eventListener.onEvent(event, 0, 0, null);
                }
            }
        });
    }

    public VO_OSMP_STATE getPlayerState() {
        return state;
    }

    public VO_OSMP_RETURN_CODE start() {
        if (!licensed) {
            Log.w(TAG, "No licence: playback of " + url + " refused");
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_LICENSE_FAIL;
        }
        if (!prepared) {
            prepare(url);
        } else if (state != VO_OSMP_STATE.VO_OSMP_STATE_RUNNING) {
            run();
        }
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE pause() {
        if (state == VO_OSMP_STATE.VO_OSMP_STATE_RUNNING) {
            position = getPosition();
            handler.removeCallbacks(completion);
            state = VO_OSMP_STATE.VO_OSMP_STATE_PAUSED;
        }
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VO_OSMP_RETURN_CODE resume(SurfaceView view) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public void stop() {
        handler.removeCallbacks(completion);
        if (state != VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZED) {
            state = VO_OSMP_STATE.VO_OSMP_STATE_STOPPED;
        }
        position = 0;
    }

    public void destroy() {
        stop();
        url = null;
        eventListener = null;
        state = VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZED;
    }

    public boolean isLiveStreaming() {
        return live;
    }

    public long getDuration() {
        return duration;
    }

    public long getMinPosition() {
        return 0;
    }

    public long getMaxPosition() {
        return live ? getPosition() : duration;
    }

    public long getPosition() {
        if (state != VO_OSMP_STATE.VO_OSMP_STATE_RUNNING) {
            return position;
        }
        long now = position + SystemClock.elapsedRealtime() - runningSince;
        return live ? now : Math.min(now, duration);
    }

    public long setPosition(long to) {
        position = prepared && !live ? Math.max(0, Math.min(to, duration)) : Math.max(0, to);
        if (state == VO_OSMP_STATE.VO_OSMP_STATE_RUNNING) {
            run();
        }
        return position;
    }

    public Object getSEIInfo(long time, VO_OSMP_SEI_INFO_FLAG flag) {
        return null;
    }

    public void enableSubtitle(boolean enable) {
        subtitleEnabled = enable;
    }

    public boolean isSubtitleEnabled() {
        return subtitleEnabled;
    }

    private void run() {
        runningSince = SystemClock.elapsedRealtime();
        state = VO_OSMP_STATE.VO_OSMP_STATE_RUNNING;
        handler.removeCallbacks(completion);
        if (!live) {
            handler.postDelayed(completion, duration - position);
        }
    }

    private void prepare(final String source) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean endList = false;
                double seconds = 0;
                try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(source).openStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        if (line.startsWith("#EXTINF:")) {
                            seconds += Double.parseDouble(line.substring(8).split(",")[0]);
                        }
                        endList |= line.startsWith("#EXT-X-ENDLIST");
                    }
                } catch (IOException | NumberFormatException e) {
                    Log.w(TAG, "Cannot open " + source, e);
                    return;
                }
                final boolean isLive = !endList;
                final long length = (long) (seconds * 1000);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!source.equals(url)) {
                            return;
                        }
                        live = isLive;
                        duration = length;
                        prepared = true;
                        VOCommonPlayer.this.run();
                        report(UIPlayer.APP_UI_EVENT_ID.EVENT_PLAYER_PREPARED);
                        report(UIPlayer.APP_UI_EVENT_ID.EVENT_VIDEO_AVAILABLE);
                    }
                });
            }
        }).start();
    }
}
