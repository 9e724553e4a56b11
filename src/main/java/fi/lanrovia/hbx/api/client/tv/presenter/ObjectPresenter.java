/*
 * Shows any item as centered text in a fixed-size, focusable TextView colored like the other
 * cards; the text is String.valueOf(item), so a null item shows "null".
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Presenter;

import fi.lanrovia.hbx.api.client.R;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ObjectPresenter extends Presenter {
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ((TextView) viewHolder.view).setText(String.valueOf(item));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        TextView textView = new TextView(viewGroup.getContext());
        Resources resources = viewGroup.getResources();

        int pixelWidth = resources.getDimensionPixelSize(R.dimen.tv_grid_item_width);
        int pixelHeight = resources.getDimensionPixelSize(R.dimen.tv_grid_item_height);
        // Width and height come from the grid item dimensions, so every text cell has the same
        // size whatever its text.
        textView.setLayoutParams(new ViewGroup.LayoutParams(pixelWidth, pixelHeight));
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);
        textView.setBackgroundColor(ContextCompat.getColor(viewGroup.getContext(), R.color.tv_card_background));
        textView.setTextColor(ContextCompat.getColor(viewGroup.getContext(), R.color.tv_card_text));
        textView.setGravity(Gravity.CENTER);

        return new ViewHolder(textView);
    }

    /**
     * Does nothing; the next bind replaces the text.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
