/*
 * Opens the details screen in VOD mode when a VOD card is clicked, sharing the card's main image
 * as the transition element. The Object overload casts its argument to VodMedia and delegates to
 * the typed onClick. That method passes the mode and the item's resource href as Intent extras.
 */
package fi.lanrovia.hbx.api.client.tv.listener;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import fi.lanrovia.hbx.api.client.tv.view.details.DetailsActivity;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;

import static android.os.Build.VERSION_CODES.LOLLIPOP;

@TargetApi(LOLLIPOP)
public class VodMediaClickListener extends AbstractClickListener {


    public VodMediaClickListener(Fragment fragment) {
        super(fragment);
    }

    public void onClick(@NonNull final VodMedia media, @NonNull Presenter.ViewHolder presenterViewHolder) {
        Intent intent = new Intent(getFragment().getActivity(), DetailsActivity.class);
        // The view holder's view must be an ImageCardView, because its main image is shared under
        // the name "hero".
        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity(),
                ((ImageCardView) presenterViewHolder.view).getMainImageView(),
                "hero").toBundle();
        intent.putExtra("mode", DetailsActivity.Mode.VOD);
        intent.putExtra("mediaItem", media.getResourceHref());
        getFragment().startActivity(intent, bundle);
    }

    @Override
    public void onClick(@NonNull Object obj, @NonNull Presenter.ViewHolder presenterViewHolder) {
        onClick((VodMedia) obj, presenterViewHolder);
    }
}
