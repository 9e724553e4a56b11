/*
 * Drives the TV screens end to end, each test starting signed in. It builds TVActivity and waits
 * for its home rows, then clicks items through leanback's own click listeners and reads the Intent
 * each click starts. It builds the next activity from that Intent with Robolectric and goes on the
 * same way. Every wait goes through await from the base class, which idles the main looper and
 * runs the EPG service's commands. Some tests check a screen against the backend read directly
 * with HalReader.
 */
package fi.lanrovia.hbx.api.client.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.preference.PreferenceManager;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.model.Dummy;
import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.model.TVLink;
import fi.lanrovia.hbx.api.client.tv.view.category.CategoryActivity;
import fi.lanrovia.hbx.api.client.tv.view.category.ChannelCategoryFragment;
import fi.lanrovia.hbx.api.client.tv.view.details.AbstractProgramDetailsFragment;
import fi.lanrovia.hbx.api.client.tv.view.details.DetailsActivity;
import fi.lanrovia.hbx.api.client.tv.view.details.VodDetailsFragment;
import fi.lanrovia.hbx.api.client.tv.view.dialog.PinDialogFragment;
import fi.lanrovia.hbx.api.client.tv.view.epg.CurrentNextEpgFragment;
import fi.lanrovia.hbx.api.client.tv.view.epg.EpgActivity;
import fi.lanrovia.hbx.api.client.tv.view.grid.AbstractGridFragment;
import fi.lanrovia.hbx.api.client.tv.view.grid.GridActivity;
import fi.lanrovia.hbx.api.client.tv.view.main.MainFragment;
import fi.lanrovia.hbx.api.client.tv.view.main.TVActivity;
import fi.lanrovia.hbx.api.client.tv.view.playback.PlaybackActivity;
import fi.lanrovia.hbx.api.client.tv.view.programs.ProgramsActivity;
import fi.lanrovia.hbx.api.client.tv.view.search.SearchActivity;
import fi.lanrovia.hbx.api.client.tv.view.search.SearchFragment;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory;
import fi.lanrovia.hbx.api.hal.datastructures.MediaProvider;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController;
import fi.lanrovia.hbx.mediaplayer.util.Security;

