/*
 * Shows TVLink items as leanback ImageCardViews with a drawable resource image, a title and a
 * subtitle. The image size comes from two dimension resources given to the constructor and read
 * when each card is made. Each bind records the link on the LinkViewHolder and installs a click
 * listener that passes both of them to the presenter's LinkClickListener.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.DimenRes;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.listener.LinkClickListener;
import fi.lanrovia.hbx.api.client.tv.model.TVLink;

public class LinkPresenter extends Presenter {
    public class LinkViewHolder extends ViewHolder {
        public TVLink link;

        public LinkViewHolder(View view) {
            super(view);
        }
    }

    @DimenRes
    public final int imageWidthRes;

    @DimenRes
    public final int imageHeightRes;

    public LinkClickListener clickListener;

    public LinkPresenter(@DimenRes int imageWidthRes, @DimenRes int imageHeightRes) {
        this.imageWidthRes = imageWidthRes;
        this.imageHeightRes = imageHeightRes;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        final ImageCardView card = (ImageCardView) viewHolder.view;
        final TVLink link = (TVLink) item;
        final LinkViewHolder linkViewHolder = (LinkViewHolder) viewHolder;
        linkViewHolder.link = link;

        // A new listener for each bind captures this link and holder; the presenter's listener is
        // read at click time, so one set after binding still applies, and while it is null the
        // click does nothing.
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                LinkClickListener listener = LinkPresenter.this.clickListener;
                if (listener != null) {
                    listener.onClick(link, linkViewHolder);
                }
            }
        });

        // An image id of -1 means the link has no image, and the card's image is cleared so a
        // recycled card doesn't keep the previous link's drawable.
        if (link.getImageId() != -1) {
            card.setMainImage(ContextCompat.getDrawable(card.getContext(), link.getImageId()), false);
        } else {
            card.setMainImage(null);
        }
        card.setTitleText(link.getTitle());
        card.setContentText(link.getSubtitle());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        Resources resources = viewGroup.getResources();

        ImageCardView card = new ImageCardView(viewGroup.getContext());
        int bgColor = ContextCompat.getColor(viewGroup.getContext(), R.color.tv_card_background);
        card.setBackgroundColor(bgColor);
        card.findViewById(R.id.info_field).setBackgroundColor(bgColor);

        card.getMainImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        card.setMainImageDimensions(
                resources.getDimensionPixelSize(imageWidthRes),
                resources.getDimensionPixelOffset(imageHeightRes));

        return new LinkViewHolder(card);
    }

    /**
     * Does nothing; the next bind replaces the click listener, the image and the texts.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

    /**
     * Sets the click listener for {@link TVLink}.
     */
    public void setLinkClickListener(LinkClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
