/*
 * Shows MediaBucket items as ImageCardViews with the bucket name, an item count and an image
 * loaded by Glide. The presenter holds the card size in pixels and an ImageSelector, by default
 * one that tries MediaImageSelector and then ProgramChannelImageSelector. Each view holder wraps
 * that selector in a BucketImageSelector, and setMediaBucket uses it to pick the image URI and
 * scale type. Unbinding passes null, which clears the card's Glide load, texts and images.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.content.res.Resources;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;

public class MediaBucketPresenter extends Presenter {
    public static class MediaBucketViewHolder extends Presenter.ViewHolder {
        public ImageCardView cardView;
        public ImageSelector imageSelector;
        public int imageWidth;

        public MediaBucketViewHolder(ImageCardView cardView, int imageWidth, ImageSelector imageSelector) {
            super(cardView);
            this.cardView = cardView;
            this.imageWidth = imageWidth;
            // The holder keeps a BucketImageSelector built around the presenter's selector, not
            // the selector itself.
            this.imageSelector = new BucketImageSelector(imageSelector);
        }

        public void setMediaBucket(@Nullable MediaBucket item) {
            if (item == null) {
                Glide.clear(cardView.getMainImageView());
                cardView.setTitleText("");
                cardView.setContentText("");
                cardView.setMainImage(null);
                cardView.setBadgeImage(null);
            } else {
                Resources resources = cardView.getResources();

                cardView.setTitleText(item.getName());
                // The count is used both to pick the plural form and as the format argument; for
                // example, a count of 3 selects the form for 3 and inserts 3.
                cardView.setContentText(cardView.getResources()
                        .getQuantityString(R.plurals.general_item_count, item.getCount(),
                                item.getCount()));

                ImageSelector.ImageInfo imageInfo = (ImageSelector.ImageInfo) imageSelector.apply(item);
                if (imageInfo != null) {
                    // Holders are reused, so padding is set on both branches: CENTER_INSIDE images
                    // get the channel logo padding, and all others have it reset to zero.
                    if (imageInfo.scaleType == ImageView.ScaleType.CENTER_INSIDE) {
                        cardView.getMainImageView().setPadding(
                                resources.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingLeft),
                                resources.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingTop),
                                resources.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingRight),
                                resources.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingBottom));
                    } else {
                        cardView.getMainImageView().setPadding(0, 0, 0, 0);
                    }
                    cardView.getMainImageView().setScaleType(imageInfo.scaleType);

                    // Adds the card's pixel width as a width query parameter; for example, a URI
                    // ending in /poster with imageWidth 300 becomes /poster?width=300.
                    Uri uri = imageInfo.uri.buildUpon()
                            .appendQueryParameter("width",
                                    String.valueOf(imageWidth))
                            .build();

                    Glide.with(cardView.getContext())
                            .load(uri)
                            .into(cardView.getMainImageView());
                } else {
                    // Clears any pending Glide load before blanking the image, so an earlier
                    // bucket's image can't arrive later in this card.
                    Glide.clear(cardView.getMainImageView());
                    cardView.setMainImage(null);
                }
            }
        }
    }

    public final int imageWidth;

    public final int imageHeight;

    public final ImageSelector imageSelector;

    public MediaBucketPresenter(int imageWidth, int imageHeight) {
        // Default chain: the item's poster first, otherwise whatever ProgramChannelImageSelector
        // returns.
        this(imageWidth, imageHeight, new OrderedImageSelector(ImmutableList.of(new MediaImageSelector(), new ProgramChannelImageSelector())));
    }

    public MediaBucketPresenter(int imageWidth, int imageHeight, ImageSelector imageSelector) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        // A null selector fails here with NullPointerException rather than at bind time.
        this.imageSelector = Preconditions.checkNotNull(imageSelector);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        MediaBucketViewHolder mbvh = (MediaBucketViewHolder) viewHolder;
        MediaBucket bucket = (MediaBucket) item;
        mbvh.setMediaBucket(bucket);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        ImageCardView card = new ImageCardView(viewGroup.getContext());

        int bgColor = ContextCompat.getColor(viewGroup.getContext(), R.color.tv_card_background);
        card.setBackgroundColor(bgColor);
        card.findViewById(R.id.info_field).setBackgroundColor(bgColor);

        card.setMainImageDimensions(imageWidth, imageHeight);
        card.getMainImageView().setBackgroundColor(ContextCompat.getColor(viewGroup.getContext(), R.color.tv_bucket_card_background));

        return new MediaBucketViewHolder(card, imageWidth, imageSelector);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        MediaBucketViewHolder mbvh = (MediaBucketViewHolder) viewHolder;
        mbvh.setMediaBucket(null);
    }
}
