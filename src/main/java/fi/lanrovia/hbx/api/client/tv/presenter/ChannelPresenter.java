/*
 * Presents channel cards in a leanback row by creating themed ChannelCardViews and binding each
 * one to a ChannelMedia through ChannelViewHolder. The holder registers itself as the channel's
 * program-set listener and shows the channel title and logo. It also shows the current program's
 * title and progress, and re-renders whenever the channel reports new programs. The Style chosen
 * at construction picks both the card theme, which decides whether a progress bar exists, and the
 * card width passed to the logo request.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.google.common.collect.ImmutableList;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.data.StringService;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

import static android.os.Build.VERSION_CODES.LOLLIPOP;

@TargetApi(LOLLIPOP)
public class ChannelPresenter extends AbstractSelectionPresenter {
    public static final String TAG = "ChannelPresenter";

    public enum Style {
        PROGRESS_BAR,
        PLAIN
    }

    /**
     * Defaults to PROGRESS_BAR when the no-argument constructor is used.
     */
    public Style style = Style.PROGRESS_BAR;

    /**
     * Themed context cached on the first onCreateViewHolder and reused for every later card.
     */
    public Context context;

    public ChannelPresenter() {
    }

    public ChannelPresenter(@NonNull Style style) {
        this.style = style;
    }

    /**
     * Binding goes through setChannel, which handles listener registration and the program
     * display.
     */
    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        super.onBindViewHolder(viewHolder, item);
        ChannelMedia media = (ChannelMedia) item;
        ((ChannelViewHolder)viewHolder).setChannel(media);
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The theme is fixed on first use: changing style afterwards still changes the card width
        // but not the theme of later cards.
        if (context == null) {
            final int theme;
            switch (style) {
                case PLAIN:
                    theme = R.style.Lanrovia_ChannelCardView_Plain;
                    break;
                default:
                case PROGRESS_BAR:
                    theme = R.style.Lanrovia_ChannelCardView_ProgressBar;
                    break;
            }
            context = new ContextThemeWrapper(parent.getContext(), theme);
        }
        final Resources res = parent.getResources();
        final ChannelCardView cardView = new ChannelCardView(context);
        // This overrides the View background that came from the style, but the card's stored
        // colour from the theme stays as it was. ChannelViewHolder uses that stored colour as its
        // unselected colour.
        final int background = ContextCompat.getColor(parent.getContext(), R.color.tv_card_background);
        cardView.setBackgroundColor(background);

        final View footer = cardView.findViewById(R.id.info_field);
        footer.setBackgroundColor(background);

        // main image background and padding
        cardView.getMainImageView().setBackgroundColor(
                ContextCompat.getColor(parent.getContext(), R.color.tv_channel_card_background));

        // The padding and CENTER_INSIDE keep the logo wholly visible within the image area.
        cardView.getMainImageView().setPadding(
                res.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingLeft),
                res.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingTop),
                res.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingRight),
                res.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingBottom));
        cardView.getMainImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        final int width;
        switch (style) {
            case PLAIN:
                width = res.getDimensionPixelSize(R.dimen.tv_channel_card_width_plain);
                break;
            default:
            case PROGRESS_BAR:
                width = res.getDimensionPixelSize(R.dimen.tv_channel_card_width);
        }

        // The width is later appended to the logo URL as the width query parameter.
        return new ChannelViewHolder(cardView, width);
    }

    /**
     * Clearing the channel unregisters the listener, so an unbound holder no longer receives
     * program updates.
     */
    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        ((ChannelViewHolder) viewHolder).setChannel(null);
    }

    /**
     * Binds one card to at most one channel at a time; channel and program are null while the
     * holder is unbound.
     */
    public static class ChannelViewHolder extends SelectableViewHolder
            implements ChannelMedia.ProgramSetChangedListener {

        public ChannelCardView view;
        public int cardWidth;
        public @Nullable ChannelMedia channel;
        public @Nullable ProgramMedia program;

        public ChannelViewHolder(ChannelCardView view, int cardWidth) {
            super(view);
            this.view = view;
            this.cardWidth = cardWidth;
            setColor(view.getCardBackgroundColor());
            setColorSelected(ContextCompat.getColor(view.getContext(), R.color.tv_card_background_selected));
        }

        @Nullable public ProgramMedia getProgram() {
            return program;
        }

        public ChannelCardView getView() {
            return view;
        }

        @Nullable public ChannelMedia getChannel() {
            return channel;
        }

        public void setProgram(@Nullable final ProgramMedia program) {
            this.program = program;

            // With no program, shows the placeholder text and requests now-playing programs for
            // the bound channel. setChannel assigns a new channel before calling this; when
            // clearing, channel here is still the previously bound one.
            if (program == null) {
                view.setContentText(StringService.Companion.getText(view.getContext(), R.string.tv_no_program));

                if (channel != null) {
                    EPGService.Companion.runFetchProgramsNowByChannelListData(
                            getView().getContext(), ImmutableList.of(channel));
                }
            } else {
                view.setContentText(program.getTitle());
            }

            final ProgressBar progressBar = view.getProgressBar();
            if (progressBar != null) {
                // Progress is a percentage, so max is 100: a program 40 percent through shows 40
                // of 100. With no program the bar is hidden and reset to 0.
                if (this.program != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setMax(100);
                    progressBar.setProgress(this.program.getProgressPercent());

                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    progressBar.setMax(0);
                    progressBar.setProgress(0);
                }
            }
        }

        /**
         * Handles four cases. Unbinding an existing channel unregisters it, clears the program,
         * and clears the title, badge and image. Rebinding a channel with the same id only
         * refreshes the current program and returns early, leaving the old ChannelMedia object
         * stored and registered. A different channel swaps the listener registration before
         * refreshing. Binding null to an empty holder only clears the program text.
         */
        public void setChannel(@Nullable ChannelMedia channel) {
            if (this.channel != null) {
                if (channel == null) {
                    this.channel.unregisterProgramSetChangedListener(this);
                    setProgram(null);
                } else if (this.channel.getChannelId().equals(channel.getChannelId())) {
                    setProgram(channel.getCurrentProgram());
                    return;
                } else {
                    this.channel.unregisterProgramSetChangedListener(this);
                    channel.registerProgramSetChangedListener(this);
                    this.channel = channel;
                    setProgram(channel.getCurrentProgram());
                }
            } else {
                if (channel == null) {
                    setProgram(null);
                    return;
                } else {
                    channel.registerProgramSetChangedListener(this);
                    this.channel = channel;
                    setProgram(channel.getCurrentProgram());
                }
            }
            this.channel = channel;

            if (channel != null) {
                view.setTitleText(channel.getTitle());
                // Prefers the large logo over the regular one. For example, with a card width of
                // 200 px the request URI gains width=200 as a query parameter.
                final String imageUri = (channel.getChannelLogoLargeUri() != null ?
                        channel.getChannelLogoLargeUri() : channel.getChannelLogoUri());
                if (imageUri != null) {
                    final Uri uri = Uri.parse(imageUri).buildUpon()
                            .appendQueryParameter("width", String.valueOf(cardWidth))
                            .build();
                    Glide.with(view.getContext())
                            .load(uri)
                            .into(view.getMainImageView());
                    // Returning here skips the clearing below, which runs only when the channel is
                    // null or has no logo URI.
                    return;
                }
            } else {
                view.setTitleText(null);
                view.setBadgeImage(null);
            }
            // Cancels any pending Glide load, so an earlier logo cannot land in a recycled card
            // after it was cleared.
            Glide.clear(view.getMainImageView());
            view.setMainImage(null);
        }

        /**
         * Called by the channel when its program set changes; re-reads the current program.
         */
        @Override
        public void onProgramsUpdated(ChannelMedia channel) {
            setProgram(channel.getCurrentProgram());
        }

        @Override
        public void updateSelectionColor(@ColorInt int colorSelected) {
            view.setCardBackgroundColor(colorSelected);
        }
    }
}
