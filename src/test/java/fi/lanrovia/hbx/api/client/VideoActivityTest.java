/*
 * Drives the phone's live TV player in landscape through PlaybackTestSupport. pick opens
 * HomeActivity, loads channels and the programmes on now through EPGService, lets the app's
 * playback starter start an activity for the chosen channel and builds VideoActivity from that
 * intent. Tests then watch played for the stream the player service was started with, call the
 * surface callbacks by hand so the player opens its source, and wait on the channel message view
 * until its text ends with "1 (0)". They cover control visibility, zapping from the channel strip,
 * the play/pause key, session extension with a shifted clock, the audio and subtitle dialogs, and
 * channels refused for purchase or network type.
 */
package fi.lanrovia.hbx.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;


import fi.lanrovia.hbx.api.client.datasource.ChannelMediaRVAdapter;
import fi.lanrovia.hbx.api.client.ui.HomeActivity;
import fi.lanrovia.hbx.api.client.ui.VideoActivity;
import fi.lanrovia.hbx.api.hal.data.EPGService;

import java.time.Duration;
import java.util.List;

import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Live TV and its controls on the phone: a channel picked as the app does plays in VideoActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class VideoActivityTest extends PlaybackTestSupport {
    /** Home, the channels and their programmes on now loaded, a channel picked: the VideoActivity the app starts for it. */
    private VideoActivity pick(String term) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The fetch only queues a service start; await below delivers that intent to EPGService.
        EPGService.Companion.runFetchProgramsNowData(home);
        // Waits on ch-101's current programme whatever term is picked, so every pick starts from
        // the same loaded state.
        await(() -> holder().isChannelListLoaded() && channel("ch-101").getCurrentProgram() != null);
        // The starter starts the activity itself rather than returning the intent, so the intent
        // is read back from the shadow.
        home.getPlaybackStarter().createPlaybackIntent(channel(term));
        Intent video = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // Built from the app's own intent, so the activity sees the same extras the app passes.
        return Robolectric.buildActivity(VideoActivity.class, video).setup().get();
    }

    /**
     * Robolectric's fake surface holder does not call its callbacks by itself; calling
     * surfaceCreated on each registered callback is what lets the activity hand the surface on.
     */
    private static void surfaceCreated(VideoActivity video) {
        SurfaceView surface = video.findViewById(R.id.fullscreen_content);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    /** A finger's tap on that channel in the player's channel strip: its down and up given to the window. */
    private static void tap(VideoActivity video, String term) {
        // Only children laid out at the moment are searched; a channel scrolled out of the strip
        // is not tapped.
        RecyclerView strip = video.findViewById(R.id.hlist_live_tv);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View item = strip.getChildAt(i);
            if (((ChannelMediaRVAdapter.ChannelViewHolder) strip.getChildViewHolder(item)).getChannelMedia().getChannelTerm().equals(term)) {
                // Aims at the item's centre in window coordinates, e.g. an item at (200, 600)
                // sized 120 by 80 is tapped at (260, 640).
                int[] at = new int[2];
                item.getLocationInWindow(at);
                fingerTap(video.getWindow().getDecorView(), at[0] + item.getWidth() / 2f, at[1] + item.getHeight() / 2f);
            }
        }
    }

    private static String message(VideoActivity video) {
        return ((TextView) video.findViewById(R.id.channel_message)).getText().toString();
    }

    @Test
    public void aChannelPickedPlaysInVideoActivityUpToTheLicenceError() throws Exception {
        VideoActivity video = pick("ch-101");
        await(() -> played != null);
        // Matches any prefix, then /stream/, one word segment and /index.m3u8.
        assertTrue(played, played.matches(".*/stream/\\w+/index.m3u8"));

        surfaceCreated(video);
        await(() -> message(video).endsWith("1 (0)"));
        // await does not fail on its own, so the condition is asserted again with the message text
        // as the failure report.
        assertTrue(message(video), message(video).endsWith("1 (0)"));
    }

    private static int icon(VideoActivity video) {
        // The resource id the drawable was created from tells the play and pause selectors apart.
        return shadowOf(((ImageView) video.findViewById(R.id.iv_play_pause)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theControlsHideAndATapShowsThemAChannelIsZappedAndPlayedAndPausedByItsKey() throws Exception {
        VideoActivity video = pick("ch-101");
        await(() -> played != null);
        String first = played;
        // a tap hides the controls and the next shows them again; shown, they hide by themselves after 3 s
        View controls = video.findViewById(R.id.fullscreen_content_controls_frame);
        assertEquals(View.VISIBLE, controls.getVisibility());
        video.findViewById(R.id.fullscreen_content).performClick();
        assertEquals(View.GONE, controls.getVisibility());
        video.findViewById(R.id.fullscreen_content).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        // Idling 4 s runs the 3 s auto-hide that was posted when the controls were shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, controls.getVisibility());
        assertEquals(channel("ch-101").getName(), ((TextView) video.findViewById(R.id.tv_current_channel)).getText().toString());

        // shown again, a tap in the strip zaps; the bound player service opens that stream at once, and the licence error ends it
        played = null;
        // This click shows the controls again so the strip is on screen for the tap.
        video.findViewById(R.id.fullscreen_content).performClick();
        tap(video, "ch-102");
        await(() -> message(video).endsWith("1 (0)"));
        assertEquals(channel("ch-102").getName(), ((TextView) video.findViewById(R.id.tv_current_channel)).getText().toString());

        // play starts the player service again with that stream
        video.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // The pause icon after the first key press shows the activity now treats the channel as
        // playing.
        assertEquals(R.drawable.selector_btn_pause, icon(video));
        await(() -> played != null);
        assertTrue(played, played.matches(".*/stream/\\w+/index.m3u8"));
        // The stream URL differs from the one played for ch-101 at the start.
        assertNotEquals(first, played);

        // on the surface the source opens; a pause before the licence error ends it reaches the player
        surfaceCreated(video);
        video.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // This second press comes after surfaceCreated, so it reaches the player service as a
        // pause and the icon goes back to play.
        assertTrue(player.get().isPaused());
        assertEquals(R.drawable.selector_btn_play, icon(video));
    }

    @Test
    public void aChannelTappedInTheStripIsZappedToOnceAndNearItsEndItsSessionIsExtendedWhenTheControlsUpdate() throws Exception {
        VideoActivity video = pick("ch-106");
        await(() -> played != null);
        tap(video, "ch-102");
        await(() -> message(video).endsWith("1 (0)"));
        assertTrue(message(video), message(video).endsWith("1 (0)"));
        assertEquals(channel("ch-102").getName(), ((TextView) video.findViewById(R.id.tv_current_channel)).getText().toString());
        // The strip tap zaps within this activity; no new activity was started for it.
        assertNull(shadowOf(video).getNextStartedActivity());
        // one 30-minute session for the channel, the one the player got; near its end that session is extended by 60 minutes
        assertEquals(List.of(player.get().sourceUrl + ", 30"), server.sessions("ch-102"));
        // Moves the Joda clock 26 minutes ahead, leaving 4 minutes of the 30-minute session.
        DateTimeUtils.setCurrentMillisOffset(26 * 60_000L);
        try {
            // Two clicks toggle the controls twice, and the 2 s idle lets their update run under
            // the shifted clock.
            video.findViewById(R.id.fullscreen_content).performClick();
            video.findViewById(R.id.fullscreen_content).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            await(() -> video.getLastResponseCodeForTask(R.id.async_task_post_extend_form) == 200);
            assertEquals(200, video.getLastResponseCodeForTask(R.id.async_task_post_extend_form));
            // 30 + 60 = 90 minutes, still one session for the same URL.
            assertEquals(List.of(player.get().sourceUrl + ", 90"), server.sessions("ch-102"));
        } finally {
            // Restores the system clock even when an assertion fails, so later tests are not
            // shifted.
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    @Test
    public void theAudioAndSubtitleChoicesOfTheOpenedStreamGoToThePlayer() throws Exception {
        VideoActivity video = pick("ch-101");
        await(() -> played != null);
        // the source is open: its tracks are there until the licence error ends the playback
        surfaceCreated(video);

        video.findViewById(R.id.btAudioAsset).performClick();
        AlertDialog audio = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView audioList = audio.getListView();
        // Two audio tracks are offered, the one at index 1 labelled English; clicking it sets the
        // player's current audio track to "en".
        assertEquals(2, audioList.getAdapter().getCount());
        assertEquals("English", ((TextView) audioList.getAdapter().getView(1, null, audioList).findViewById(android.R.id.text1)).getText().toString());
        shadowOf(audioList).performItemClick(1);
        assertEquals("en", player.get().getAudioTrackCapability().getCurrentAudioTrack().getLanguageCode());

        video.findViewById(R.id.btSubtitleAsset).performClick();
        AlertDialog subtitles = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView subtitleList = subtitles.getListView();
        // Three subtitle entries, the first being the "none" string from the other resource class;
        // clicking index 2 selects the "sv" track.
        assertEquals(3, subtitleList.getAdapter().getCount());
        assertEquals(context.getString(fi.lanrovia.alcom.R.string.movie_language_none),
                ((TextView) subtitleList.getAdapter().getView(0, null, subtitleList).findViewById(android.R.id.text1)).getText().toString());
        shadowOf(subtitleList).performItemClick(2);
        assertEquals("sv", player.get().getSubtitleCapability().getCurrentSubtitleTrack().getLanguageCode());

        await(() -> message(video).endsWith("1 (0)"));
        assertTrue(message(video), message(video).endsWith("1 (0)"));
    }

    @Test
    public void aChannelNotPurchasedAndAWifiOnlyOneOffWifiAreRefusedWithTheirMessages() throws Exception {
        VideoActivity video = pick("ch-104");
        // Waits for any message text, since the refusal shows a message instead of starting
        // playback.
        await(() -> message(video).length() > 0);
        assertEquals(context.getString(R.string.error_channel_not_purchased), message(video));
        assertEquals(null, played);

        // Makes a mobile connection the active network for the next selection.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Selects the channel on the activity directly, without a tap in the strip.
        video.onChannelItemSelected(channel("ch-103"));
        assertEquals(context.getString(R.string.error_channel_only_playable_on_wifi_network), message(video));
        // Nothing is expected to play, so this await only lets its full time pass; the assertion
        // then confirms no play intent came in meanwhile.
        await(() -> played != null);
        assertEquals(null, played);
    }
}
