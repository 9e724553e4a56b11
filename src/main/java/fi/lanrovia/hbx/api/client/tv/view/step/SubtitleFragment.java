/*
 * Lets the viewer pick a subtitle track on a TV player through a leanback guided-step screen,
 * acting as the playback controller's subtitle delegate. A host calls setup to hand over the
 * parent fragment and controller, and may call setActionAdapter to reserve a slot in a row of
 * actions that initSubtitleFeatureLayout fills or empties. showSubtitleDialog pushes this
 * fragment, onCreateActions lists one entry per available subtitle track, and a click makes the
 * matching track current, hides and pops the screen, then tells the close listener.
 */
package fi.lanrovia.hbx.api.client.tv.view.step;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.SparseArrayObjectAdapter;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.model.TVLink;
import fi.lanrovia.hbx.api.hal.data.StringService;
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController;
import fi.lanrovia.hbx.mediaplayer.LocalizedAsset;
import fi.lanrovia.hbx.mediaplayer.SubtitleCapability;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SubtitleFragment extends GuidedStepSupportFragment implements LanroviaPlaybackController.SubtitleDelegate {

    /**
     * Set by setup; every subtitle query goes through it, so setup must run before the layout
     * init, the dialog or action creation.
     */
    public LanroviaPlaybackController playbackController;
    /**
     * Refreshed from the controller in initSubtitleFeatureLayout and onCreateActions; the click
     * handler reads whatever was fetched last.
     */
    public SubtitleCapability subtitleCapability;
    /**
     * Supplies the fragment manager the dialog is added to and the activity used to look up the
     * row title.
     */
    public Fragment parentFragment;
    public SparseArrayObjectAdapter actionAdapter;
    public int actionAdapterKey;
    public LanroviaPlaybackController.SubtitleDialogListener closeListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void showSubtitleDialog(final int keyCode) {
        // Adds this fragment as a guided step on the parent fragment's manager, so parentFragment
        // must be set through setup first.
        add(parentFragment.getFragmentManager(), this);
    }

    @Override
    public boolean initSubtitleFeatureLayout() {
        // Shows the subtitle entry only when there is a real choice: with 2 tracks the slot at
        // actionAdapterKey gets a SELECT_SUBTITLES link, while with 1 or 0 tracks, or no
        // capability, the slot is cleared. Nothing is touched without an adapter, and the result
        // is false in every case.
        subtitleCapability = playbackController.getSubtitleCapability();

        if (actionAdapter != null) {
            if (subtitleCapability != null && subtitleCapability.getAvailableSubtitleTracks().size() > 1) {

                TVLink link = TVLink.builder()
                        .title(StringService.Companion.getText(parentFragment.getActivity(), R.string.movie_subtitle_languages))
                        .image(R.drawable.ic_subtitle_selection)
                        .type(TVLink.Type.SELECT_SUBTITLES)
                        .build();

                actionAdapter.set(actionAdapterKey, link);
            } else {
                actionAdapter.clear(actionAdapterKey);
            }
        }

        return false;
    }

    /**
     * TargetApi covers Context.getDrawable(int), which needs API 21; the guidance carries the
     * localized title, an empty description, no breadcrumb and the subtitle icon.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = StringService.Companion.getText(getActivity(), R.string.movie_subtitle_languages);
        String description = "";

        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(title, description, null, getActivity().getDrawable(R.drawable.ic_subtitle_selection));
        return guidance;
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateActions(actions, savedInstanceState);
        // Cleared after the super call so the list ends up holding only the subtitle entries built
        // below.
        actions.clear();

        subtitleCapability = playbackController.getSubtitleCapability();

        if (subtitleCapability != null) {
            subtitleCapability.getCurrentSubtitleTrack();

            List<LocalizedAsset> subtitleTrackLi = subtitleCapability.getAvailableSubtitleTracks();

            // One action per track, whose id is the track's id so the click handler can find the
            // track again, with the language code as its description; with no capability the list
            // stays empty.
            for (final LocalizedAsset subtitleTrack : subtitleTrackLi) {

                GuidedAction action = new GuidedAction.Builder(getActivity())
                        .id(subtitleTrack.getId())
                        .title(subtitleTrack.getTitle())
                        .description(subtitleTrack.getLanguageCode())
                        .hasNext(true)
                        .build();

                actions.add(action);
            }
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {

        // Matches the clicked action to a subtitle track by id; on a match the track becomes
        // current and the listener, if set, gets true.
        List<LocalizedAsset> subtitleTrackLi = subtitleCapability.getAvailableSubtitleTracks();

        for (final LocalizedAsset subtitleTrack : subtitleTrackLi) {

            if (subtitleTrack.getId() == action.getId()) {
                subtitleCapability.setCurrentSubtitleTrack(subtitleTrack);
                // The view is hidden before the back stack is popped, so the step disappears from
                // the screen at once rather than when the pop completes.
                getView().setVisibility(View.GONE);
                getFragmentManager().popBackStack();
                if (closeListener != null) {
                    closeListener.onSubtitleDialogClose(true);
                }
            }
        }
    }

    /**
     * Gives the row adapter and key whose slot initSubtitleFeatureLayout sets or clears.
     */
    public void setActionAdapter(SparseArrayObjectAdapter actionAdapter, int key) {

        this.actionAdapter = actionAdapter;
        this.actionAdapterKey = key;

    }

    /**
     * Returns this so construction and setup can be chained in one expression.
     */
    public SubtitleFragment setup(Fragment fragment, LanroviaPlaybackController controller) {
        playbackController = controller;
        parentFragment = fragment;

        return this;
    }

    @Override
    public void setOnCloseListener(@NotNull LanroviaPlaybackController.SubtitleDialogListener listener) {
        closeListener = listener;
    }
}
