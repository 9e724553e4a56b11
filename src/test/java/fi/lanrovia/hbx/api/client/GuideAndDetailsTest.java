/*
 * Drives the programme guide, the now-and-next pager, catch-up and a movie purchase through their
 * activities, with a signed-in session. Each test builds the screen it needs with Robolectric and
 * waits with await until asynchronous loading shows up in the view tree. Views are found by tree
 * walks such as itemViews, byId and byClass. Detail screens are started for a result, so the tests
 * build them from the recorded intent and then hand their result back with receiveResult. EPG work
 * is queued as started-service intents, and await delivers those to one EPGService instance that
 * it keeps across calls.
 */
package fi.lanrovia.hbx.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;


import fi.lanrovia.hbx.api.client.ui.DatePickerActivityDialog;
import fi.lanrovia.hbx.api.client.datasource.ProgramArrayAdapter;
import fi.lanrovia.hbx.api.client.ui.VideoActivity;
import fi.lanrovia.hbx.api.client.ui.details.ProgramDetailActivity;
import fi.lanrovia.hbx.api.client.ui.epg.TabloidEpgActivity;
import fi.lanrovia.hbx.api.client.ui.epg.CatchupActivity;
import fi.lanrovia.hbx.api.client.ui.epg.OnNowActivity;
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailActivity;
import fi.lanrovia.hbx.api.hal.data.adapters.RecordingsMediaExpandableRVAdapter;
import fi.lanrovia.hbx.api.client.ui.details.MovieDetailActivity;
import androidx.appcompat.app.AlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import android.content.DialogInterface;
import android.widget.EditText;
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController;
import fi.lanrovia.hbx.api.client.util.DateFormatHelper;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import org.joda.time.DateTime;
import org.robolectric.shadows.ShadowActivity;
import fi.lanrovia.hbx.api.hal.BackendTestSupport;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.provider.HbxMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The guide, catch-up and details: each run from its start against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class GuideAndDetailsTest extends BackendTestSupport {

    /**
     * Created lazily by await from the first EPGService intent it sees, then reused, so each
     * command reaches the same service instance and its state.
     */
    private ServiceController<EPGService> epg;
    /**
     * Increments before each startCommand, giving the service a new start id on every delivery
     * within a test: 1, 2, 3 and so on.
     */
    private int epgStartId;

    /**
     * Runs before every test, so each screen starts signed in as the demo user with the logged-in
     * preference already stored.
     */
    @Before
    public void signedIn() throws Exception {
        signIn("demo", "demo1234");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("LOGGED_IN_VALUE", true).commit();
    }

    /** Idles the main looper and delivers the EPG service's commands, until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times with a 25 ms sleep, about 5 seconds in all. If the condition
        // never holds, await returns quietly and the caller's next assertion is what fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            // Only EPGService intents at the head of the started-service queue are delivered. The
            // first intent for another class stops the inner loop and stays queued, because it is
            // only peeked.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()) != null
                    && EPGService.class.getName().equals(next.getComponent().getClassName()); ) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                // The first intent both creates the service and, on the next line, is delivered as
                // a command.
                if (epg == null) epg = Robolectric.buildService(EPGService.class, next).create();
                // withIntent hands the service the intent that this command runs with, so each
                // command sees its own extras.
                epg.withIntent(next).startCommand(0, ++epgStartId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One last idle after the loop flushes any work that the final poll or command posted to
        // the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views under root that hold a media item of that class (the adapters' view holders). */
    private static <T> List<View> itemViews(View root, Class<T> type) {
        List<View> found = new ArrayList<>();
        // The adapters tag each bound row view with its view holder, so the tag is how a view is
        // matched to its media item. The type check then filters on the item's class.
        if (root.getTag() instanceof MediaItemViewHolder
                && type.isInstance(((MediaItemViewHolder<?>) root.getTag()).getMediaItem())) {
            found.add(root);
        }
        // Walks depth first over the children currently in the tree. Rows that a RecyclerView has
        // not yet bound are not found, which is why callers wait or scroll first.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(itemViews(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * Precondition: the view's tag is a MediaItemViewHolder, which holds for every view that
     * itemViews returns.
     */
    private static Object media(View item) {
        return ((MediaItemViewHolder<?>) item.getTag()).getMediaItem();
    }

    private static Intent nextStarted(Class<?> activity) {
        // Consumes the started-activity queue and drops every intent for another class along the
        // way. It returns null once the queue is empty.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (activity.getName().equals(next.getComponent().getClassName())) return next;
        }
        return null;
    }

    private static List<View> byId(View root, int id) {
        List<View> found = new ArrayList<>();
        // Collects every match, not just the first, because each pager page inflates its own
        // container with the same id.
        if (root.getId() == id) found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(byId(((ViewGroup) root).getChildAt(i), id));
        }
        return found;
    }

    /** The title's date picker, as the user picks that day in its calendar. */
    private static void pickDay(TabloidEpgActivity guide, DateTime day) {
        // Tapping the title starts the date picker for a result. The recorded intent is then used
        // to build the picker, because Robolectric does not launch it.
        guide.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(guide).getNextStartedActivityForResult();
        assertEquals(DatePickerActivityDialog.class.getName(), pick.intent.getComponent().getClassName());
        DatePickerActivityDialog picker = Robolectric.buildActivity(DatePickerActivityDialog.class, pick.intent).setup().get();
        // The calendar callback takes a zero-based month, hence the minus one: a Joda day in
        // March, month 3, is passed as 2.
        picker.onSelectedDayChange(picker.findViewById(R.id.datePicker), day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
        // Picking a day must finish the picker; only then are its result code and data final,
        // ready to hand back to the guide.
        assertTrue(picker.isFinishing());
        // Delivers the picker's result to the guide as Android would on return, and the guide then
        // switches to the chosen day.
        shadowOf(guide).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Returns the first match in depth-first order, including root itself, or null when nothing in
     * the tree is of that class.
     */
    private static View byClass(View root, Class<?> type) {
        if (type.isInstance(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = byClass(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void guideFromTheMenuPicksADayJumpsToAChannelAndPlaysAProgrammeFromItsDetails() throws Exception {
        Intent intent = menuIntent(HbxMenuItem.MainMenuType.MENU_EPG);
        TabloidEpgActivity guide = Robolectric.buildActivity(TabloidEpgActivity.class, intent).setup().get();
        ViewPager pager = guide.findViewById(R.id.pager);
        ChannelMediaHolder holder = KoinJavaComponent.get(ChannelMediaHolder.class);
        // Waits until at least one programme row is bound in the pager, meaning the channels and
        // their schedule have loaded.
        await(() -> !itemViews(pager, ProgramMedia.class).isEmpty());
        assertEquals(4, pager.getAdapter().getCount()); // 7 channels, 2 a page

        // the guide's day starts at 04:00: scroll the hour groups to the one running now and tap its programme
        if (DateTime.now().getHourOfDay() < ProgramArrayAdapter.EPG_TIME_DISPLACEMENT) pickDay(guide, DateTime.now().minusDays(1));
        // Hours since the guide day began, divided by three, which makes each hour group three
        // hours long. At 13:30 with a 4-hour displacement, the day began at 04:00, so 9.5 h gives
        // 9, and 9 / 3 is row 3. At 02:00 the day began yesterday at 04:00, so 22 h gives row 7.
        int row = (int) ((System.currentTimeMillis() - DateTime.now().minusHours(ProgramArrayAdapter.EPG_TIME_DISPLACEMENT)
                .withTimeAtStartOfDay().plusHours(ProgramArrayAdapter.EPG_TIME_DISPLACEMENT).getMillis()) / 3_600_000L / 3);
        // Every page's list is scrolled, since it is not known which page holds a channel with a
        // playback link.
        for (View page : byId(pager, R.id.epgTabloidContainer)) ((RecyclerView) page).scrollToPosition(row);
        // The programme must be on air now and its channel must have a playback link; otherwise
        // the watch path would not start a channel stream.
        BooleanSupplier onNow = () -> itemViews(pager, ProgramMedia.class).stream().anyMatch(v ->
                ((ProgramMedia) media(v)).isCurrentProgram() && holder.getChannelById(((ProgramMedia) media(v)).getChannelId()).hasPlaybackLink());
        await(onNow);
        View programme = itemViews(pager, ProgramMedia.class).stream().filter(v -> ((ProgramMedia) media(v)).isCurrentProgram()
                && holder.getChannelById(((ProgramMedia) media(v)).getChannelId()).hasPlaybackLink()).findFirst().get();
        ProgramMedia program = (ProgramMedia) media(programme);
        // Opens the programme details for a result. The guide, not the details screen, starts
        // playback once that result returns.
        programme.performClick();
        ShadowActivity.IntentForResult details = shadowOf(guide).getNextStartedActivityForResult();
        assertEquals(ProgramDetailActivity.class.getName(), details.intent.getComponent().getClassName());
        ProgramDetailActivity detail = Robolectric.buildActivity(ProgramDetailActivity.class, details.intent).setup().get();
        await(() -> detail.findViewById(R.id.button_watch).getVisibility() == View.VISIBLE);
        assertEquals(program.getTitle(), ((TextView) detail.findViewById(R.id.media_title)).getText().toString());
        detail.findViewById(R.id.button_watch).performClick();
        // Only after this result comes back does the guide start VideoActivity. nextStarted skips
        // any other activity started before it.
        shadowOf(guide).receiveResult(details.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        Intent video = nextStarted(VideoActivity.class);
        assertEquals(program.getChannelId(), video.getStringExtra("stream_id"));
        assertEquals(LanroviaPlaybackController.VideoMode.CHANNEL, video.getSerializableExtra("video_mode"));

        // another day from the title's date picker
        DateTime tomorrow = DateTime.now().plusDays(1);
        pickDay(guide, tomorrow);
        TextView title = guide.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
        // startsWith is used because the title may carry more text after the formatted date.
        assertTrue(title.getText().toString().startsWith(DateFormatHelper.INSTANCE.getDateString(guide, tomorrow)));
        ChannelMedia first = holder.getChannelMediaList().get(0);
        // The day's schedule loads through EPGService commands, which await delivers on each
        // round.
        await(() -> holder.channelHasEpgForDate(first, tomorrow.withTimeAtStartOfDay()));
        assertTrue(holder.channelHasEpgForDate(first, tomorrow.withTimeAtStartOfDay()));

        // a channel in the strip jumps to its page
        RecyclerView strip = guide.findViewById(R.id.rv_media_channels);
        // Scrolling binds the fourth channel's view in the strip; until then itemViews cannot find
        // it.
        strip.scrollToPosition(3);
        await(() -> itemViews(strip, ChannelMedia.class).stream().anyMatch(v -> media(v) == holder.getChannelMediaList().get(3)));
        itemViews(strip, ChannelMedia.class).stream().filter(v -> media(v) == holder.getChannelMediaList().get(3)).findFirst().get().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Channel index 3, at two channels a page, falls on page 3 / 2, which is page 1.
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void nowAndNextFromTheMenuIsTheGuideOneChannelAPage() throws Exception {
        OnNowActivity onNow = Robolectric.buildActivity(OnNowActivity.class, menuIntent(HbxMenuItem.MainMenuType.MENU_CURRENT_NEXT)).setup().get();
        ViewPager pager = onNow.findViewById(R.id.pager);
        await(() -> !itemViews(pager, ProgramMedia.class).isEmpty());
        // The now-and-next screen is the guide opened with the ARG_ON_NOW flag set.
        assertTrue(onNow.getIntent().getBooleanExtra(TabloidEpgActivity.ARG_ON_NOW, false));
        // One page per channel, so the page count equals the number of channels in
        // ChannelMediaHolder.
        assertEquals(KoinJavaComponent.get(ChannelMediaHolder.class).getChannelMediaList().size(), pager.getAdapter().getCount());

        // a page given its channel while its list already observes it follows that channel's programmes
        ProgramArrayAdapter page = new ProgramArrayAdapter(onNow);
        // A one-element array, because the anonymous observer can only change state held in an
        // effectively final variable.
        int[] changes = {0};
        page.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        ChannelMedia channel = KoinJavaComponent.get(ChannelMediaHolder.class).getChannelMediaList().get(0);
        page.setChannelAndDate(List.of(channel), DateTime.now());
        channel.notifyProgramListChanged();
        // Exactly one change is counted over both calls together: one channel notification reaches
        // the page once.
        assertEquals(1, changes[0]);
    }

    @Test
    public void catchupFromTheMenuListsThePastProgrammesOfAChannelNewestFirstAndOpensTheirDetails() throws Exception {
        CatchupActivity catchup = Robolectric.buildActivity(CatchupActivity.class, menuIntent(HbxMenuItem.MainMenuType.MENU_CATCHUP)).setup().get();
        View pager = catchup.findViewById(R.id.pager);
        await(() -> !itemViews(pager, ProgramMedia.class).isEmpty());
        // The list's adapter is read after the pager shows rows, since the list is filled as the
        // catch-up data arrives.
        RecordingsMediaExpandableRVAdapter list = (RecordingsMediaExpandableRVAdapter)
                ((RecyclerView) catchup.findViewById(R.id.item_list_container)).getAdapter();
        // At least two items are needed to compare the first with the second.
        await(() -> list.getItemCount() > 1);
        ProgramMedia newest = (ProgramMedia) list.getItem(0);
        assertTrue(newest.getMStartTime().isBeforeNow());
        // Strictly later start times confirm newest-first ordering for the first pair.
        assertTrue(newest.getMStartTime().isAfter(((ProgramMedia) list.getItem(1)).getMStartTime()));
        // the oldest is the day's programme that starts at midnight
        assertEquals(DateTime.now().withTimeAtStartOfDay().getMillis(), ((ProgramMedia) list.getItem(list.getItemCount() - 1)).getMStartTime().getMillis());

        // a row opens the recording's details, whose watch button plays it
        itemViews(pager, ProgramMedia.class).get(0).performClick();
        ShadowActivity.IntentForResult details = shadowOf(catchup).getNextStartedActivityForResult();
        assertEquals(RecordingDetailActivity.class.getName(), details.intent.getComponent().getClassName());
        RecordingDetailActivity detail = Robolectric.buildActivity(RecordingDetailActivity.class, details.intent).setup().get();
        View watch = detail.findViewById(R.id.button_recording_watch);
        await(() -> watch.getVisibility() == View.VISIBLE);
        assertEquals(newest.getName(), ((TextView) detail.findViewById(R.id.media_title)).getText().toString());
        watch.performClick();
        // A one-element array lets the await lambda store the intent it found, since a local
        // variable would have to be effectively final.
        Intent[] video = new Intent[1];
        // Playback starts after the details load the recording's stream, so the test keeps polling
        // until VideoActivity is started.
        await(() -> (video[0] = nextStarted(VideoActivity.class)) != null);
        assertTrue(video[0].getStringExtra("stream_uri").endsWith("/index.m3u8"));
        assertEquals(LanroviaPlaybackController.VideoMode.VOD, video[0].getSerializableExtra("video_mode"));
    }

    @Test
    public void buyingAMovieIsRefusedWithAWrongPinAndAnsweredUnpaidWithThePinOrAVoucher() throws Exception {
        String movie = server.baseUrl() + "hbx/api/media/vod/vd-2";
        // The detail screen is opened by the movie's resource link. The id extra is 0, and the
        // screen loads the movie from the link.
        Intent intent = new Intent(context, MovieDetailActivity.class).putExtra("media_item_id", 0).putExtra("media_item_link", movie);
        MovieDetailActivity detail = Robolectric.buildActivity(MovieDetailActivity.class, intent).setup().get();
        // The buy button may not exist until the movie loads, so the null check must come before
        // isShown.
        await(() -> detail.findViewById(R.id.button_buy) != null && detail.findViewById(R.id.button_buy).isShown());
        detail.findViewById(R.id.button_buy).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) byClass(pin.getWindow().getDecorView(), EditText.class)).setText("0000");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Wrong PIN code", ShadowToast.getTextOfLatestToast());
        // Clears the last toast, so the next await waits for a new toast rather than accepting the
        // "Wrong PIN code" one again.
        ShadowToast.reset();
        ((EditText) byClass(pin.getWindow().getDecorView(), EditText.class)).setText("1234");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        // The message is passed to assertTrue so that a failure shows the actual toast text.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Payment required"));

        // the voucher instead
        pin.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog voucher = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(voucher != pin);
        ((EditText) byClass(voucher.getWindow().getDecorView(), EditText.class)).setText("GIFT-2024");
        // Resetting here keeps the earlier "Payment required" toast from satisfying the next wait.
        ShadowToast.reset();
        voucher.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The voucher code is not valid", ShadowToast.getTextOfLatestToast());
        assertTrue(pin.isShowing() || voucher.isShowing()); // only a paid purchase (201) closes the dialog
    }
}
