/*
 * Opens the details screen in recording mode when a recording card is clicked, animating the
 * card's main image into the new screen. The Object overload casts its argument and delegates to
 * the typed onClick. That method fills the Intent with the mode and the item's resource href, and
 * adds a flag when useChannelLogo was set at construction.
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
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;

import static android.os.Build.VERSION_CODES.LOLLIPOP;

@TargetApi(LOLLIPOP)
public class RecordingMediaClickListener extends AbstractClickListener {

    /**
     * Fixed for the life of the listener; the one-argument constructor leaves it false.
     */
    public final boolean useChannelLogo;

    public RecordingMediaClickListener(Fragment fragment) {
        this(fragment, false);
    }

    public RecordingMediaClickListener(Fragment fragment, boolean useChannelLogo) {
        super(fragment);
        this.useChannelLogo = useChannelLogo;
    }

    public void onClick(@NonNull final RecordingProgramMedia media, @NonNull Presenter.ViewHolder presenterViewHolder) {
        Intent intent = new Intent(getFragment().getActivity(), DetailsActivity.class);
        // Shares the card's main image under the transition name "hero", so the clicked view must
        // be an ImageCardView or the cast throws ClassCastException.
        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity(),
                ((ImageCardView) presenterViewHolder.view).getMainImageView(),
                "hero").toBundle();
        intent.putExtra("mode", DetailsActivity.Mode.RECORDING);
        intent.putExtra("mediaItem", media.getResourceHref());
        // The extra is added only when the flag is true, so with false the Intent carries no
        // useChannelLogo key at all.
        if (useChannelLogo) {
            intent.putExtra("useChannelLogo", true);
        }
        getFragment().startActivity(intent, bundle);
    }

    @Override
    public void onClick(@NonNull Object obj, @NonNull Presenter.ViewHolder presenterViewHolder) {
        onClick((RecordingProgramMedia) obj, presenterViewHolder);
    }
}
