/*
 * Opens the screens reached from the server menu, and search results, through Robolectric
 * activities, checking what they show and the intents or server state they produce. Lists are
 * RecyclerViews, so helpers lay a view out at a fixed size before reading or clicking its
 * children, and await idles the main looper until loading shows up. A HalReader, created after
 * sign-in, queries the backend directly to pick targets such as a channel's current programme.
 * Afterwards it checks what a screen's actions changed, such as subscriptions or recordings.
 * Detail screens started by a list are built from the recorded intent, and their results are fed
 * back with receiveResult.
 */
package fi.lanrovia.hbx.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.ui.RadioActivity;
import fi.lanrovia.hbx.api.client.ui.RadioFragment;
import fi.lanrovia.hbx.api.client.datasource.SearchPagerAdapter;
import fi.lanrovia.hbx.api.client.ui.RecordingsListActivity;
import fi.lanrovia.hbx.api.client.ui.RecordingsListFragment;
import fi.lanrovia.hbx.api.client.ui.SubscriptionActivity;
import fi.lanrovia.hbx.api.client.ui.VideoActivity;
import fi.lanrovia.hbx.api.client.ui.VoiceControlActivity;
import fi.lanrovia.hbx.api.client.ui.details.ProgramDetailActivity;
import fi.lanrovia.hbx.api.client.ui.details.MovieDetailActivity;
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailActivity;
import fi.lanrovia.hbx.api.client.ui.details.RecordingRemoveOptionsFragment;
import fi.lanrovia.hbx.api.client.ui.details.RecordingScheduleOptionsFragment;
import fi.lanrovia.hbx.api.client.ui.vod.MediaGroupGridFragment;
import fi.lanrovia.hbx.api.client.ui.vod.MovieActivity;
import fi.lanrovia.hbx.api.client.ui.vod.SeriesActivity;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.BackendTestSupport;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.data.StringService;
import fi.lanrovia.hbx.api.hal.data.adapters.RecordingsMediaExpandableRVAdapter;
import fi.lanrovia.hbx.api.hal.data.adapters.VodMediaRVAdapter;
import fi.lanrovia.hbx.api.hal.data.filter.ChannelTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.OngoingLimitTerm;
import fi.lanrovia.hbx.api.hal.data.filter.OngoingTerm;
import fi.lanrovia.hbx.api.hal.datastructures.HalResource;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.provider.HbxMenuItem;
import fi.lanrovia.hbx.mediaplayer.MediaPlayerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Movies, series, recordings, subscriptions, radio and voice commands, run as the server menu starts them. */
@RunWith(RobolectricTestRunner.class)
public class ListsScreensTest extends BackendTestSupport {

    /**
     * Set in the signedIn set-up method after sign-in, so its requests go out on the signed-in
     * session, with "xrtv" as the link-relation prefix that the tests' rels use.
     */
    private HalReader reader;

