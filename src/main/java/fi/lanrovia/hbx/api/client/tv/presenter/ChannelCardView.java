/*
 * Extends the leanback ImageCardView with a remembered card background colour and an optional
 * horizontal progress bar. Each constructor runs applyStyle, which reads the ChannelCardView
 * styleable attributes and applies the colour to the card and its info_field footer. When the
 * style asks for it, applyStyle also adds an initially invisible progress bar pinned to the top of
 * that footer.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ImageCardView;

import fi.lanrovia.hbx.api.client.R;

public class ChannelCardView extends ImageCardView {

    /**
     * Holds the colour last passed to setCardBackgroundColor; presenters read it back as the
     * unselected colour.
     */
    @ColorInt public int backgroundColor;
    /**
     * Null unless applyStyle created it, so callers must check it before use.
     */
    public ProgressBar progressBar;

    public ChannelCardView(Context context) {
        super(context);
        applyStyle(null, R.attr.imageCardViewStyle, R.style.Widget_Leanback_ImageCardView);
    }

    public ChannelCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyStyle(attrs, defStyleAttr, R.style.Widget_Leanback_ImageCardView);
    }

    public ChannelCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle(attrs, R.attr.imageCardViewStyle, R.style.Widget_Leanback_ImageCardView);
    }

    @ColorInt
    public int getCardBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Updates the field, the card background and the info_field footer together. The footer may be
     * absent, in which case only the card changes.
     */
    public void setCardBackgroundColor(@ColorInt int backgroundColor) {
        this.backgroundColor = backgroundColor;
        this.setBackgroundColor(backgroundColor);

        final View footer = findViewById(R.id.info_field);
        if (footer != null) {
            footer.setBackgroundColor(backgroundColor);
        }
    }

    public final void applyStyle(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        boolean withProgressBar = false;
        final TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.ChannelCardView,
                defStyleAttr, defStyleRes);
        try {
            // Index 1 is read as the progress-bar switch, and index 0 as the background colour
            // with gray as the fallback.
            withProgressBar = attributes.getBoolean(1, false);
            //noinspection ResourceAsColor
            final int backgroundColor = attributes.getColor(0, Color.GRAY);
            setCardBackgroundColor(backgroundColor);
        } finally {
            // The TypedArray is recycled in finally, so it is released even if reading throws.
            attributes.recycle();
        }

        final RelativeLayout fields = (RelativeLayout) findViewById(R.id.info_field);
        // Without the info_field layout there is nowhere to place the bar, so the style's
        // progress-bar setting is ignored.
        if (fields == null) {
            return;
        }

        if (withProgressBar) {
            final Context context = getContext();
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setId(R.id.card_progress_bar);
            progressBar.setIndeterminate(false);
            progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.tv_progress_bar));
            progressBar.setVisibility(View.INVISIBLE);
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.tv_progress_bar_height));
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            progressBar.setLayoutParams(params);

            fields.addView(progressBar);
        }
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }
}
