/*
 * Turns a clicked TVLink into navigation chosen by its type. Most types build an Intent for a
 * grid, programs, category or EPG screen with a scene-transition bundle, and the shared tail
 * starts it from the listener's fragment. LOGOUT instead starts a guided step for a result from
 * the outermost parent fragment and returns early. SYSTEM_INFO shows a dialog without any Intent.
 */
package fi.lanrovia.hbx.api.client.tv.listener;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.Presenter;

import fi.lanrovia.hbx.api.client.tv.model.TVLink;
import fi.lanrovia.hbx.api.client.tv.view.category.CategoryActivity;
import fi.lanrovia.hbx.api.client.tv.view.dialog.SystemInfoDialogFragment;
import fi.lanrovia.hbx.api.client.tv.view.epg.EpgActivity;
import fi.lanrovia.hbx.api.client.tv.view.grid.GridActivity;
import fi.lanrovia.hbx.api.client.tv.view.programs.ProgramsActivity;
import fi.lanrovia.hbx.api.client.tv.view.step.GuidedStepActivity;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LinkClickListener extends AbstractClickListener {

    public LinkClickListener(Fragment fragment) {
        super(fragment);
    }

    public void onClick(@NonNull TVLink item, @NonNull Presenter.ViewHolder itemViewHolder) {
        // These stay null for SYSTEM_INFO and for unmatched types, and the null check at the end
        // relies on that to start nothing.
        Intent intent = null;
        Bundle bundle = null;

        switch (item.getType()) {
            // The VOD, RECORDING and PROVIDER grids carry the link's filter context; CHANNEL_GRID
            // passes only the mode and title.
            case VOD_GRID:
                intent = new Intent(getFragment().getActivity(), GridActivity.class);

                bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        getFragment().getActivity()).toBundle();

                intent.putExtra("mode", GridActivity.Mode.VOD);
                intent.putExtra("title", item.getTitle());
                intent.putExtra("filterContext", item.getFilterContext());
                break;
            case RECORDING_GRID:
                intent = new Intent(getFragment().getActivity(), GridActivity.class);

                bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        getFragment().getActivity()).toBundle();

                intent.putExtra("mode", GridActivity.Mode.RECORDING);
                intent.putExtra("title", item.getTitle());
                intent.putExtra("filterContext", item.getFilterContext());
                break;
            case CHANNEL_GRID:
                intent = new Intent(getFragment().getActivity(), GridActivity.class);

                bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        getFragment().getActivity()).toBundle();

                intent.putExtra("mode", GridActivity.Mode.CHANNEL);
                intent.putExtra("title", item.getTitle());
                break;
            // Both program link types open the same screen with a title and filter context but no
            // mode extra.
            case EPG_PROGRAMS:
            case PROGRAMS:
                intent = new Intent(getFragment().getActivity(), ProgramsActivity.class);

                bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        getFragment().getActivity()).toBundle();

                intent.putExtra("title", item.getTitle());
                intent.putExtra("filterContext", item.getFilterContext());
                break;
            case PROVIDER_GRID:
                intent = new Intent(getFragment().getActivity(), GridActivity.class);

                bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        getFragment().getActivity()).toBundle();

                intent.putExtra("mode", GridActivity.Mode.PROVIDER);
                intent.putExtra("title", item.getTitle());
                intent.putExtra("filterContext", item.getFilterContext());
                break;
            // Channel categories get a mode and a title but no filter context.
            case CHANNEL_CATEGORIES:
                intent = new Intent(getFragment().getActivity(), CategoryActivity.class);

                bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        getFragment().getActivity()).toBundle();

                intent.putExtra("mode", CategoryActivity.Mode.CHANNEL);
                intent.putExtra("title", item.getTitle());
                break;
            // The current/next EPG screen receives only its mode, with no title.
            case EPG_CURRENT_NEXT:
                intent = new Intent(getFragment().getActivity(), EpgActivity.class);

                bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        getFragment().getActivity()).toBundle();

                intent.putExtra("mode", EpgActivity.Mode.CURRENT_NEXT);
                break;
            case LOGOUT:
                intent = new Intent(getFragment().getActivity(), GuidedStepActivity.class);

                bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        getFragment().getActivity()).toBundle();

                intent.putExtra("action", GuidedStepActivity.Action.LOGOUT);
                // Launched for a result from the outermost fragment, so that fragment gets
                // onActivityResult with request code 0. The return skips the shared start below,
                // so the activity is not started twice.
                findRootFragment(getFragment()).startActivityForResult(intent, 0, bundle);
                return;
            case SYSTEM_INFO:
                // Any dialog already shown under this tag is dismissed first, so repeated clicks
                // leave a single system info dialog.
                FragmentManager fm = getFragment().getFragmentManager();
                DialogFragment dialog = (DialogFragment)fm.findFragmentByTag("system_info_dialog");

                if (dialog != null) {
                    dialog.dismiss();
                }

                dialog = new SystemInfoDialogFragment();
                dialog.show(fm, "system_info_dialog");
                break;
            // Other link types are ignored, and intent stays null.
            default:

                break;
        }

        if (intent != null) {
            getFragment().startActivity(intent, bundle);
        }
    }

    @Override
    public void onClick(@NonNull Object item, @NonNull Presenter.ViewHolder itemViewHolder) {
        // Bridges the generic ClickListener call; the item must be a TVLink.
        onClick((TVLink) item, itemViewHolder);
    }

    /**
     * Follows getParentFragment upward until a fragment has no parent; a top-level fragment
     * returns itself.
     */
    public final Fragment findRootFragment(Fragment fragment) {
        if (fragment.getParentFragment() != null) {
            return findRootFragment(fragment.getParentFragment());
        } else {
            return fragment;
        }
    }

}
