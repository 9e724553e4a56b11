/*
 * Holds a card's normal and focused colours for AbstractSelectionPresenter, which passes one of
 * them to updateSelectionColor on each bind and focus change.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.view.View;

import androidx.annotation.ColorInt;
import androidx.leanback.widget.Presenter;

/**
 * Card holder that shows one colour while unfocused and another while focused.
 */
public abstract class SelectableViewHolder extends Presenter.ViewHolder {
    /**
     * Both colours stay 0, fully transparent, until their setters are called.
     */
    @ColorInt
    public int color;
    @ColorInt
    public int colorSelected;

    public SelectableViewHolder(View view) {
        super(view);
    }

    public void setColor(@ColorInt int color) {
        this.color = color;
    }

    public void setColorSelected(@ColorInt int colorSelected) {
        this.colorSelected = colorSelected;
    }

    public abstract void updateSelectionColor(@ColorInt int color);
}
