package fi.lanrovia.hbx.api.client.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.ListRow;
import androidx.preference.PreferenceManager;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.view.details.DetailsActivity;
import fi.lanrovia.hbx.api.client.tv.view.dialog.PinDialogFragment;
import fi.lanrovia.hbx.api.client.tv.view.dialog.SystemInfoDialogFragment;
import fi.lanrovia.hbx.api.client.tv.view.grid.GridActivity;
import fi.lanrovia.hbx.api.client.tv.view.grid.VodGridFragment;
import fi.lanrovia.hbx.api.client.tv.view.main.TVActivity;
import fi.lanrovia.hbx.api.client.tv.view.search.SearchActivity;
import fi.lanrovia.hbx.api.client.tv.view.search.SearchFragment;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.BackendTestSupport;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.data.filter.ChannelTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.OngoingLimitTerm;
import fi.lanrovia.hbx.api.hal.data.filter.OngoingTerm;
import fi.lanrovia.hbx.api.client.tv.view.details.ProgramDetailsFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.client.tv.view.epg.EpgActivity;
import fi.lanrovia.hbx.api.client.tv.view.epg.CurrentNextEpgFragment;
import org.koin.java.KoinJavaComponent;

import com.google.common.collect.ImmutableList;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The TV screens a signed-in user reaches from the home rows, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class TvScreensTest extends BackendTestSupport {

    private static void await(BooleanSupplier condition) throws InterruptedException {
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
    }

    private GridActivity lockedProviderGrid() {
        Intent intent = new Intent(context, GridActivity.class).putExtra("mode", GridActivity.Mode.VOD)
                .putExtra("title", "Night Club")
                .putExtra("filterContext", FilterContext.builder().type(FilterContext.Profile.VOD)
                        .providers(new String[]{"pv-night"}).build())
                .putExtra("unlockFormLink", HttpClientHelper.getServiceUrl(context) + "/media/providers/pv-night/unlock-form");
        return Robolectric.buildActivity(GridActivity.class, intent).setup().get();
    }

    private static PinDialogFragment pinDialog(FragmentActivity activity) {
        return (PinDialogFragment) activity.getSupportFragmentManager().getFragments().get(0)
                .getParentFragmentManager().findFragmentByTag("pin_dialog");
    }

    @Test
    public void aLockedProviderOpensWithThePinAndAWrongPinIsRefused() throws Exception {
        GridActivity refused = lockedProviderGrid();
        await(() -> pinDialog(refused) != null);
        pinDialog(refused).inputField.setText("0000");
        pinDialog(refused).okButton.performClick();
        await(refused::isFinishing);
        assertTrue(refused.isFinishing());
        assertEquals(context.getString(R.string.error_wrong_lock_code), ShadowToast.getTextOfLatestToast());

        GridActivity opened = lockedProviderGrid();
        await(() -> pinDialog(opened) != null);
        pinDialog(opened).inputField.setText("1234");
        pinDialog(opened).okButton.performClick();
        VodGridFragment grid = (VodGridFragment) opened.getSupportFragmentManager().findFragmentById(R.id.grid_fragment_container);
        await(() -> grid.getAdapter() != null && grid.getAdapter().size() > 0);
        assertEquals(1, grid.getAdapter().size());
    }

    @Test
    public void aProgrammesDetailsRecordIt() throws Exception {
        MediaQueryFilter now = new MediaQueryFilter().setProfile(MediaProfileTerm.PROGRAM)
                .addTerm(ChannelTerm.ofIds(Collections.singletonList("ch-101")))
                .addTerm(OngoingTerm.now()).addTerm(OngoingLimitTerm.of(1, 0));
        String program = new HalReader(context, "xrtv").postHal(HttpClientHelper.INSTANCE.getMediaQueryLink(context), now)
                .getResourcesByRel("xrtv:media-item").get(0).getLinkByRel("self").getHref();
        Intent intent = new Intent(context, DetailsActivity.class).putExtra("mode", DetailsActivity.Mode.PROGRAM)
                .putExtra("mediaItem", program);
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        ProgramDetailsFragment details = (ProgramDetailsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.details_container);
        await(() -> details.getRow() != null && details.getRow().getActionsAdapter().size() == 1);
        DetailsOverviewRow row = details.getRow();
        Action record = (Action) row.getActionsAdapter().get(0);
        assertEquals(context.getString(R.string.tv_action_record), record.getLabel1());

        ((FullWidthDetailsOverviewRowPresenter) details.getAdapter().getPresenter(row)).getOnActionClickedListener()
                .onActionClicked(record);
        await(() -> context.getString(R.string.general_recording_added).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(context.getString(R.string.general_recording_added), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNowNextGuideHasARowPerPlayableChannel() throws Exception {
        // what EPGService.runFetchChannelData and runFetchProgramsNowData put into the holder
        HalReader reader = new HalReader(context, "xrtv");
        List<? extends ReadableRepresentation> channels = reader.postHal(HttpClientHelper.INSTANCE.getMediaQueryLink(context),
                new MediaQueryFilter().setProfile(MediaProfileTerm.CHANNEL)).getResourcesByRel("xrtv:media-item");
        ChannelMediaHolder holder = KoinJavaComponent.get(ChannelMediaHolder.class);
        holder.addChannelsToSet(new ArrayList<>(channels));
        holder.addChannels(new ArrayList<>(channels));
        holder.addOrUpdatePrograms(new ArrayList<ReadableRepresentation>(reader.postHal(HttpClientHelper.INSTANCE.getMediaQueryLink(context),
                new MediaQueryFilter().setProfile(MediaProfileTerm.PROGRAM).addTerm(OngoingTerm.now()))
                .getResourcesByRel("xrtv:media-item")));

        Intent intent = new Intent(context, EpgActivity.class).putExtra("mode", EpgActivity.Mode.CURRENT_NEXT);
        EpgActivity activity = Robolectric.buildActivity(EpgActivity.class, intent).setup().get();
        CurrentNextEpgFragment guide = (CurrentNextEpgFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.epg_container);
        assertEquals(holder.getChannelMediaListPlayableOnDevice().size(), guide.getAdapter().size());
        assertTrue(guide.getAdapter().size() > 0);
    }

    @Test
    public void searchFillsARowPerContextWithTheMatches() throws Exception {
        Intent intent = new Intent(context, SearchActivity.class).putExtra("title", "Movies").putExtra("contexts",
                ImmutableList.of(FilterContext.builder().type(FilterContext.Profile.VOD).title("Movies").build()));
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        SearchFragment search = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.search_fragment_container);
        await(() -> search.getResultsAdapter() != null && search.getResultsAdapter().size() == 1);
        search.onQueryTextSubmit("lake");
        await(() -> ((ListRow) search.getResultsAdapter().get(0)).getAdapter().size() > 0);
        assertEquals(1, ((ListRow) search.getResultsAdapter().get(0)).getAdapter().size());
    }

    @Test
    public void systemInfoSignsOut() throws Exception {
        FragmentActivity home = Robolectric.buildActivity(TVActivity.class).setup().get();
        SystemInfoDialogFragment dialog = new SystemInfoDialogFragment();
        dialog.show(home.getSupportFragmentManager(), "system_info_dialog");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertTrue(shadowOf(alert).getMessage().toString().contains(HttpClientHelper.getServiceUrl(context)));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(context).getBoolean("LOGGED_IN_VALUE", true));
        assertEquals(TVActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
