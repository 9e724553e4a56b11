/*
 * Opens the details screen in program mode when a program card is clicked. The typed onClick
 * builds an Intent for DetailsActivity that carries the mode and the item's resource href. The
 * Object overload required by AbstractClickListener casts its argument and delegates to the typed
 * onClick.
 */
package fi.lanrovia.hbx.api.client.tv.listener;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.Presenter;

import fi.lanrovia.hbx.api.client.tv.view.details.DetailsActivity;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

import static android.os.Build.VERSION_CODES.LOLLIPOP;

@TargetApi(LOLLIPOP)
public class ProgramMediaClickListener extends AbstractClickListener {


    public ProgramMediaClickListener(Fragment fragment) {
        super(fragment);
    }

    public void onClick(@NonNull final ProgramMedia media, @NonNull Presenter.ViewHolder presenterViewHolder) {
        Intent intent = new Intent(getFragment().getActivity(), DetailsActivity.class);
        // Builds a scene transition with no shared element. getActivity() must be non-null, so the
        // fragment has to be attached when a click arrives.
        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity()).toBundle();
        intent.putExtra("mode", DetailsActivity.Mode.PROGRAM);
        intent.putExtra("mediaItem", media.getResourceHref());
        getFragment().startActivity(intent, bundle);
    }

    @Override
    public void onClick(@NonNull Object obj, @NonNull Presenter.ViewHolder presenterViewHolder) {
        onClick((ProgramMedia) obj, presenterViewHolder);
    }
}
