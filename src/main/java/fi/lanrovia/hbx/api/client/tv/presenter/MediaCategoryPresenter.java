/*
 * Shows MediaCategory items as ImageCardViews whose background color follows selection.
 * onCreateViewHolder reads the normal and selected colors into presenter fields and builds a card
 * whose setSelected override calls updateCardColor before the default handling. Binding sets the
 * category name and loads its poster with Glide at the category card width, center-cropped; a
 * category without a poster gets no image.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory;

public class MediaCategoryPresenter extends Presenter {
    /**
     * Both stay -1 until the first onCreateViewHolder and are shared by every card this presenter
     * made; each new holder reads them from resources again.
     */
    public int normalColor = -1;
    public int selectedColor = -1;

    public class MediaCategoryViewHolder extends Presenter.ViewHolder {

        public MediaCategoryViewHolder(ImageCardView cardView) {
            super(cardView);
            this.cardView = cardView;
        }

        public ImageCardView cardView;

        public void setMediaCategory(@Nullable MediaCategory item) {
            if (item == null) {
                cardView.setTitleText("");
                cardView.setMainImage(null);
            } else {
                cardView.setTitleText(item.getName());

                String imageHref = item.getPosterHref();
                if (imageHref == null) {
                    // Clears a pending Glide load first, so a reused card can't later show the
                    // previous category's poster.
                    Glide.clear(cardView.getMainImageView());
                    cardView.setMainImage(null);
                } else {
                    // The width parameter is taken from the card's configured image width.
                    Uri uri = Uri.parse(imageHref).buildUpon()
                            .appendQueryParameter("width",
                                    String.valueOf(cardView.getResources().getDimensionPixelSize(
                                            R.dimen.tv_media_category_card_width)))
                            .build();

                    // centerCrop in the request matches the CENTER_CROP scale type set when the
                    // card was made.
                    Glide.with(cardView.getContext())
                            .load(uri)
                            .centerCrop()
                            .into(cardView.getMainImageView());
                }
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        normalColor = ContextCompat.getColor(viewGroup.getContext(), R.color.tv_card_background);
        selectedColor = ContextCompat.getColor(viewGroup.getContext(), R.color.tv_card_background_selected);
        // An anonymous subclass, so each setSelected call recolors the card and its info field.
        ImageCardView individualCard = new ImageCardView(viewGroup.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                // Runs before super.setSelected, so the color is already in place when the card's
                // own selection handling runs.
                updateCardColor(this, selected);
                super.setSelected(selected);
            }
        };

        individualCard.setFocusable(true);
        individualCard.setFocusableInTouchMode(true);
        int bgColor = normalColor;
        individualCard.setBackgroundColor(bgColor);
        individualCard.findViewById(R.id.info_field).setBackgroundColor(bgColor);

        individualCard.getMainImageView().setBackgroundColor(ContextCompat.getColor(viewGroup.getContext(), R.color.tv_media_category_card_background));
        individualCard.setMainImageDimensions(viewGroup.getResources().getDimensionPixelSize(R.dimen.tv_media_category_card_width),
                viewGroup.getResources().getDimensionPixelSize(R.dimen.tv_media_category_card_height));
        individualCard.getMainImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);

        return new MediaCategoryViewHolder(individualCard);
    }

    /**
     * Colors the card and its info field together so the two areas always match.
     */
    public final void updateCardColor(ImageCardView cardView, boolean selected) {
        int bgColor = selected ? selectedColor : normalColor;
        cardView.setBackgroundColor(bgColor);
        cardView.findViewById(R.id.info_field).setBackgroundColor(bgColor);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        MediaCategory mediaCategory = (MediaCategory) item;
        MediaCategoryViewHolder mediaCategoryViewHolder = (MediaCategoryViewHolder) viewHolder;
        mediaCategoryViewHolder.setMediaCategory(mediaCategory);
    }

    /**
     * Does nothing; the card keeps its title and image until the next bind overwrites them.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
