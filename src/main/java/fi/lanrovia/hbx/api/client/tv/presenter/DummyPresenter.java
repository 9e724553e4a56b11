/*
 * Shows placeholder cards: each Dummy item is drawn as an ImageCardView with a fixed image size,
 * whose title is the item's reason text. The card and its footer share the tv_card_background
 * colour.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.model.Dummy;

public class DummyPresenter extends Presenter {

    public int mainImageWidth;
    public int mainImageHeight;

    /**
     * The image dimensions are applied to every card this presenter creates.
     */
    public DummyPresenter(int mainImageWidth, int mainImageHeight) {
        this.mainImageWidth = mainImageWidth;
        this.mainImageHeight = mainImageHeight;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        Dummy dummy = (Dummy) item;
        ImageCardView cardView = (ImageCardView)viewHolder.view;
        cardView.setTitleText(dummy.getReason());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageCardView cardView = new ImageCardView(parent.getContext());
        cardView.setMainImageDimensions(mainImageWidth, mainImageHeight);
        int background = ContextCompat.getColor(parent.getContext(), R.color.tv_card_background);
        cardView.setBackgroundColor(background);
        // The footer is looked up by the info_field id and coloured to match the card.
        View footer = cardView.findViewById(R.id.info_field);
        footer.setBackgroundColor(background);
        return new ViewHolder(cardView);
    }

    /**
     * Nothing needs releasing on unbind, since binding only sets the title text.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }
}
