/*
 * A VerticalGridPresenter whose grid is inflated from the leanback lb_vertical_grid layout through
 * a context wrapped in a style chosen at construction. The constructors pass the zoom and
 * focus-dimmer settings straight to the superclass.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.StyleRes;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

import fi.lanrovia.hbx.api.client.R;

public class CustomGridPresenter extends VerticalGridPresenter {

    @StyleRes
    public final int themeRes;

    public Context context;

    public CustomGridPresenter(@StyleRes int themeRes) {
        this.themeRes = themeRes;
    }

    public CustomGridPresenter(@StyleRes int themeRes, int zoomPreset) {
        super(zoomPreset);
        this.themeRes = themeRes;
    }

    public CustomGridPresenter(@StyleRes int themeRes, int zoomPreset, boolean useFocusDimmer) {
        super(zoomPreset, useFocusDimmer);
        this.themeRes = themeRes;
    }

    @Override
    public ViewHolder createGridViewHolder(ViewGroup parent) {
        // The themed context is built from the first parent's context and reused for every later
        // grid view holder.
        if (context == null) {
            context = new ContextThemeWrapper(parent.getContext(), themeRes);
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.lb_vertical_grid, parent, false);
        // The holder wraps the browse_grid view found inside the inflated root.
        return new ViewHolder((VerticalGridView) root.findViewById(R.id.browse_grid));
    }
}
