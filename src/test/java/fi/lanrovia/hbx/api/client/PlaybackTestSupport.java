/*
 * Base for playback tests: before each test it signs in, marks the app logged in, creates the
 * media player service and registers its binder so the app's bindService calls reach it.
 * Robolectric does not run the services the app starts, so await drains the started-service
 * intents itself. EPGService intents go to one lazily created EPGService controller, play actions
 * go to the player controller and their URI is kept in played, and the main looper is idled
 * between rounds. holder and channel read the channel list that the EPG service fills, obtained
 * through Koin.
 */
package fi.lanrovia.hbx.api.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import fi.lanrovia.hbx.api.hal.BackendTestSupport;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.mediaplayer.MediaPlayerService;
import fi.lanrovia.hbx.mediaplayer.TelviNexMediaPlayerService;
import fi.lanrovia.hbx.mediaplayer.util.Security;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Signed in, the player service bound as Android binds it, and the services the app starts delivered. */
public abstract class PlaybackTestSupport extends BackendTestSupport {
    protected Application app;
    protected ServiceController<EPGService> epg;
    protected ServiceController<MediaPlayerService> player;
    /**
     * Data string of the last play intent that carried a URI; tests reset it to null and await it
     * becoming non-null to notice the next play.
     */
    protected String played;
    /**
     * Start id for each startCommand, shared by both services and incremented before use, so the
     * ids run 1, 2, 3 across them.
     */
    private int serviceId;

    @Before
    public void signedIn() throws Exception {
        app = (Application) context;
        signIn("demo", "demo1234");
        Security.getSerial(app);
        // Committed synchronously so the flag is stored before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("LOGGED_IN_VALUE", true).commit();
        // create() runs only onCreate; the service is bound, not started, until await delivers a
        // play intent to it.
        player = Robolectric.buildService(MediaPlayerService.class).create();
        // Registering the service's own binder under its component name makes the app's
        // bindService calls connect to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), player.get().onBind(null));
    }

    /** Idles the main looper and delivers the services the app starts, as Android would, until the condition holds. */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds with a 10 ms sleep each, so a condition that never holds ends the
        // wait after about 3 s of sleeping without failing; the caller's assertions then report
        // it.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            // Drains every queued start intent before idling, since handling one intent can queue
            // further ones.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                if (next.getComponent().getClassName().equals(EPGService.class.getName())) {
                    // The controller is created from the first EPG intent and reused for later
                    // ones, so the service's state carries across starts within a test.
                    if (epg == null) epg = Robolectric.buildService(EPGService.class, next).create();
                    epg.withIntent(next).startCommand(0, ++serviceId);
                } else if (TelviNexMediaPlayerService.ACTION_PLAY.equals(next.getAction())) {
                    // Intents for other services or with other actions fall through both branches
                    // and are dropped.
                    player.withIntent(next).startCommand(0, ++serviceId);
                    if (next.getData() != null) played = next.getDataString();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle so work posted during the last round runs, even when the condition held
        // from the start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static ChannelMediaHolder holder() {
        return KoinJavaComponent.get(ChannelMediaHolder.class);
    }

    /**
     * Linear search by channel term; when no channel matches, an AssertionError naming the term
     * fails the test instead of a null being returned.
     */
    protected static ChannelMedia channel(String term) {
        for (ChannelMedia c : holder().getChannelMediaList()) {
            if (c.getChannelTerm().equals(term)) return c;
        }
        throw new AssertionError(term);
    }
}