    /**
     * Unlike the guide tests' version, this one only idles the looper. Tests that need EPGService
     * deliver its intents themselves inside the condition.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 seconds. If time runs out, await returns without
        // failing and the caller's assertion reports it.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void signedIn() throws Exception {
        signIn("demo", "demo1234");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("LOGGED_IN_VALUE", true).commit();
        reader = new HalReader(context, "xrtv");
    }

    private String query(MediaQueryFilter filter, String rel) throws Exception {
        // Posts the filter to the media query link, and the answer is a HAL resource describing
        // that query's results.
        ReadableRepresentation answer = reader.postHal(HttpClientHelper.INSTANCE.getMediaQueryLink(context), filter);
        // For "self" it returns the query-state URL itself; for any other rel, the self link of
        // the first embedded resource of that rel. An answer with none of that rel fails on
        // get(0).
        return "self".equals(rel) ? answer.getLinkByRel("self").getHref()
                : answer.getResourcesByRel(rel).get(0).getLinkByRel("self").getHref();
    }

    private static void layOut(View view) {
        // A 1000 x 3000 pixel exact size makes RecyclerViews and grids create child views; without
        // a layout, getChildAt returns null.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 3000);
    }

    // --- movies and series ---

    private static RecyclerView grid(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.movie_grid_container);
        // Returns null while the fragment or its view does not exist yet, which lets titles report
        // an empty list during loading.
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.media_grid);
    }

    private static List<String> titles(FragmentActivity activity) {
        List<String> titles = new ArrayList<>();
        RecyclerView grid = grid(activity);
        VodMediaRVAdapter adapter = grid == null ? null : (VodMediaRVAdapter) grid.getAdapter();
        // With no adapter the loop never runs, so the result is empty rather than a failure.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            HalResource item = adapter.getItem(i);
            // Bucket names are wrapped in brackets, so a series bucket such as "[Harbour Town]"
            // can be told apart from a movie title.
            titles.add(item instanceof MediaBucket ? "[" + ((MediaBucket<?>) item).getName() + "]" : ((Media) item).getTitle());
        }
        return titles;
    }

    @Test
    public void moviesFromTheMenuOpenASeriesSearchAndOpenAMovie() throws Exception {
        ActivityController<MovieActivity> controller =
                Robolectric.buildActivity(MovieActivity.class, menuIntent(HbxMenuItem.MainMenuType.MENU_MOVIES)).setup();
        MovieActivity movies = controller.get();
        await(() -> titles(movies).size() > 0);
        assertTrue(titles(movies).toString(), titles(movies).contains("[Harbour Town]") && titles(movies).contains("Northern Lights"));

        // Delivers the search as a new intent to the running activity, as Android does for an
        // activity already on top, and the grid reloads with the matches.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lake"));
        await(() -> titles(movies).size() == 1);
        assertEquals(Collections.singletonList("Summer at the Lake"), titles(movies));

        RecyclerView grid = grid(movies);
        // The grid is laid out before clicking so its first row has a child view.
        layOut(grid);
        grid.getChildAt(0).performClick();
        Intent details = shadowOf(movies).getNextStartedActivity();
        assertEquals(MovieDetailActivity.class.getName(), details.getComponent().getClassName());
        // The details intent must carry the clicked item's resource link, the same href the
        // adapter holds for position 0.
        assertEquals(((VodMediaRVAdapter) grid.getAdapter()).getItem(0).getResourceHref(),
                details.getStringExtra(MovieDetailActivity.ARG_ITEM_LINK));
    }

    @Test
    public void seriesFromTheMenuOpenABucketAndSearchOpensTheOnlySeries() throws Exception {
        ActivityController<SeriesActivity> controller =
                Robolectric.buildActivity(SeriesActivity.class, menuIntent(HbxMenuItem.MainMenuType.MENU_SERIES)).setup();
        SeriesActivity series = controller.get();
        await(() -> titles(series).size() > 0);
        // Finds the bucket's position from the bracketed title; the grid child at that index is
        // clicked after layout.
        int bucket = titles(series).indexOf("[Little Explorers]");
        RecyclerView grid = grid(series);
        layOut(grid);
        grid.getChildAt(bucket).performClick();
        // Opening the bucket replaces the grid fragment with a MediaGroupGridFragment that lists
        // the bucket's two episodes.
        await(() -> titles(series).size() == 2);
        assertTrue(series.getSupportFragmentManager().findFragmentById(R.id.movie_grid_container) instanceof MediaGroupGridFragment);
        assertTrue(titles(series).toString(), titles(series).contains("Little Explorers S1E1"));

        // Going back restores the series grid, with more than two entries, before the search is
        // sent.
        series.getSupportFragmentManager().popBackStackImmediate();
        await(() -> titles(series).size() > 2);
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "harbour"));
        await(() -> titles(series).size() == 3);
        assertTrue(titles(series).toString(), titles(series).contains("Harbour Town S1E2: Storm"));
    }

    /** The rows a search tab shows: a recording list's items and buckets, or the movie grid's. */
    private static int shown(Fragment tab) {
        // -1 means no view, list or adapter yet, so a wait for a count above zero keeps polling
        // through loading.
        if (tab.getView() == null) return -1;
        // Recording tabs keep their rows in the recordings list, and the movie tab in the media
        // grid.
        RecyclerView list = tab.getView().findViewById(tab instanceof RecordingsListFragment ? R.id.recordings_recycler_view : R.id.media_grid);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    @Test
    public void theAppsSearchShowsTheMoviesRecordingsAndProgrammesFound() throws Exception {
        // Home and the component screens have no search of their own: theirs goes to the default searchable
        assertEquals(RecordingsListActivity.class.getName(), context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable"));
        RecordingsListActivity search = Robolectric.buildActivity(RecordingsListActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "harbour")).setup().get();
        ViewPager pager = search.findViewById(R.id.pager);
        SearchPagerAdapter tabs = (SearchPagerAdapter) pager.getAdapter();
        assertEquals("[Movies, Recordings, Programmes]", List.of(tabs.getPageTitle(0), tabs.getPageTitle(1), tabs.getPageTitle(2)).toString());
        // the three Harbour Town episodes; its recordings and its programmes, each grouped under the title
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < tabs.getCount(); i++) {
            // Selecting and laying out each tab in turn gives its fragment a view and starts its
            // search.
            pager.setCurrentItem(i);
            layOut(pager);
            Fragment tab = tabs.getItem(i);
            await(() -> shown(tab) > 0);
            found.add(shown(tab));
        }
        // Counted rows: three movies, one recordings bucket and one programmes bucket.
        assertEquals("[3, 1, 1]", found.toString());
    }

