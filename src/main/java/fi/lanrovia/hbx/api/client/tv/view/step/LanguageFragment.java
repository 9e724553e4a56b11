/*
 * Lets the viewer pick an audio track on a TV player through a leanback guided-step screen, acting
 * as the playback controller's language delegate. A host calls setup to hand over the parent
 * fragment and controller, and may call setActionAdapter to reserve a slot in a row of actions
 * that initAudioAssetFeatureLayout then fills or empties. showLanguageDialog pushes this fragment,
 * onCreateActions lists one entry per available track, and a click makes the matching track
 * current, pops the screen and tells the close listener.
 */
package fi.lanrovia.hbx.api.client.tv.view.step;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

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
import fi.lanrovia.hbx.mediaplayer.AudioTrackCapability;
import fi.lanrovia.hbx.mediaplayer.LocalizedAsset;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LanguageFragment extends GuidedStepSupportFragment implements LanroviaPlaybackController.LanguageDelegate {

    /**
     * Set by setup; every track query goes through it, so setup must run before the layout init,
     * the dialog or action creation.
     */
    public LanroviaPlaybackController playbackController;
    /**
     * Refreshed from the controller in initAudioAssetFeatureLayout and onCreateActions; the click
     * handler reads whatever was fetched last.
     */
    public AudioTrackCapability audioTrackCapability;
    /**
     * Supplies the fragment manager the dialog is added to and the activity used to look up the
     * row title.
     */
    public Fragment parentFragment;
    public SparseArrayObjectAdapter actionAdapter;
    public int actionAdapterKey;
    public LanroviaPlaybackController.LanguageDialogListener closeListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void showLanguageDialog(final int keyCode) {
        // Adds this fragment as a guided step on the parent fragment's manager, so parentFragment
        // must be set through setup first.
        add(parentFragment.getFragmentManager(), this);
    }

    @Override
    public boolean initAudioAssetFeatureLayout() {
        // Shows the language entry only when there is a real choice: with 2 tracks the slot at
        // actionAdapterKey gets a SELECT_AUDIO link, while with 1 or 0 tracks, or no capability,
        // the slot is cleared. Nothing is touched without an adapter, and the result is false in
        // every case.
        audioTrackCapability = playbackController.getAudioTrackCapability();

        if (actionAdapter != null) {
            if (audioTrackCapability != null && audioTrackCapability.getAvailableAudioTracks().size() > 1) {

                TVLink link = TVLink.builder()
                        .title(StringService.Companion.getText(parentFragment.getActivity(), R.string.movie_language))
                        .image(R.drawable.ic_audio_selection)
                        .type(TVLink.Type.SELECT_AUDIO)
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
     * localized title, an empty description, no breadcrumb and the audio icon.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = StringService.Companion.getText(getActivity(), R.string.movie_language);
        String description = "";

        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(title, description, null, getActivity().getDrawable(R.drawable.ic_audio_selection));
        return guidance;
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        super.onCreateActions(actions, savedInstanceState);
        // Cleared after the super call so the list ends up holding only the track entries built
        // below.
        actions.clear();

        audioTrackCapability = playbackController.getAudioTrackCapability();

        if (audioTrackCapability != null) {
            audioTrackCapability.getCurrentAudioTrack();

            List<LocalizedAsset> audioTrackLi = audioTrackCapability.getAvailableAudioTracks();

            // One action per track, whose id is the track's id so the click handler can find the
            // track again, with the language code as its description; with no capability the list
            // stays empty.
            for (final LocalizedAsset audioTrack : audioTrackLi) {

                GuidedAction action = new GuidedAction.Builder(getActivity())
                        .id(audioTrack.getId())
                        .title(audioTrack.getTitle())
                        .description(audioTrack.getLanguageCode())
                        .hasNext(true)
                        .build();

                actions.add(action);
            }
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {

        // Matches the clicked action to a track by id; on a match the track becomes current, the
        // step is popped off the back stack and the listener, if set, gets true.
        List<LocalizedAsset> audioTrackLi = audioTrackCapability.getAvailableAudioTracks();

        for (final LocalizedAsset audioTrack : audioTrackLi) {

            if (audioTrack.getId() == action.getId()) {
                audioTrackCapability.setCurrentAudioTrack(audioTrack);
                getFragmentManager().popBackStack();
                if (closeListener != null) {
                    closeListener.onLanguageDialogClose(true);
                }
            }
        }
    }

    /**
     * Gives the row adapter and key whose slot initAudioAssetFeatureLayout sets or clears.
     */
    public void setActionAdapter(SparseArrayObjectAdapter actionAdapter, int key) {

        this.actionAdapter = actionAdapter;
        this.actionAdapterKey = key;

    }

    /**
     * Returns this so construction and setup can be chained in one expression.
     */
    public LanguageFragment setup(Fragment fragment, LanroviaPlaybackController controller) {
        playbackController = controller;
        parentFragment = fragment;

        return this;
    }

    @Override
    public void setOnCloseListener(@NotNull LanroviaPlaybackController.LanguageDialogListener listener) {
        closeListener = listener;
    }
}
