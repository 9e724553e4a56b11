/*
 * Runs the app's casting, device-selection and push code under Robolectric against the backend
 * that BackendTestSupport provides through context, server, signIn and menuIntent. Tests sign in,
 * build activities or the Firebase messaging service, act on them, and check the intents the
 * server recorded, resources read back through HalReader, or the activity, toast or notification
 * the app produced. The chosen playback device is static state in LanroviaMobileApplication, so
 * playOnThisDevice clears it after each test. await drives pending work by idling the main looper
 * between short sleeps.
 */
package fi.lanrovia.hbx.api.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.MediaInfo;
import com.google.firebase.messaging.RemoteMessage;
import com.theoryinpractise.halbuilder.api.Link;

import fi.lanrovia.hbx.api.app.LanroviaMobileApplication;
import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.ui.HomeActivity;
import fi.lanrovia.hbx.api.client.ui.PushIntentFragment;
import fi.lanrovia.hbx.api.client.ui.VideoActivity;
import fi.lanrovia.hbx.api.client.ui.widgets.ProgramListFragment;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.fcm.LanroviaFirebaseMessagingService;
import fi.lanrovia.hbx.api.hal.BackendTestSupport;
import fi.lanrovia.hbx.api.hal.DevicesArrayAdapter;
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.data.adapters.ProgramMediaRVAdapter;
import fi.lanrovia.hbx.api.hal.datastructures.CastCredentials;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.ChannelTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.OngoingLimitTerm;
import fi.lanrovia.hbx.api.hal.data.filter.OngoingTerm;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.client.ui.MainActivity;
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController;
import fi.lanrovia.hbx.api.mediaplayer.PlaybackStarterDelegate;
import fi.lanrovia.hbx.api.provider.HbxMenuItem;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Push messages, Chromecast without a Cast device, and the playback target (a set-top box) against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class CastAndPushTest extends BackendTestSupport {

    /**
     * Polls up to 300 times with a 10 ms sleep, roughly 3 seconds plus the idling. The last idle
     * and the assertion after the loop let a condition made true by final queued work pass, and
     * make a timeout fail.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    @After
    public void playOnThisDevice() {
        // Clearing the device link stops a box picked in one test from taking the next test's
        // playback.
        LanroviaMobileApplication.setPlaybackDeviceLink(null);
    }

    private void signedIn() throws Exception {
        // commit writes the logged-in flag synchronously, so it is set before any activity the
        // test builds reads preferences.
        signIn("demo", "demo1234");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("LOGGED_IN_VALUE", true).commit();
    }

    /**
     * Reads the HAL resource at the service URL plus the path and turns it into its object. The
     * cast fails with ClassCastException if the resource is not a Media.
     */
    private Media fetch(String path) {
        return (Media) HalObjectInstantiator.Companion.getObjectFromReadableRepresentation(
                new HalReader(context, "xrtv").getHal(HttpClientHelper.getServiceUrl(context) + path));
    }

    private List<String> intentsOfType(String type) {
        // Uses a plain substring match on the recorded JSON, so {"type":"cast-intent"} matches
        // while the same text with a space after the colon would not.
        return server.intents().stream().filter(i -> i.contains("\"type\":\"" + type + "\"")).toList();
    }

    @Test
    public void theDeviceListShowsTheSetTopBoxAndPlaybackIsPushedToIt() throws Exception {
        signedIn();
        DevicesActivity activity = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        // the menu's cast button, before the bar has made its view, hears the change below too
        new CastActionProvider(activity);
        ListView list = activity.findViewById(R.id.device_list);
        DevicesArrayAdapter adapter = (DevicesArrayAdapter) list.getAdapter();
        // The list fills asynchronously from the backend, so the test waits for the set-top box
        // row before using it.
        await(() -> adapter.getLinks().stream().anyMatch(l -> "Living room STB".equals(l.getTitle())));

        // The box's position is found by a linear scan of the adapter, and the wait above makes
        // sure it is there.
        int box = 0;
        while (!"Living room STB".equals(adapter.getItem(box).getTitle())) box++;
        // Clicking the row picks the box as playback device, and a fresh view for the same
        // position is then expected to show it activated.
        adapter.getView(box, null, list).performClick();
        assertEquals("Living room STB", LanroviaMobileApplication.getPlaybackDeviceLink().getTitle());
        assertTrue(adapter.getView(box, null, list).isActivated());

        ChannelMedia channel = (ChannelMedia) fetch("/media/channels/ch-101");
        PlaybackStarterDelegate starter = activity.getPlaybackStarter();
        // With a box picked, playback of the channel is expected to go to HICAST rather than play
        // here.
        assertEquals(PlaybackStarterDelegate.PlaybackLocation.HICAST, starter.getPlaybackLocation(channel));
        starter.createPlaybackIntent(channel);
        // Creating the playback intent is expected to post a cast-intent naming device stb-1 and
        // the channel, show a casting toast, and start no local activity.
        await(() -> !intentsOfType("cast-intent").isEmpty());

        assertEquals(activity.getString(R.string.cast_casting_to_device, "Living room STB"), ShadowToast.getTextOfLatestToast());
        String intent = intentsOfType("cast-intent").get(0);
        assertTrue(intent, intent.contains("\"device\":\"stb-1\"") && intent.contains("/media/channels/ch-101"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aBoxPlaysOnTheBoxWhileThisDeviceAChromecastOrAnUnknownDevicePlayHere() throws Exception {
        signedIn();
        DevicesActivity activity = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        PlaybackStarterDelegate starter = activity.getPlaybackStarter();
        // Item 0 of the device list is this device, whose href ends in :DEFAULT_ROUTE.
        Link thisDevice = ((DevicesArrayAdapter) ((ListView) activity.findViewById(R.id.device_list)).getAdapter()).getItem(0);
        assertTrue(thisDevice.getHref().endsWith(":DEFAULT_ROUTE"));

        // The location follows the device link's profile. A .../device/tv/ box plays on HICAST,
        // while this device and a Chromecast link play locally. Clicking a .../device/sc/ device
        // clears the link, which also plays locally.
        activity.onDeviceClick(new Link(null, "xrtv:device", "http://x/devices/stb-2", "stb-2", "Bedroom STB", null,
                "http://api.hbx.fi/a/xrtv/profiles/device/tv/"));
        assertEquals(PlaybackStarterDelegate.PlaybackLocation.HICAST, starter.getPlaybackLocation(null));
        activity.onDeviceClick(thisDevice);
        assertEquals(PlaybackStarterDelegate.PlaybackLocation.LOCAL, starter.getPlaybackLocation(null));
        LanroviaMobileApplication.setPlaybackDeviceLink(new Link(null, "chromecast", "cast-route-1", "Chromecast device",
                "Kitchen", null, "hiboxapp/xrtv/device/cc"));
        assertEquals(PlaybackStarterDelegate.PlaybackLocation.LOCAL, starter.getPlaybackLocation(null));
        activity.onDeviceClick(new Link(null, "xrtv:device", "http://x/devices/p-1", "p-1", "Phone", null,
                "http://api.hbx.fi/a/xrtv/profiles/device/sc/"));
        assertNull(LanroviaMobileApplication.getPlaybackDeviceLink());
        assertEquals(PlaybackStarterDelegate.PlaybackLocation.LOCAL, starter.getPlaybackLocation(null));
    }

    @Test
    public void aProgrammeLongPressedOnHomeAndDroppedOnADeviceIsPushedToThatDevice() throws Exception {
        signedIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, menuIntent(HbxMenuItem.MainMenuType.MENU_HOME)).setup().get();
        RecyclerView[] onNow = new RecyclerView[1];
        // The home screen's widgets are child fragments of its fragments, so both levels are
        // searched for a ProgramListFragment whose view exists and whose list has items.
        await(() -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments())
                for (Fragment widget : f.getChildFragmentManager().getFragments())
                    if (widget instanceof ProgramListFragment && widget.getView() != null)
                        onNow[0] = widget.getView().findViewById(R.id.component_list);
            return onNow[0] != null && onNow[0].getAdapter() != null && onNow[0].getAdapter().getItemCount() > 0;
        });
        // The RecyclerView makes its rows during layout, so it is measured and laid out at 1000 by
        // 400 px before row 0 is taken.
        onNow[0].measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        onNow[0].layout(0, 0, 1000, 400);
        View row = onNow[0].getChildAt(0);
        Media programme = (Media) ((ProgramMediaRVAdapter) onNow[0].getAdapter()).getItem(0);

        // the long press shows the programme's devices as drop targets over the screen
        assertTrue(row.performLongClick());
        // The long press must be handled, and the drop targets are expected as a visible fragment
        // in android.R.id.content with a child view per device.
        PushIntentFragment targets = (PushIntentFragment) home.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(targets);
        ViewGroup boxes = (ViewGroup) targets.getView();
        assertEquals(View.VISIBLE, boxes.getVisibility());
        View box = boxes.getChildAt(0);
        // The clip carries the programme name as label and its resource href as text, the link the
        // push intent is expected to hold.
        ClipData clip = ClipData.newPlainText(programme.getName(), programme.getResourceHref());
        // the drag's start reaches the targets and their bar, the drop the target under it
        boxes.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, clip.getDescription(), null));
        box.dispatchDragEvent(drag(DragEvent.ACTION_DROP, clip.getDescription(), clip));
        // The drop on the first target is expected to post a push-intent with action play-media
        // for stb-1 and the programme's href.
        await(() -> !intentsOfType("push-intent").isEmpty());

        String intent = intentsOfType("push-intent").get(0);
        assertTrue(intent, intent.contains("\"device\":\"stb-1\"") && intent.contains("\"action\":\"play-media\"")
                && intent.contains(programme.getResourceHref()));
        // the end of the drag takes the targets away
        boxes.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, clip.getDescription(), null));
        // Idling lets the fragment removal that the drag end starts run before the check that it
        // is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(home.getSupportFragmentManager().findFragmentById(android.R.id.content));
    }

    private static DragEvent drag(int action, ClipDescription description, ClipData data) {
        // Builds a DragEvent with every coordinate zero. Only the action, the clip description
        // and, for a drop, the clip data differ between calls.
        return DragEvent.obtain(action, 0f, 0f, 0f, 0f, 0, null, description, data, null, null, false);
    }

    @Test
    public void castRegistrationRegistersAChromecastWithTheBackend() throws Exception {
        signedIn();
        DevicesActivity activity = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        // as the action bar makes it from the menu's action_cast item (shown always)
        CastActionProvider provider = new CastActionProvider(activity);
        provider.onCreateActionView();
        provider.checkCastRegistration();

        HalReader reader = new HalReader(context, "xrtv");
        String devices = HttpClientHelper.getServiceUrl(context) + "/devices";
        // Registration is expected to add a device link to /devices with the Chromecast profile
        // and the title RegisteredChromeCast, and the wait re-reads the list each round.
        await(() -> reader.getHal(devices).getLinksByRel("xrtv:device").stream()
                .anyMatch(l -> "hiboxapp/xrtv/device/cc".equals(l.getProfile()) && "RegisteredChromeCast".equals(l.getTitle())));
    }

    @Test
    public void theMediaInfoOfAChannelAndARecordingCarriesTheStreamTitleAndCastToken() throws Exception {
        signedIn();
        // The PlaybackStarterDelegate is built from the context and a dummy callback handler
        // rather than from an activity.
        PlaybackStarterDelegate starter = new PlaybackStarterDelegate(context,
                new fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase.DummyAsyncHALContentTaskCallbackHandler(context));
        ChannelMedia channel = (ChannelMedia) fetch("/media/channels/ch-101");
        assertMediaInfo(starter, channel, channel.getCastHref());

        // The ongoing programme on ch-106 comes from a media query limited to one program airing
        // now. Its recording link then gives the recording, whose cast href is a /playback-session
        // link.
        ProgramMedia now = (ProgramMedia) HalObjectInstantiator.Companion.getObjectFromReadableRepresentation(
                new HalReader(context, "xrtv").postHal(HttpClientHelper.INSTANCE.getMediaQueryLink(context),
                        new MediaQueryFilter().setProfile(MediaProfileTerm.PROGRAM)
                                .addTerm(ChannelTerm.ofIds(Collections.singletonList("ch-106")))
                                .addTerm(OngoingTerm.now()).addTerm(OngoingLimitTerm.of(1, 0)))
                        .getResourcesByRel("xrtv:media-item").get(0));
        RecordingProgramMedia recording = (RecordingProgramMedia) HalObjectInstantiator.Companion
                .getObjectFromReadableRepresentation(new HalReader(context, "xrtv").getHal(now.getRecordingLink().getHref()));
        assertTrue(recording.getCastHref().endsWith("/playback-session"));
        assertMediaInfo(starter, recording, recording.getCastHref());
    }

    private void assertMediaInfo(PlaybackStarterDelegate starter, Media media, String castHref) throws Exception {
        // runBlocking runs the suspending fetchCastCredentials from Java. The lambda is handed the
        // scope and the continuation and passes the continuation on.
        CastCredentials credentials = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> starter.fetchCastCredentials(media, continuation));
        // The media info is expected to use the cast href as content id and carry the title. Its
        // custom data must hold the media link, the fetched access token starting with "cast-",
        // and the type playable.
        MediaInfo info = MediaInfoMapperKt.mapToMediaInfo((CastableMedia) media, context, castHref, credentials);

        assertEquals(castHref, info.getContentId());
        assertEquals(media.getTitle(), info.getMetadata().getString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE));
        JSONObject custom = info.getCustomData();
        assertEquals(media.getResourceHref(), custom.getString("media_link"));
        assertEquals(credentials.getAccess_token(), custom.getString("token"));
        assertTrue(custom.getString("token").startsWith("cast-"));
        assertEquals("playable", custom.getString("media_type"));
    }

    @Test
    public void aNewTokenIsSentToTheBackendForThisDevice() throws Exception {
        signedIn();
        Robolectric.buildService(LanroviaFirebaseMessagingService.class).create().get().onNewToken("push-token-2");

        HalReader reader = new HalReader(context, "xrtv");
        String device = reader.getHal(HttpClientHelper.getServiceUrl(context)).getLinkByRel("xrtv:device").getHref();
        // getValue with a null default and equals on the literal keep the wait false, not failing,
        // while the device has no token yet.
        await(() -> "push-token-2".equals(reader.getHal(device).getValue("token", null)));
    }

    @Test
    public void aPlayMediaPushStartsTheLinkedChannelOnThisDevice() throws Exception {
        signedIn();
        LanroviaFirebaseMessagingService service = Robolectric.buildService(LanroviaFirebaseMessagingService.class).create().get();
        service.onNewToken("push-token-1");
        String content = HttpClientHelper.getServiceUrl(context) + "/media/channels/ch-102";
        Bundle message = new Bundle();
        message.putString("from", "1234567890");
        message.putString("google.message_id", "0:1");
        message.putString("data", "{\"action\":\"play-media\",\"content\":\"" + content + "\"}");
        // The message's data field asks to play the ch-102 channel link. The service is expected
        // to start VideoActivity with that link as stream_id in CHANNEL mode.
        service.onMessageReceived(new RemoteMessage(message));

        // peek leaves the intent queued so getNextStartedActivity can take it next.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(content, play.getStringExtra("stream_id"));
        assertEquals(LanroviaPlaybackController.VideoMode.CHANNEL, play.getSerializableExtra("video_mode"));
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context
        // rather than an activity.
        assertTrue((play.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aNotificationPushPostsANotificationOnItsChannelThatOpensTheApp() throws Exception {
        // No sign-in is needed here: the gcm.notification keys give the RemoteMessage a title and
        // body, and the service is expected to post them.
        LanroviaFirebaseMessagingService service = Robolectric.buildService(LanroviaFirebaseMessagingService.class).create().get();
        Bundle message = new Bundle();
        message.putString("from", "1234567890");
        message.putString("google.message_id", "0:2");
        message.putString("gcm.n.e", "1");
        message.putString("gcm.notification.title", "News");
        message.putString("gcm.notification.body", "A new season starts tonight");
        service.onMessageReceived(new RemoteMessage(message));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is expected under id 0 on the "Remote message!" channel, which must
        // exist, with the body as its text.
        Notification notification = shadowOf(manager).getNotification(0);
        assertNotNull(notification);
        assertEquals("Remote message!", notification.getChannelId());
        assertNotNull(manager.getNotificationChannel("Remote message!"));
        assertEquals("A new season starts tonight", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        // Its content intent must be an immutable activity PendingIntent that opens MainActivity.
        assertTrue(notification.contentIntent.isImmutable());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
