/*
 * Shows any item as a text card inflated from a layout, turning the item into text through a
 * pluggable Function. The holder registers normal and selected background colors with its
 * SelectableViewHolder base and paints the card root when the selection color changes. The default
 * function yields the item's toString, or an empty string for null.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Presenter;

import com.google.common.base.Function;

import fi.lanrovia.hbx.api.client.R;

import javax.annotation.Nullable;

public class TextPresenter extends AbstractSelectionPresenter {
    public static final Function<Object, String> DEFAULT_STRING_PROVIDER = new Function<Object, String>() {
        @Nullable
        @Override
        public String apply(@Nullable Object input) {
            return input == null ? "" : input.toString();
        }
    };

    public static class TextCardViewHolder extends SelectableViewHolder {
        public Object item;
        public TextView textView;

        public TextCardViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.card_text_view);

            setColor(ContextCompat.getColor(view.getContext(), R.color.tv_card_background));
            setColorSelected(ContextCompat.getColor(view.getContext(), R.color.tv_card_background_selected));
        }

        @Override
        public void updateSelectionColor(@ColorInt int color) {
            view.setBackgroundColor(color);
        }
    }

    /**
     * Public and mutable; a new function only affects cards bound after the change.
     */
    public Function<Object, String> stringProvider;

    public TextPresenter() {
        this(DEFAULT_STRING_PROVIDER);
    }

    public TextPresenter(@NonNull Function<Object, String> stringProvider) {
        this.stringProvider = stringProvider;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_text_card, parent, false);
        return new TextCardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // The base presenter's bind runs before this card's item and text are set.
        super.onBindViewHolder(viewHolder, item);

        TextCardViewHolder vh = (TextCardViewHolder) viewHolder;
        // The bound object stays on the holder, because the empty onUnbindViewHolder never clears
        // it.
        vh.item = item;
        vh.textView.setText(stringProvider.apply(item));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }
}
