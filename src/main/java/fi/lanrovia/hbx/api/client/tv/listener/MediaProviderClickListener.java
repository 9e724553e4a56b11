/*
 * Opens a VOD GridActivity for a clicked MediaProvider with a new filter context limited to that
 * provider. It adds an unlock form link when the provider needs conditional authorization.
 */
package fi.lanrovia.hbx.api.client.tv.listener;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.Presenter;

import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.view.grid.GridActivity;
import fi.lanrovia.hbx.api.hal.datastructures.MediaProvider;

public class MediaProviderClickListener extends AbstractClickListener {

    public MediaProviderClickListener(Fragment fragment) {
        super(fragment);
    }

    public void onClick(@NonNull MediaProvider item, @NonNull Presenter.ViewHolder itemViewHolder) {
        Intent intent = new Intent(getFragment().getActivity(), GridActivity.class);

        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                getFragment().getActivity()).toBundle();

        intent.putExtra("mode", GridActivity.Mode.VOD);
        intent.putExtra("title", item.getName());

        // Built from scratch rather than from an existing context, so only the VOD profile, the
        // title and this provider's term are set.
        FilterContext filterContext = FilterContext.builder().
                type(FilterContext.Profile.VOD).
                title(item.getName()).
                providers(new String[]{item.getDatalistTerm()}).
                build();

        intent.putExtra("filterContext", filterContext);

        // Both conditions must hold: the extra is added only when conditional auth is required and
        // a link exists, and otherwise GridActivity gets no unlockFormLink.
        if (item.needsConditionalAuth() && item.getUnlockFormLink() != null) {
            intent.putExtra("unlockFormLink", item.getUnlockFormLink().getHref());
        }

        getFragment().startActivity(intent, bundle);
    }

    @Override
    public void onClick(@NonNull Object item, @NonNull Presenter.ViewHolder itemViewHolder) {
        // Bridges the generic ClickListener call; any non-MediaProvider item throws
        // ClassCastException.
        onClick((MediaProvider) item, itemViewHolder);
    }

}
