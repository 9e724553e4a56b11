/*
 * Hosts LanroviaPlaybackController on PlaybackHostActivity. MediaPlayerService is created by
 * Robolectric and registered as the binder for binds to its component. ChannelMediaHolder is
 * loaded from a full channel query. A test opens a channel and waits for the session task, then
 * feeds the queued play intent into the service and checks the stream URI and the on-screen
 * channel message. It also covers channels refused as not purchased or as Wi-Fi only.
 */
package fi.lanrovia.hbx.api.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.BackendTestSupport;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.mediaplayer.MediaPlayerService;
import fi.lanrovia.hbx.mediaplayer.TelviNexMediaPlayerService;
import fi.lanrovia.hbx.mediaplayer.util.Security;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Waits here, outside the test sources, until LanroviaPlaybackController compiles (it needs the phone app's
 * DataAccessActivity, ImageFetcher members, ChannelMediaRVAdapter and CategoryFilterFragment); then it moves to
 * src/test/java. It ran green with stand-ins for those and with enable_cast off: CastContext needs Play services.
 *
 * LanroviaPlaybackController on a playback screen, the stand-in backend and the player service over the SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackControllerTest extends BackendTestSupport {
    /**
     * The support class's context cast to Application, so shadowOf gives the application shadow.
     */
    private Application app;
    private ServiceController<MediaPlayerService> serviceController;
    private MediaPlayerService service;
    private ChannelMediaHolder holder;
    private PlaybackHostActivity host;

    @Before
    public void setUp() throws Exception {
        app = (Application) context;
        signIn("demo", "demo1234");
        // Called only for its side effects; the result is ignored.
        Security.getSerial(app);
        serviceController = Robolectric.buildService(MediaPlayerService.class).create();
        service = serviceController.get();
        // Binds from the controller to MediaPlayerService then connect to this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), service.onBind(null));
        holder = KoinJavaComponent.get(ChannelMediaHolder.class);
        // Full view, so the channels carry everything playback reads; the same items fill both the
        // set and the list of the holder.
        MediaQueryFilter channels = new MediaQueryFilter().setProfile(MediaProfileTerm.CHANNEL).setView(MediaQueryFilter.MediaView.FULL);
        List<? extends ReadableRepresentation> items = new HalReader(context, "xrtv")
                .postHal(HttpClientHelper.INSTANCE.getMediaQueryLink(context), channels).getResourcesByRel("xrtv:media-item");
        // Copied into new lists because the query yields a wildcard-typed list.
        holder.addChannelsToSet(new java.util.ArrayList<>(items));
        holder.addChannels(new java.util.ArrayList<>(items));
        host = Robolectric.buildActivity(PlaybackHostActivity.class).setup().get();
    }

    /**
     * Finds the channel with this term, or fails with an AssertionError naming it.
     */
    private ChannelMedia channel(String term) {
        for (ChannelMedia c : holder.getChannelMediaList()) {
            if (c.getChannelTerm().equals(term)) return c;
        }
        throw new AssertionError(term);
    }

    /**
     * The layout is set on the host before the controller is built, since initViews looks its
     * views up there; the mode travels as a Serializable extra.
     */
    private LanroviaPlaybackController controller(int layout, LanroviaPlaybackController.VideoMode mode) {
        host.setContentView(layout);
        Bundle extras = new Bundle();
        extras.putSerializable(LanroviaPlaybackController.ARG_VIDEO_MODE, mode);
        LanroviaPlaybackController controller = new LanroviaPlaybackController(host, extras, null);
        controller.initViews();
        return controller;
    }

    /** The session answer reaches the player: its Location is the URI the player service is started with. */
    private String started() throws InterruptedException {
        // Waits on the host for the create-playback-session task.
        PlaybackSessionTest.await(host, fi.lanrovia.alcom.R.id.async_task_create_playback_session);
        Intent play = null;
        // Keeps only the last queued start intent.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            play = next;
        }
        assertEquals(TelviNexMediaPlayerService.ACTION_PLAY, play.getAction());
        // The play intent goes into the bound service with start id 1 on every call, and then the
        // main looper is run.
        serviceController.withIntent(play).startCommand(0, 1);
        idle();
        return play.getDataString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String message() {
        return ((TextView) host.findViewById(R.id.channel_message)).getText().toString();
    }

    @Test
    public void aChannelPlaysUpToTheLicenceErrorAndZapsToTheNext() throws Exception {
        LanroviaPlaybackController controller = controller(R.layout.activity_video, LanroviaPlaybackController.VideoMode.CHANNEL);
        controller.openMedia(channel("ch-101"));
        String stream = started();
        // The stream URI must end in /stream/, one word, then /index.m3u8; the URI is the failure
        // message.
        assertTrue(stream, stream.matches(".*/stream/\\w+/index.m3u8"));

        SurfaceView surface = host.findViewById(R.id.fullscreen_content);
        // Robolectric does not create the surface, so each callback registered on the fake holder
        // is told that it was created.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        idle();
        // The channel message is checked once the surface exists.
        assertTrue(message(), message().endsWith("1 (0)"));

        controller.openMedia(channel("ch-102"));
        String next = started();
        assertTrue(next, next.matches(".*/stream/\\w+/index.m3u8"));
        // Opening the second channel must start a different stream URI.
        assertFalse(stream.equals(next));
    }

    @Test
    public void channelsNotPurchasedOrWifiOnlyOffWifiAreRefusedWithTheirMessage() throws Exception {
        LanroviaPlaybackController controller = controller(R.layout.activity_video, LanroviaPlaybackController.VideoMode.CHANNEL);
        controller.openMedia(channel("ch-104"));
        // ch-104 is awaited by task id 101, after which the not-purchased message must be shown.
        PlaybackSessionTest.await(host, 101);
        assertEquals(app.getString(R.string.error_channel_not_purchased), message());

        // Makes a connected mobile network the active one.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        controller.openMedia(channel("ch-103"));
        // There is no wait here, so the Wi-Fi-only message must already be set when openMedia
        // returns.
        assertEquals(app.getString(R.string.error_channel_only_playable_on_wifi_network), message());
    }
}