    /** A programme's details opened from the list, a button pressed there, and what its result starts. */
    private Intent press(RecordingsListActivity list, HalResource program, int button) throws Exception {
        // The row for that programme is clicked; the list starts the details as a plain activity,
        // and its start intent is read back here.
        clickRow(list.findViewById(R.id.recordings_recycler_view), program::equals);
        Intent open = shadowOf(list).getNextStartedActivity();
        ProgramDetailActivity details = Robolectric.buildActivity(ProgramDetailActivity.class, open).setup().get();
        await(() -> details.findViewById(button).getVisibility() == View.VISIBLE);
        details.findViewById(button).performClick();
        // The pressed button's result is handed back to the list, which starts the video. The wait
        // then lets that start appear.
        shadowOf(list).receiveResult(open, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        await(() -> shadowOf(list).peekNextStartedActivity() != null);
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void aProgrammeFoundPlaysItsChannelOnWatchAndAnEarlierAiringsRecordingOnWatchRecording() throws Exception {
        // what is on now on Lanrovia 2 (catch-up), loaded as Home loads it, searched by its title
        ChannelMediaHolder holder = KoinJavaComponent.get(ChannelMediaHolder.class);
        // The service is created directly, and the await loop below hands it every queued service
        // intent.
        ServiceController<EPGService> epg = Robolectric.buildService(EPGService.class).create();
        // Queues the fetch of current programmes as Home does, and the loaded data fills
        // ChannelMediaHolder.
        EPGService.Companion.runFetchProgramsNowData(context);
        ProgramMedia[] onNow = new ProgramMedia[1];
        await(() -> {
            // Delivers each started-service intent to the same EPGService instance, all with start
            // id 0, before checking the channels again.
            for (Intent next; (next = shadowOf((Application) context).getNextStartedService()) != null; ) epg.withIntent(next).startCommand(0, 0);
            // Looks for the channel with term "ch-102" and takes its current programme; onNow
            // stays null until that data has loaded.
            holder.getChannelMediaList().stream().filter(c -> c.getChannelTerm().equals("ch-102")).forEach(c -> onNow[0] = c.getCurrentProgram());
            return onNow[0] != null;
        });
        RecordingsListActivity search = Robolectric.buildActivity(RecordingsListActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, onNow[0].getTitle())).setup().get();
        ViewPager pager = search.findViewById(R.id.pager);
        // Tab 2 is the programmes tab, and its rows are grouped under programme titles.
        pager.setCurrentItem(2);
        layOut(pager);
        Fragment programmes = ((SearchPagerAdapter) pager.getAdapter()).getItem(2);
        await(() -> shown(programmes) > 0);
        // Clicks the bucket named after the current programme's title. This opens a second list of
        // that title's airings.
        clickRow(programmes.getView().findViewById(R.id.recordings_recycler_view),
                item -> item instanceof MediaBucket && ((MediaBucket<?>) item).getName().equals(onNow[0].getTitle()));
        RecordingsListActivity airings = Robolectric.buildActivity(RecordingsListActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
        await(() -> recordings(airings) != null && recordings(airings).getItemCount() > 0);

        // now is the airing whose href matches the current programme. earlier is a finished airing
        // with a recording link; when several match, the last one in the list wins.
        HalResource now = null, earlier = null;
        for (int i = 0; i < recordings(airings).getItemCount(); i++) {
            ProgramMedia airing = (ProgramMedia) recordings(airings).getItem(i);
            if (airing.getResourceHref().equals(onNow[0].getResourceHref())) now = airing;
            else if (airing.getMStopTime().isBeforeNow() && airing.hasRecordingLink()) earlier = airing;
        }
        Intent video = press(airings, now, R.id.button_watch);
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(onNow[0].getChannelId(), video.getStringExtra("stream_id"));

        video = press(airings, earlier, R.id.button_recording_watch);
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // A finished airing plays from a recording, whose stream URI holds "/stream/", unlike the
        // channel playback above, which is identified by stream_id.
        assertTrue(video.getStringExtra("stream_uri"), video.getStringExtra("stream_uri").contains("/stream/"));
    }

    private static void clickRow(RecyclerView rows, Predicate<HalResource> which) {
        // Layout is needed so the matching rows have view holders. A row below the 3000 pixel
        // height would have none.
        layOut(rows);
        RecordingsMediaExpandableRVAdapter adapter = (RecordingsMediaExpandableRVAdapter) rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Every matching row is clicked, not just the first, so the predicate should match a
            // single row.
            if (which.test(adapter.getItem(i))) rows.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
    }

    @Test
    public void theGenreMenuNarrowsToItsCategoriesAndTheGridPagesOnScroll() throws Exception {
        MovieActivity genres = Robolectric.buildActivity(MovieActivity.class,
                menuIntent(HbxMenuItem.MainMenuType.MENU_MOVIES_BY_CATEGORY)).setup().get();
        await(() -> titles(genres).size() > 0);
        // The category menu lists one bucket and three movies, in this order.
        assertEquals("[[Harbour Town], Midnight Runner, Northern Lights, The Last Ferry]", titles(genres).toString());
        Spinner categories = genres.findViewById(R.id.category_spinner);
        assertEquals(View.VISIBLE, categories.getVisibility());

        // a home row's "more": the grid reads a query-state URL of 4 a page and follows "next" while scrolling
        String firstPage = query(new MediaQueryFilter().setProfile(MediaProfileTerm.VIDEO_ON_DEMAND).setLimit(4), "self");
        MovieActivity more = Robolectric.buildActivity(MovieActivity.class, new Intent(context, MovieActivity.class)
                .setAction(Intent.ACTION_OPEN_DOCUMENT).putExtra(MovieActivity.ARG_MEDIA_BASE_URL, firstPage)).setup().get();
        await(() -> titles(more).size() > 0);
        // Each round scrolls and waits for more titles, at most three rounds. With 4 a page, the
        // count goes 4, 8, then 11 on a last page of 3.
        for (int i = 0; i < 3 && titles(more).size() < 11; i++) {
            layOut(grid(more));
            grid(more).scrollBy(0, 10);
            int shown = titles(more).size();
            await(() -> titles(more).size() > shown);
        }
        assertEquals(11, titles(more).size());
    }

    // --- recordings ---

    private static RecordingsMediaExpandableRVAdapter recordings(Activity activity) {
        // Returns null before the list or its adapter exists, so callers check for null in their
        // waits.
        RecyclerView list = activity.findViewById(R.id.recordings_recycler_view);
        return list == null ? null : (RecordingsMediaExpandableRVAdapter) list.getAdapter();
    }

    @Test
    public void recordingsFromTheMenuPlayARecording() throws Exception {
        RecordingsListActivity list = Robolectric.buildActivity(RecordingsListActivity.class,
                menuIntent(HbxMenuItem.MainMenuType.MENU_RECORDINGS)).setup().get();
        await(() -> recordings(list) != null && recordings(list).getItemCount() > 0);
        RecyclerView view = list.findViewById(R.id.recordings_recycler_view);
        layOut(view);
        // The play button in the first row plays the recording straight away, without opening its
        // details.
        view.getChildAt(0).findViewById(R.id.image_button_play).performClick();
        await(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent video = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertTrue(video.getStringExtra("stream_uri"), video.getStringExtra("stream_uri").contains("/stream/"));
    }

    @Test
    public void recordingsFromTheMenuOfferTheOrderSpinnerAndReorderByTitle() throws Exception {
        RecordingsListActivity list = Robolectric.buildActivity(RecordingsListActivity.class,
                menuIntent(HbxMenuItem.MainMenuType.MENU_RECORDINGS)).setup().get();
        await(() -> recordings(list) != null);
        Spinner order = list.findViewById(R.id.mss_spinner);
        assertEquals(View.VISIBLE, order.getVisibility());
        assertTrue(recordings(list).getItemCount() > 1);

        orderBy(list, R.string.order_by_title);
        // Checks each neighbouring pair: every title must be less than or equal to the next,
        // ignoring case.
        for (int i = 1; i < recordings(list).getItemCount(); i++) {
            assertTrue(((Media) recordings(list).getItem(i - 1)).getTitle().compareToIgnoreCase(((Media) recordings(list).getItem(i)).getTitle()) <= 0);
        }
    }

    /** Picks that order in the list's spinner and waits for the reordered list. */
    private void orderBy(Activity list, int label) throws Exception {
        Spinner order = list.findViewById(R.id.mss_spinner);
        RecordingsMediaExpandableRVAdapter before = recordings(list);
        int position = 0;
        while (!StringService.Companion.getText(context, label).equals(order.getItemAtPosition(position))) position++;
        order.setSelection(position);
        // Compares adapters by identity, so it relies on the reorder installing a new adapter
        // object rather than refilling the old one.
        await(() -> recordings(list) != null && recordings(list) != before);
    }

    /**
     * Opens a programme's details from its resource href and waits until the title text is filled,
     * meaning the programme has loaded.
     */
    private ProgramDetailActivity details(String href) throws Exception {
        ProgramDetailActivity details = Robolectric.buildActivity(ProgramDetailActivity.class,
                new Intent(context, ProgramDetailActivity.class).putExtra(ProgramDetailActivity.ARG_MEDIA_RESOURCE, href)).setup().get();
        await(() -> details.findViewById(R.id.media_title) != null
                && ((android.widget.TextView) details.findViewById(R.id.media_title)).length() > 0);
        return details;
    }

    /** Clicks the given check boxes of the dialog's only row, then save. */
    private static DialogFragment saveDialog(FragmentActivity activity, String tag, int... boxes) throws Exception {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(dialog);
        // The dialog's root view is reached through its save button, and the options list is read
        // from there after layout.
        View root = dialog.getDialog().findViewById(R.id.bt_save).getRootView();
        layOut(root);
        for (int box : boxes) {
            RecyclerView options = root.findViewById(R.id.lv_options);
            // Each given box is clicked in the single options row, so there must be exactly one
            // row.
            assertEquals(1, options.getAdapter().getItemCount());
            options.getChildAt(0).findViewById(box).performClick();
        }
        root.findViewById(R.id.bt_save).performClick();
        // the requests go out without holding the main thread, which answers meanwhile
        assertTrue(dialog.getDialog().isShowing() && !activity.isFinishing());
        // a new recording closes the dialog; a removal leaves the details screen
        await(() -> activity.isFinishing() || activity.getSupportFragmentManager().findFragmentByTag(tag) == null);
        return dialog;
    }

    private List<String> subscriptionsOf(String href) throws Exception {
        List<String> names = new ArrayList<>();
        // Reads the embedded subscription resources of the programme and takes the name of each
        // self link.
        for (ReadableRepresentation sub : reader.getHal(href).getResourcesByRel("xrtv:subscription")) {
            names.add(sub.getLinkByRel("self").getName());
        }
        return names;
    }

    @Test
    public void recordTheNextProgrammeFromItsDetails() throws Exception {
        // Programmes on channel "ch-102" with an ongoing term for now and a limit term of (1, 1),
        // and the first result's href.
        String next = query(new MediaQueryFilter().setProfile(MediaProfileTerm.PROGRAM)
                .addTerm(ChannelTerm.ofIds(Collections.singletonList("ch-102"))).addTerm(OngoingTerm.now())
                .addTerm(OngoingLimitTerm.of(1, 1)), "xrtv:media-item");
        ProgramDetailActivity details = details(next);
        View record = details.findViewById(R.id.button_record);
        assertEquals(View.VISIBLE, record.getVisibility());
        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Saving with the recording-location box checked leaves one "favorite-record" subscription
        // on the programme.
        saveDialog(details, RecordingScheduleOptionsFragment.Companion.getTAG(), R.id.cb_recording_location);
        assertEquals(Collections.singletonList("favorite-record"), subscriptionsOf(next));
    }

    private static int indexOf(Activity list, String href) {
        // Returns -1 when the href is absent or the list has no adapter, which the removal test
        // asserts after reloading.
        for (int i = 0; recordings(list) != null && i < recordings(list).getItemCount(); i++) {
            if (href.equals(recordings(list).getItem(i).getResourceHref())) return i;
        }
        return -1;
    }

    @Test
    public void removeARecordingFromItsDetailsInTheRecordingsList() throws Exception {
        // the programme on air on News 24, recorded: with no catch-up there, it is a recording through that alone
        String program = query(new MediaQueryFilter().setProfile(MediaProfileTerm.PROGRAM)
                .addTerm(ChannelTerm.ofIds(Collections.singletonList("ch-103"))).addTerm(OngoingTerm.now()), "xrtv:media-item");
        // Records through the programme's full view, posting an empty JSON body to its
        // record-intent form. The programme's recording link is then read.
        ReadableRepresentation record = reader.getHal(program + "?view=full").getResourcesByRel("xrtv:record-intent-form").get(0);
        reader.postHal(record.getLinkByRel("self").getHref(), "{}");
        String recording = reader.getHal(program).getLinkByRel("xrtv:media-recording").getHref();

        RecordingsListActivity list = Robolectric.buildActivity(RecordingsListActivity.class,
                menuIntent(HbxMenuItem.MainMenuType.MENU_RECORDINGS)).setup().get();
        await(() -> recordings(list) != null);
        // Ordering by latest installs a new adapter, and the test later checks that this order
        // survives the reload.
        orderBy(list, R.string.order_by_latest);
        clickRow(list.findViewById(R.id.recordings_recycler_view), item -> recording.equals(item.getResourceHref()));
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        RecordingDetailActivity details = Robolectric.buildActivity(RecordingDetailActivity.class, open).setup().get();
        View remove = details.findViewById(R.id.button_remove);
        await(() -> remove.getVisibility() == View.VISIBLE);
        remove.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Removal has no boxes to check, so save is pressed at once, and saveDialog waits for the
        // details screen to finish.
        saveDialog(details, RecordingRemoveOptionsFragment.Companion.getTAG());
        assertTrue(details.isFinishing());
        assertEquals(RecordingsListActivity.RESULT_RECORDING_REMOVED, shadowOf(details).getResultCode());
        RecordingsMediaExpandableRVAdapter before = recordings(list);
        // The removal result code is fed back to the list without data, and the list reloads with
        // a new adapter.
        shadowOf(list).receiveResult(open, shadowOf(details).getResultCode(), null);
        await(() -> recordings(list) != before);
        assertEquals(StringService.Companion.getText(context, R.string.order_by_latest), ((Spinner) list.findViewById(R.id.mss_spinner)).getSelectedItem());
        assertTrue(recordings(list).getItemCount() > 0);
        assertEquals(-1, indexOf(list, recording));
    }

    // --- subscriptions ---

    @Test
    public void aSeriesRecordedFromAProgrammesDetailsIsListedInTheSubscriptions() throws Exception {
        // The same ongoing query on "ch-101", with a limit term of (1, 2); its first result is the
        // target.
        String later = query(new MediaQueryFilter().setProfile(MediaProfileTerm.PROGRAM)
                .addTerm(ChannelTerm.ofIds(Collections.singletonList("ch-101"))).addTerm(OngoingTerm.now())
                .addTerm(OngoingLimitTerm.of(1, 2)), "xrtv:media-item");
        ProgramDetailActivity details = details(later);
        details.findViewById(R.id.button_record).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the series box checks the target too
        saveDialog(details, RecordingScheduleOptionsFragment.Companion.getTAG(), R.id.cb_recording_series);
        assertEquals(Collections.singletonList("favorite-schedule"), subscriptionsOf(later));

        SubscriptionActivity subscriptions = Robolectric.buildActivity(SubscriptionActivity.class,
                menuIntent(HbxMenuItem.MainMenuType.SUBSCRIPTIONS)).setup().get();
        // The adapter is created once the subscriptions have loaded, so its presence marks the end
        // of loading.
        await(() -> subscriptions.subscriptionFragment.subscriptionAdapter != null);
        assertEquals(1, subscriptions.subscriptionFragment.subscriptionAdapter.getItemCount());
        RecyclerView rows = subscriptions.findViewById(R.id.subscription_list);
        layOut(rows);
        // The row's text must equal the programme's title as the backend returns it.
        assertEquals(reader.getHal(later).getValue("title"),
                ((android.widget.TextView) rows.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
    }

    // --- radio ---

    @Test
    public void radioFromTheMenuPlaysTheTappedChannel() throws Exception {
        // the player service as Android binds it
        MediaPlayerService player = Robolectric.buildService(MediaPlayerService.class).create().get();
        // Robolectric hands the player's binder to any bind request for MediaPlayerService, so the
        // radio screen can bind it.
        shadowOf((android.app.Application) context).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(context, MediaPlayerService.class), player.onBind(null));
        RadioActivity radio = Robolectric.buildActivity(RadioActivity.class, menuIntent(HbxMenuItem.MainMenuType.MENU_RADIO)).setup().get();
        RadioFragment fragment = (RadioFragment) radio.getSupportFragmentManager().findFragmentById(R.id.radio_channels_container);
        await(() -> fragment.adapter != null && fragment.adapter.getItemCount() > 0);
        assertEquals(3, fragment.adapter.getItemCount());
        layOut(fragment.recyclerView);
        View first = fragment.recyclerView.getChildAt(0);
        // The tap lands 5 pixels inside the first row's top-left corner, so the list's touch
        // handling receives it.
        fingerTap(fragment.recyclerView, first.getLeft() + 5, first.getTop() + 5);
        await(() -> shadowOf(radio.getApplication()).peekNextStartedService() != null);

        Intent service = shadowOf(radio.getApplication()).getNextStartedService();
        assertEquals(MediaPlayerService.class.getName(), service.getComponent().getClassName());
        String channel = fragment.adapter.getItem(0).getResourceHref();
        // The started service's data must end with "/stream/live/<id>/index.m3u8", where id is the
        // last path segment of the channel href. An href ending in "/abc" gives
        // ".../stream/live/abc/index.m3u8".
        assertTrue(service.getDataString(), service.getDataString().endsWith("/stream/live/" + channel.substring(channel.lastIndexOf('/') + 1) + "/index.m3u8"));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.iv_play_pause).getVisibility());
    }

    // --- voice commands ---

    @Test
    public void voiceCommandGoesToTheChosenBox() throws Exception {
        VoiceControlActivity voice = Robolectric.buildActivity(VoiceControlActivity.class,
                menuIntent(HbxMenuItem.MainMenuType.MENU_VOICE_COMMAND)).setup().get();
        GridView boxes = voice.findViewById(R.id.device_grid);
        await(() -> boxes.getAdapter() != null && boxes.getAdapter().getCount() > 0);
        assertEquals(2, boxes.getAdapter().getCount());
        layOut(boxes);
        // Choosing the first of the two boxes starts speech recognition for a result.
        boxes.getChildAt(0).findViewById(R.id.container).performClick();

        Intent speech = shadowOf(voice).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        ArrayList<String> said = new ArrayList<>(Collections.singletonList("volume up"));
        // Returns "volume up" as the recognised phrase, as a speech recogniser would in its result
        // list.
        shadowOf(voice).receiveResult(speech, Activity.RESULT_OK, new Intent().putExtra(RecognizerIntent.EXTRA_RESULTS, said));
        await(() -> server.intents().stream().anyMatch(i -> i.contains("volume up")));
        // The empty-string default makes the assertion fail with an empty message when no request
        // holds the phrase.
        String sent = server.intents().stream().filter(i -> i.contains("volume up")).findFirst().orElse("");
        // The request sent to the server must be a voice command addressed to device "stb-1", the
        // first box.
        assertTrue(sent, sent.contains("\"type\":\"voice-command\"") && sent.contains("\"device\":\"stb-1\""));
    }
}
