/*
 * Opens GridActivity for a clicked MediaBucket with a scene-transition animation. It passes the
 * bucket's name, the listener's FilterContext, a mode matching the configured Type and the bucket
 * URI to load. Buckets without a media link are ignored.
 */
package fi.lanrovia.hbx.api.client.tv.listener;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.Presenter;

import com.google.common.base.Optional;
import com.theoryinpractise.halbuilder.api.Link;

import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.view.grid.GridActivity;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;

import static com.google.common.base.Preconditions.checkNotNull;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BucketClickListener extends AbstractClickListener {

    /**
     * Chooses both the GridActivity mode and which of the bucket's links is loaded.
     */
    public enum Type {
        RECORDING,
        VOD,
        PROGRAM,
    }

    public final Type type;
    public final FilterContext filterContext;

    public BucketClickListener(Fragment fragment, Type type, FilterContext filterContext) {
        super(fragment);
        this.type = checkNotNull(type);
        this.filterContext = checkNotNull(filterContext);
    }

    public void onClick(@NonNull MediaBucket item, @NonNull Presenter.ViewHolder itemViewHolder) {
        String uri = null;
        Link link = item.getMediaLink();

        // Returns before any Intent is built, so a bucket with no media link does nothing when
        // clicked.
        if (link == null) {
            return;
        }

        Intent intent = new Intent(getFragment().getActivity(), GridActivity.class);

        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                getFragment().getActivity()).toBundle();

        intent.putExtra("title", item.getName());
        intent.putExtra("filterContext", filterContext);

        switch (type) {
            // Every current Type constant has its own case, so this is reached only by a constant
            // that has no case.
            default:
                throw new IllegalArgumentException("Unsupported type: " + type);
            case RECORDING:
                intent.putExtra("mode", GridActivity.Mode.RECORDING);
                uri = link.getHref();
                break;
            case VOD:
                intent.putExtra("mode", GridActivity.Mode.VOD);

                // VOD buckets prefer the season link when present and fall back to the media link
                // otherwise.
                Optional<Link> seasonLink = item.getOptionalSeasonMediaLink();

                if (seasonLink.isPresent()) {
                    uri = seasonLink.get().getHref();
                } else {
                    uri = link.getHref();
                }

                break;
            case PROGRAM:
                intent.putExtra("mode", GridActivity.Mode.PROGRAM);
                uri = link.getHref();
                break;
        }

        // Set after the switch, so every handled type supplies bucketLink from its chosen URI.
        intent.putExtra("bucketLink", uri);
        getFragment().startActivity(intent, bundle);
    }

    @Override
    public void onClick(@NonNull Object item, @NonNull Presenter.ViewHolder itemViewHolder) {
        // Bridges the generic ClickListener call; an item that is not a MediaBucket throws
        // ClassCastException here.
        onClick((MediaBucket) item, itemViewHolder);
    }

}
