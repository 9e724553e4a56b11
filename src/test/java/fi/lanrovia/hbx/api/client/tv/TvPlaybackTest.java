/*
 * Plays channels and a movie in the TV PlaybackActivity under television qualifiers, reusing
 * PlaybackTestSupport's signed-in player service and its delivery of started services. Before each
 * test the channel list is fetched and awaited. play lets AndroidTvPlaybackStarterDelegate start
 * the activity for a channel and builds it from that intent. The channel test reads the info bar's
 * title and progress, then zaps with D-pad up, with typed digits and with the category selector,
 * each time waiting for a new play intent. The movie test starts playback from a fetched VodMedia,
 * opens the surface and picks an audio track in the language step.
 */
package fi.lanrovia.hbx.api.client.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.leanback.widget.Row;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.view.playback.ChannelPlaybackFragment;
import fi.lanrovia.hbx.api.client.tv.view.playback.PlaybackActivity;
import fi.lanrovia.hbx.api.client.tv.view.playback.VodPlaybackFragment;
import fi.lanrovia.hbx.api.client.tv.view.step.LanguageFragment;
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.hbx.api.client.tv.view.playback.osd.ChannelCategorySelectorFragment;
import fi.lanrovia.hbx.api.client.PlaybackTestSupport;
import fi.lanrovia.hbx.api.hal.data.EPGService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** TV playback: a channel picked as the TV app does plays in PlaybackActivity with its on-screen display. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TvPlaybackTest extends PlaybackTestSupport {

    @Before
    public void channelsLoaded() throws Exception {
        // Only channel data is fetched here; the service start is delivered by await.
        EPGService.Companion.runFetchChannelData(app);
        await(() -> holder().isChannelListLoaded());
    }

    private PlaybackActivity play(String term) throws Exception {
        // The delegate starts the activity from the application context, so the intent is read
        // from the application's shadow.
        new AndroidTvPlaybackStarterDelegate(app).createPlaybackIntent(channel(term));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
    }

    private static ChannelPlaybackFragment channelFragment(PlaybackActivity activity) {
        // For channel playback the on-screen fragment in osd_container is a
        // ChannelPlaybackFragment; the movie test reads the same container as a
        // VodPlaybackFragment.
        return (ChannelPlaybackFragment) activity.getSupportFragmentManager().findFragmentById(R.id.osd_container);
    }

    private static void key(PlaybackActivity activity, int keyCode) {
        // Both the down and the up event go to the on-screen view, so handlers acting on either
        // half see the key.
        View osd = channelFragment(activity).getView();
        osd.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        osd.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private static String infoBarTitle(PlaybackActivity activity) {
        return ((TextView) activity.findViewById(R.id.channel_bar_title)).getText().toString();
    }

    @Test
    public void aChannelPlaysWithItsInfoBarAndZapsByKeyNumberAndSelector() throws Exception {
        PlaybackActivity activity = play("ch-101");
        await(() -> played != null);
        String first = played;
        assertTrue(first, first.matches(".*/stream/\\w+/index.m3u8"));
        assertEquals(channel("ch-101").getName(), infoBarTitle(activity));
        // the bar's first update asks for the programmes; the next shows the time gone of the one on now
        ProgressBar elapsed = activity.findViewById(R.id.channel_bar_progress_bar);
        // The first 500 ms lets the bar's first update ask for programmes; once ch-101 has a
        // current programme, the next 500 ms lets it show progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        await(() -> channel("ch-101").getCurrentProgram() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The failure message gives the progress against the maximum.
        assertTrue(elapsed.getProgress() + " of " + elapsed.getMax(), elapsed.getProgress() > 100);

        played = null;
        // From ch-101, D-pad up zaps to ch-102.
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        await(() -> played != null);
        assertNotEquals(first, played);
        assertEquals(channel("ch-102").getName(), infoBarTitle(activity));

        // digits pick a channel by its number once the input times out
        played = null;
        key(activity, KeyEvent.KEYCODE_1);
        key(activity, KeyEvent.KEYCODE_0);
        key(activity, KeyEvent.KEYCODE_6);
        // Digits 1, 0, 6 are held until the input times out; idling one second lets that happen,
        // and ch-106 then plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> played != null);
        assertEquals(channel("ch-106").getName(), infoBarTitle(activity));

        // OK opens the category selector; a channel picked there plays and the selector closes
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // The selector lives in the channel fragment's child fragment manager, not in the
        // activity's.
        ChannelCategorySelectorFragment selector = (ChannelCategorySelectorFragment) channelFragment(activity)
                .getChildFragmentManager().findFragmentById(R.id.channel_selector_container);
        assertFalse(selector.isHidden());
        played = null;
        // The listener gets no item view holder and the selector's first row as the row, as the
        // assertions need only the channel.
        selector.getOnItemViewClickedListener().onItemClicked(null, channel("ch-101"), null, (Row) selector.getAdapter().get(0));
        await(() -> played != null);
        assertTrue(selector.isHidden());
        assertEquals(channel("ch-101").getName(), infoBarTitle(activity));
    }

    @Test
    public void aMovieStartedFromItsDetailsPlaysAndItsAudioStepPicksATrack() throws Exception {
        VodMedia movie = (VodMedia) HalObjectInstantiator.Companion.getObjectFromReadableRepresentation(
                new HalReader(context, "xrtv").getHal(server.baseUrl() + "hbx/api/media/vod/vd-1"));
        // Playback waits for the session task to finish first, so the test waits with peek, which
        // leaves the intent queued, before taking it.
        new AndroidTvPlaybackStarterDelegate(app).createPlaybackIntent(movie, fi.lanrovia.alcom.R.id.async_task_create_playback_session);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        PlaybackActivity activity = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
        await(() -> played != null);
        assertTrue(played, played.matches(".*/stream/\\w+/index.m3u8"));

        // the source opens on the surface; its tracks are there until the licence error ends the playback
        VodPlaybackFragment vod = (VodPlaybackFragment) activity.getSupportFragmentManager().findFragmentById(R.id.osd_container);
        SurfaceView surface = activity.findViewById(R.id.fullscreen_content);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Only a key-down is sent; it is enough to open the language step.
        vod.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK));
        // Runs the pending fragment transaction so the step has been added before languageDelegate
        // is read.
        activity.getSupportFragmentManager().executePendingTransactions();
        LanguageFragment step = vod.languageDelegate;
        // Two audio actions, the one at index 1 titled English; clicking it sets the player's
        // current audio track to "en".
        assertEquals(2, step.getActions().size());
        assertEquals("English", step.getActions().get(1).getTitle().toString());
        step.onGuidedActionClicked(step.getActions().get(1));
        assertEquals("en", player.get().getAudioTrackCapability().getCurrentAudioTrack().getLanguageCode());
    }
}
