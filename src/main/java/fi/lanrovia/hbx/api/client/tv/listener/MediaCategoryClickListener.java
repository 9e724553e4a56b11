/*
 * Opens GridActivity for a clicked MediaCategory and chooses category browsing or a VOD listing by
 * the category's level. It narrows the listener's FilterContext to that category's name and
 * datalist term.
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

import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.view.grid.GridActivity;
import fi.lanrovia.hbx.api.hal.data.filter.MediaCategoryLevelTerm;
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory;

import static com.google.common.base.Preconditions.checkNotNull;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaCategoryClickListener extends AbstractClickListener {

    /**
     * Parsed once when the class initializes, from the text of the sub-collection term.
     * Integer.parseInt throws NumberFormatException if that text is not a decimal integer, which
     * fails class initialization.
     */
    public final static int subCollectionLevel = Integer.parseInt(MediaCategoryLevelTerm.SUB_COLLECTION.getTerm());

    public final FilterContext filterContext;

    public MediaCategoryClickListener(Fragment fragment, FilterContext filterContext) {
        super(fragment);
        this.filterContext = checkNotNull(filterContext);
    }

    public void onClick(@NonNull MediaCategory item, @NonNull Presenter.ViewHolder itemViewHolder) {
        Intent intent = new Intent(getFragment().getActivity(), GridActivity.class);

        Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                getFragment().getActivity()).toBundle();

        // A category whose level is below the sub-collection level opens another category grid; at
        // or past that level, the grid lists VOD items.
        intent.putExtra("mode", item.getLevel() < subCollectionLevel ? GridActivity.Mode.CATEGORY :
                GridActivity.Mode.VOD);
        intent.putExtra("title", item.getName());
        // buildUpon keeps the listener's other filter settings, while the title becomes this
        // category's name and the categories become only this item's term.
        intent.putExtra("filterContext", filterContext.buildUpon().title(item.getName())
                .categories(new String[]{item.getDatalistTerm()}).build());
        getFragment().startActivity(intent, bundle);
    }

    @Override
    public void onClick(@NonNull Object item, @NonNull Presenter.ViewHolder itemViewHolder) {
        // Bridges the generic ClickListener call; any non-MediaCategory item throws
        // ClassCastException.
        onClick((MediaCategory) item, itemViewHolder);
    }

}
