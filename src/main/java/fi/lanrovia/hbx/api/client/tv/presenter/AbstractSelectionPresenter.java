/*
 * Base presenter that keeps a card's colour in step with its focus; subclasses create the holders,
 * which must be SelectableViewHolder instances or the cast in onBindViewHolder throws.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.view.View;

import androidx.leanback.widget.Presenter;

/**
 * Colours each card by its focus: the holder's selected colour while focused, its colour otherwise.
 */
public abstract class AbstractSelectionPresenter extends Presenter {

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        final SelectableViewHolder holder = (SelectableViewHolder) viewHolder;
        holder.view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                holder.updateSelectionColor(hasFocus ? holder.colorSelected : holder.color);
            }
        });
        // The listener fires only on later changes, so the colour is also set now for a view that
        // is already focused.
        holder.updateSelectionColor(holder.view.hasFocus() ? holder.colorSelected : holder.color);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        viewHolder.view.setOnFocusChangeListener(null);
    }
}