import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The TV screens a signed-in user reaches from the home rows, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class TvScreensTest extends TvTestSupport {

    /** LoginActivity's steps with this device's serial, and the flag its result leaves. */
    @Before
    public void signedIn() throws Exception {
        // The serial comes from Security.getSerial, so the token is stored for the serial the app
        // itself sends.
        signIn("demo", "demo1234", Security.getSerial(context));
        // commit() writes synchronously, so the flag is in place before any activity of the test
        // is set up.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("LOGGED_IN_VALUE", true).commit();
    }

    private TVActivity home() throws InterruptedException {
        TVActivity home = Robolectric.buildActivity(TVActivity.class).setup().get();
        MainFragment main = (MainFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        // Ready means four rows, row 0 holding more than three items and row 1 more than one.
        // Other tests read channels from index 3 of row 0 on, and movies from row 1.
        await(() -> main.getAdapter().size() == 4 && row(main, 0).getAdapter().size() > 3 && row(main, 1).getAdapter().size() > 1);
        return home;
    }

    /**
     * The cast holds because the home fragment's rows are ListRows; a header-only row would throw
     * here.
     */
    private static ListRow row(MainFragment main, int index) {
        return (ListRow) main.getAdapter().get(index);
    }

    /** Clicks the first item of the adapter that matches, as leanback does: a bound view holder to the listener. */
    private static Intent click(FragmentActivity activity, OnItemViewClickedListener listener, ObjectAdapter adapter,
                                Row row, Predicate<Object> which) {
        // Scans in adapter order and clicks only the first item the predicate accepts.
        for (int i = 0; i < adapter.size(); i++) {
            Object item = adapter.get(i);
            if (which.test(item)) {
                Presenter presenter = adapter.getPresenter(item);
                // A FrameLayout from the activity serves as parent, so the presenter inflates and
                // binds a real view the listener may read.
                Presenter.ViewHolder holder = presenter.onCreateViewHolder(new FrameLayout(activity));
                presenter.onBindViewHolder(holder, item);
                // The row view holder is null. Grid callers pass a null row too, so listeners are
                // reached with the item and, at most, its row.
                listener.onItemClicked(holder, item, null, row);
                // Work the listener posts to the main looper, such as a startActivity, runs before
                // the started Intent is read.
                shadowOf(Looper.getMainLooper()).idle();
                // Robolectric hands out each started Intent once. The result is null when the
                // click started nothing, and the callers' next use of it then throws.
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        // No match fails the test and reports how many items were scanned.
        throw new AssertionError("no such item among " + adapter.size());
    }

    /**
     * rowIndex counts the home fragment's rows from 0; the tests use row 0 for channel links, row
     * 1 for movies and row 3 for grids.
     */
    private Intent clickHome(TVActivity home, int rowIndex, Predicate<Object> which) {
        MainFragment main = (MainFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        ListRow row = row(main, rowIndex);
        return click(home, main.getOnItemViewClickedListener(), row.getAdapter(), row, which);
    }

    /**
     * Matches only TVLink items, so channels or media in the same row never match.
     */
    private static Predicate<Object> link(TVLink.Type type) {
        return item -> item instanceof TVLink && ((TVLink) item).getType() == type;
    }

    /**
     * The cast is unchecked: a wrong type parameter fails only where the caller assigns the
     * result.
     */
    private static <T extends Fragment> T fragment(FragmentActivity activity, int container) {
        return (T) activity.getSupportFragmentManager().findFragmentById(container);
    }

    private static GridActivity grid(Intent intent) {
        // Checks the target before building, so a click that opened another screen fails here, not
        // later inside GridActivity.
        assertEquals(GridActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GridActivity.class, intent).setup().get();
    }

    private Intent clickGrid(GridActivity activity, Predicate<Object> which) throws InterruptedException {
        AbstractGridFragment grid = fragment(activity, R.id.grid_fragment_container);
        // The first item must not be a Dummy placeholder, so the click sees loaded items and not
        // an empty page slot.
        await(() -> grid.getAdapter() != null && grid.getAdapter().size() > 0 && !(grid.getAdapter().get(0) instanceof Dummy));
        // Grid items have no row, so the row passed is null.
        return click(activity, grid.getOnItemViewClickedListener(), grid.getAdapter(), null, which);
    }

    /**
     * Fires the details row presenter's action listener directly with a new Action holding only
     * the id, as a click on that button would.
     */
    private static void action(AbstractProgramDetailsFragment details, int id) {
        DetailsOverviewRow row = details.getRow();
        ((FullWidthDetailsOverviewRowPresenter) details.getAdapter().getPresenter(row)).getOnActionClickedListener()
                .onActionClicked(new Action(id));
    }

    private static boolean hasAction(DetailsSupportFragment details, int id) {
        // Returns false while the details adapter is missing or empty, so the method can be polled
        // inside await before the details load.
        if (details.getAdapter() == null || details.getAdapter().size() == 0) return false;
        // The overview row is read at position 0, where the details fragments place it.
        DetailsOverviewRow row = (DetailsOverviewRow) details.getAdapter().get(0);
        for (int i = 0; i < row.getActionsAdapter().size(); i++) {
            if (((Action) row.getActionsAdapter().get(i)).getId() == id) return true;
        }
        return false;
    }

    private static void assertPlayback(Intent intent) {
        assertEquals(PlaybackActivity.class.getName(), intent.getComponent().getClassName());
    }

    /** Watch: the VOD playback started with the stream the session answers in Location (the backend repeats a session within 10 s). */
    private void assertWatchPlays(FragmentActivity activity, Runnable watch, String session, String body) throws Exception {
        // A one-element array, because the lambda passed to await cannot assign a local variable.
        Intent[] play = new Intent[1];
        watch.run();
        // Polls until the click has started an activity, keeping that Intent for the checks below.
        await(() -> (play[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertPlayback(play[0]);
        assertEquals(LanroviaPlaybackController.VideoMode.VOD, play[0].getSerializableExtra(LanroviaPlaybackController.ARG_VIDEO_MODE));
        HalReader reader = new HalReader(context, "xrtv");
        // Sends the session request again, with GET when body is null and POST with the body
        // otherwise. Because the session repeats, the redirect it answers is the one the app got.
        if (body == null) reader.getHal(session); else reader.postHal(session, body);
        // The stream URI in the Intent must equal the Location of that repeated answer.
        assertEquals(reader.getRedirectLocation(), play[0].getStringExtra(LanroviaPlaybackController.ARG_STREAM_URI));
    }

    @Test
    public void channelCategoriesFromTheHomePlayTheChosenChannel() throws Exception {
        TVActivity home = home();
        Intent categories = clickHome(home, 0, link(TVLink.Type.CHANNEL_CATEGORIES));
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class, categories).setup().get();
        ChannelCategoryFragment browse = fragment(activity, R.id.category_fragment_container);
        await(() -> browse.getAdapter().size() > 0);

        // Walks the rows from last to first, keeping each non-empty one, so first ends as the
        // lowest-index row that has items. For sizes [0, 2, 5] it is row 1. If every row is empty,
        // first stays null and the click below throws.
        ListRow first = null;
        for (int i = browse.getAdapter().size() - 1; i >= 0; i--) {
            ListRow row = (ListRow) browse.getAdapter().get(i);
            if (row.getAdapter().size() > 0) first = row;
        }
        // The predicate accepts anything, so the row's item 0 is clicked, the channel checked
        // against below.
        Intent play = click(activity, browse.getOnItemViewClickedListener(), first.getAdapter(), first, item -> true);
        assertPlayback(play);
        assertEquals(LanroviaPlaybackController.VideoMode.CHANNEL, play.getSerializableExtra(LanroviaPlaybackController.ARG_VIDEO_MODE));
        // The playback Intent must carry that channel's id as its stream id.
        assertEquals(((ChannelMedia) first.getAdapter().get(0)).getChannelId(), play.getStringExtra(LanroviaPlaybackController.ARG_STREAM_ID));
    }

    @Test
    public void programmesFromTheHomeOpenATitleWhoseAiringsPageInFromTheBackend() throws Exception {
        TVActivity home = home();
        Intent programs = clickHome(home, 0, link(TVLink.Type.EPG_PROGRAMS));
        assertEquals(ProgramsActivity.class.getName(), programs.getComponent().getClassName());
        ProgramsActivity list = Robolectric.buildActivity(ProgramsActivity.class, programs).setup().get();
        Fragment holder = fragment(list, R.id.programs_fragment_container);
        // The titles grid is a child of the programs container fragment and appears only after the
        // container adds it, hence the separate wait.
        await(() -> holder.getChildFragmentManager().getFragments().size() > 0);
        AbstractGridFragment titles = (AbstractGridFragment) holder.getChildFragmentManager().getFragments().get(0);
        // Waits until the first item is a MediaBucket, not a placeholder, before clicking.
        await(() -> titles.getAdapter() != null && titles.getAdapter().size() > 0 && titles.getAdapter().get(0) instanceof MediaBucket);
        Intent title = click(list, titles.getOnItemViewClickedListener(), titles.getAdapter(), null, item -> item instanceof MediaBucket);

        // The bucket's airings open in a GridActivity; grid asserts that before building it.
        GridActivity airings = grid(title);
        AbstractGridFragment grid = fragment(airings, R.id.grid_fragment_container);
        await(() -> grid.getAdapter() != null && grid.getAdapter().size() > 0 && grid.getAdapter().get(0) instanceof ProgramMedia);
        // The adapter size counts positions not yet loaded, so size - 1 can lie on a later page.
        int size = grid.getAdapter().size();
        assertTrue("more than one page: " + size, size > 32);
        // a position on the second page first shows a placeholder, then the page the backend sends
        assertTrue(grid.getAdapter().get(size - 1) instanceof Dummy);
        // The backend's page replaces the placeholder at the same position once it arrives.
        await(() -> grid.getAdapter().get(size - 1) instanceof ProgramMedia);
        assertTrue(grid.getAdapter().get(size - 1) instanceof ProgramMedia);
    }

    @Test
    public void aLockedProviderOpensWithThePinAndAWrongPinIsRefused() throws Exception {
        TVActivity home = home();
        // PROVIDER_GRID is reached through home row 3.
        Intent providers = clickHome(home, 3, link(TVLink.Type.PROVIDER_GRID));
        // Only the first MediaProvider is clicked; its Intent must carry an unlock form link,
        // which makes GridActivity ask for a PIN.
        Intent locked = clickGrid(grid(providers), item -> item instanceof MediaProvider);
        assertNotNull(locked.getStringExtra(GridActivity.KEY_UNLOCK_FORM_LINK));

        // The same locked Intent is built twice: once for the refused PIN, once for the accepted
        // one.
        GridActivity refused = grid(locked);
        await(() -> pinDialog(refused) != null);
        // The test expects 0000 to be refused: the activity finishes and a wrong-code toast shows.
        pinDialog(refused).inputField.setText("0000");
        pinDialog(refused).okButton.performClick();
        await(refused::isFinishing);
        assertTrue(refused.isFinishing());
        assertEquals(context.getString(R.string.error_wrong_lock_code), ShadowToast.getTextOfLatestToast());

        GridActivity opened = grid(locked);
        await(() -> pinDialog(opened) != null);
        // The test expects 1234 to be accepted and the provider's grid then to hold exactly one
        // item.
        pinDialog(opened).inputField.setText("1234");
        pinDialog(opened).okButton.performClick();
        AbstractGridFragment grid = fragment(opened, R.id.grid_fragment_container);
        await(() -> grid.getAdapter() != null && grid.getAdapter().size() > 0);
        assertEquals(1, grid.getAdapter().size());
    }

    /**
     * Finds the dialog by the tag pin_dialog, through the first attached fragment's parent
     * manager. It returns null until the dialog is shown, so await can poll it; with no fragment
     * attached yet, get(0) throws.
     */
    private static PinDialogFragment pinDialog(FragmentActivity activity) {
        return (PinDialogFragment) activity.getSupportFragmentManager().getFragments().get(0)
                .getParentFragmentManager().findFragmentByTag("pin_dialog");
    }

    @Test
    public void aCategoryOpensItsTitles() throws Exception {
        // Built by hand rather than clicked from home: a category grid under the VOD profile
        // titled Movies.
        Intent intent = new Intent(context, GridActivity.class).putExtra("mode", GridActivity.Mode.CATEGORY)
                .putExtra("title", "Movies").putExtra("filterContext", FilterContext.builder().type(FilterContext.Profile.VOD).build());
        GridActivity categories = Robolectric.buildActivity(GridActivity.class, intent).setup().get();
        // Clicks the first category at level 3; its Intent must open the VOD mode of the grid.
        Intent titles = clickGrid(categories, item -> item instanceof MediaCategory && ((MediaCategory) item).getLevel() == 3);
        assertEquals(GridActivity.Mode.VOD, titles.getSerializableExtra("mode"));

        GridActivity vod = grid(titles);
        AbstractGridFragment grid = fragment(vod, R.id.grid_fragment_container);
        await(() -> grid.getAdapter() != null && grid.getAdapter().size() > 0);
        // Counts every VOD media item the backend returns to an unfiltered VOD query.
        int all = new HalReader(context, "xrtv").postHal(HttpClientHelper.INSTANCE.getMediaQueryLink(context),
                new MediaQueryFilter().setProfile(MediaProfileTerm.VIDEO_ON_DEMAND)).getResourcesByRel("xrtv:media-item").size();
        // The category's grid must be non-empty and smaller than that count, so the category
        // filter was applied.
        assertTrue(grid.getAdapter().size() > 0 && grid.getAdapter().size() < all);
    }

    @Test
    public void aProgrammesDetailsRecordIt() throws Exception {
        // The programme comes from the home's channel row, so its href is one the app itself
        // loaded.
        ChannelMedia channel = channelWithProgrammeNow();
        Intent intent = new Intent(context, DetailsActivity.class).putExtra("mode", DetailsActivity.Mode.PROGRAM)
                .putExtra("mediaItem", channel.getCurrentProgram().getResourceHref());
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        AbstractProgramDetailsFragment details = fragment(activity, R.id.details_container);
        // Waits for the record action, which shows only once the programme has loaded with no
        // recording.
        await(() -> hasAction(details, AbstractProgramDetailsFragment.ACTION_RECORD));
        action(details, AbstractProgramDetailsFragment.ACTION_RECORD);
        // The added-recording toast shows after the request returns, hence the wait.
        await(() -> context.getString(R.string.general_recording_added).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(context.getString(R.string.general_recording_added), ShadowToast.getTextOfLatestToast());
        // the reloaded programme has its recording: watch instead of record
        await(() -> !hasAction(details, AbstractProgramDetailsFragment.ACTION_RECORD));
        assertTrue(hasAction(details, AbstractProgramDetailsFragment.ACTION_PLAY));
    }

    /** A recordable channel's programme on now, as the home's channel row holds it. */
    private ChannelMedia channelWithProgrammeNow() throws InterruptedException {
        TVActivity home = home();
        MainFragment main = (MainFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        ObjectAdapter channels = row(main, 0).getAdapter();
        // Index 3 is the first position past the three leading items of row 0; the wait covers
        // both that channel loading and its current programme arriving.
        await(() -> channels.get(3) instanceof ChannelMedia && ((ChannelMedia) channels.get(3)).getCurrentProgram() != null);
        return (ChannelMedia) channels.get(3);
    }

    @Test
    public void aRecordingFromTheRecordingsGridIsWatchedAndRemoved() throws Exception {
        // record the programme on now, through its details
        ChannelMedia channel = channelWithProgrammeNow();
        // The title is kept to find this programme's bucket in the recordings grid.
        String title = channel.getCurrentProgram().getTitle();
        Intent programme = new Intent(context, DetailsActivity.class).putExtra("mode", DetailsActivity.Mode.PROGRAM)
                .putExtra("mediaItem", channel.getCurrentProgram().getResourceHref());
        DetailsActivity recordIt = Robolectric.buildActivity(DetailsActivity.class, programme).setup().get();
        AbstractProgramDetailsFragment programDetails = fragment(recordIt, R.id.details_container);
        // Waits only for the programme, since its record action may be absent when the programme
        // is already recorded.
        await(() -> programDetails.getProgramMedia() != null);
        // Records only when the action is offered, so an earlier test's recording of the same
        // programme does not stop this one.
        if (hasAction(programDetails, AbstractProgramDetailsFragment.ACTION_RECORD)) {
            action(programDetails, AbstractProgramDetailsFragment.ACTION_RECORD);
            await(() -> !hasAction(programDetails, AbstractProgramDetailsFragment.ACTION_RECORD));
        }
        // The recording's href, matched below against the resource href of the recording items.
        String recording = programDetails.getProgramMedia().getRecordingLink().getHref();

        TVActivity home = (TVActivity) Robolectric.buildActivity(TVActivity.class).setup().get();
        MainFragment main = (MainFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        // Waits only for the four rows; the grid row's links are expected to be present by then.
        await(() -> main.getAdapter().size() == 4);
        GridActivity recordings = grid(clickHome(home, 3, link(TVLink.Type.RECORDING_GRID)));
        // recordings of one title come as a bucket
        Intent bucket = clickGrid(recordings, item -> item instanceof MediaBucket && title.equals(((MediaBucket) item).getName()));
        // Opens the one recording whose resource href is the one just made.
        Intent open = clickGrid(grid(bucket), item -> item instanceof RecordingProgramMedia
                && recording.equals(((RecordingProgramMedia) item).getResourceHref()));
        // A recording opens the details screen in RECORDING mode.
        assertEquals(DetailsActivity.Mode.RECORDING, open.getSerializableExtra("mode"));

        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, open).setup().get();
        AbstractProgramDetailsFragment details = fragment(activity, R.id.details_container);
        // The remove action appears once the recording has loaded; play is expected to be offered
        // with it.
        await(() -> hasAction(details, AbstractProgramDetailsFragment.ACTION_REMOVE));
        // The recording's playback link is the session, fetched with GET since body is null.
        assertWatchPlays(activity, () -> action(details, AbstractProgramDetailsFragment.ACTION_PLAY),
                details.getRecordingMedia().getPlaybackLink().getHref(), null);
        // Removing finishes the details activity and shows the deleted-recording toast.
        action(details, AbstractProgramDetailsFragment.ACTION_REMOVE);
        await(activity::isFinishing);
        assertEquals(context.getString(R.string.general_recording_deleted), ShadowToast.getTextOfLatestToast());
        // the personal recording is gone (the channel's catch-up still covers the programme)
        for (ReadableRepresentation sub : new HalReader(context, "xrtv").getHal(open.getStringExtra("mediaItem"))
                .getResourcesByRel("xrtv:subscription")) {
            // No subscription of the recording's programme may keep a self link containing
            // /subscriptions/fr-.
            assertTrue(!sub.getLinkByRel("self").getHref().contains("/subscriptions/fr-"));
        }
    }

    @Test
    public void aMovieFromTheHomeRowOpensItsDetailsAndIsWatched() throws Exception {
        TVActivity home = home();
        // Only a movie in home row 1 titled Summer at the Lake that has a playback link is
        // clicked.
        Intent open = clickHome(home, 1, item -> item instanceof VodMedia && ((VodMedia) item).getPlaybackLink() != null
                && "Summer at the Lake".equals(((VodMedia) item).getTitle()));
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, open).setup().get();
        VodDetailsFragment details = fragment(activity, R.id.details_container);
        await(() -> hasAction(details, VodDetailsFragment.ACTION_PLAY));
        DetailsOverviewRow row = (DetailsOverviewRow) details.getAdapter().get(0);
        // The details row's item is the movie itself, so its title and playback link are read from
        // there.
        VodMedia movie = (VodMedia) row.getItem();
        assertEquals("Summer at the Lake", movie.getTitle());
        // An empty body makes assertWatchPlays repeat the session with a POST, not a GET.
        assertWatchPlays(activity, () -> ((FullWidthDetailsOverviewRowPresenter) details.getAdapter().getPresenter(row))
                .getOnActionClickedListener().onActionClicked(new Action(VodDetailsFragment.ACTION_PLAY)), movie.getPlaybackLink().getHref(), "");
    }

    @Test
    public void theNowNextGuideFromTheHomeHasARowPerPlayableChannel() throws Exception {
        TVActivity home = home();
        Intent now = clickHome(home, 0, link(TVLink.Type.EPG_CURRENT_NEXT));
        EpgActivity activity = Robolectric.buildActivity(EpgActivity.class, now).setup().get();
        CurrentNextEpgFragment guide = fragment(activity, R.id.epg_container);
        MainFragment main = (MainFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        // Row 0 holds three entries ahead of its channels, so the channel count is the row size
        // minus three.
        int channels = row(main, 0).getAdapter().size() - 3;
        // The guide must reach exactly one row per channel of the home row.
        await(() -> guide.getAdapter().size() == channels);
        assertEquals(channels, guide.getAdapter().size());
    }

    @Test
    public void searchFromTheMoviesGridFindsTheMatches() throws Exception {
        TVActivity home = home();
        // VOD_GRID is reached through home row 3.
        GridActivity movies = grid(clickHome(home, 3, link(TVLink.Type.VOD_GRID)));
        AbstractGridFragment grid = fragment(movies, R.id.grid_fragment_container);
        await(() -> grid.getAdapter() != null && grid.getAdapter().size() > 0);
        // The search listener is called with a null view, as only its started Intent is checked.
        grid.getOnSearchClickedListener().onClick(null);
        Intent intent = shadowOf(movies).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());

        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        SearchFragment search = fragment(activity, R.id.search_fragment_container);
        // Waits for the results adapter to hold its single row before the query is submitted.
        await(() -> search.getResultsAdapter() != null && search.getResultsAdapter().size() == 1);
        // Submits the query directly, as the search box would on enter.
        search.onQueryTextSubmit("lake");
        await(() -> ((ListRow) search.getResultsAdapter().get(0)).getAdapter().size() > 0);
        // The test expects exactly one match for lake among the VOD titles.
        assertEquals(1, ((ListRow) search.getResultsAdapter().get(0)).getAdapter().size());
    }
}
