/*
 * Renders MediaProvider items as Leanback image cards showing the provider name and logo.
 * onCreateViewHolder builds a fixed-size, colored card and records its pixel width in the holder.
 * onBindViewHolder later uses that width to request, through Glide, a logo sized for the card. A
 * null item, or a provider without a logo, cancels any pending Glide load and removes the image,
 * so a recycled card does not keep an earlier provider's logo.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.content.res.Resources;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.datastructures.MediaProvider;

public class ProviderPresenter extends Presenter {
    /**
     * Holds the card together with its width in pixels, so binding can size the logo request
     * without looking up resources again.
     */
    public class ProviderViewHolder extends Presenter.ViewHolder {
        public ImageCardView imageCard;
        public int cardWidth;

        public ProviderViewHolder(ImageCardView view, int cardWidth) {
            super(view);
            imageCard = view;
            this.cardWidth = cardWidth;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageCardView imageCardView = new ImageCardView(parent.getContext());

        Resources res = parent.getResources();
        int cardWidth = res.getDimensionPixelSize(R.dimen.tv_provider_card_width);
        int cardHeight = res.getDimensionPixelSize(R.dimen.tv_provider_card_height);

        int bgColor = ContextCompat.getColor(parent.getContext(), R.color.tv_card_background);

        imageCardView.setBackgroundColor(bgColor);
        // The text area under the image gets the same color as the card, so the card and its info
        // field share one background.
        imageCardView.findViewById(R.id.info_field).setBackgroundColor(bgColor);

        imageCardView.setMainImageDimensions(cardWidth, cardHeight);
        imageCardView.getMainImageView().setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.tv_provider_card_background));
        // CENTER draws the logo unscaled in the middle of the image area, over the provider-card
        // background color.
        imageCardView.getMainImageView().setScaleType(ImageView.ScaleType.CENTER);

        return new ProviderViewHolder(imageCardView, cardWidth);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Object o) {
        ProviderViewHolder vh = (ProviderViewHolder) holder;
        MediaProvider provider = (MediaProvider) o;

        if (provider != null) {
            vh.imageCard.setTitleText(provider.getName());
            vh.imageCard.setContentText("");

            String logoUri = provider.getLogoUri();
            if (logoUri == null) {
                // Clearing cancels any load still running for a previous provider, so that load
                // cannot land on this card afterwards.
                Glide.clear(vh.imageCard.getMainImageView());
                vh.imageCard.setMainImage(null);

            } else {
                // Asks for a logo at 75% of the card width; the value is formatted as a double, so
                // a 200 px card sends width=150.0.
                Uri uri = Uri.parse(logoUri).buildUpon()
                        .appendQueryParameter("width", String.valueOf((double) vh.cardWidth * 0.75d)).build();
                Glide.with(vh.imageCard.getContext())
                        .load(uri)
                        .into(vh.imageCard.getMainImageView());
            }

        } else {
            Glide.clear(vh.imageCard.getMainImageView());
            vh.imageCard.setMainImage(null);
            vh.imageCard.setTitleText("");
            vh.imageCard.setContentText("");
        }
    }

    /**
     * Does nothing, so the card keeps its content until it is bound again.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder holder) {

    }
}
