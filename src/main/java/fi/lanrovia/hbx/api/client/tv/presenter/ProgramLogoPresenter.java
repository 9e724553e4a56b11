/*
 * Shows a fixed-size program logo in a leanback full-width details overview. onCreateViewHolder
 * inflates the leanback logo layout, then sizes and colors it. onBindViewHolder puts the row's
 * image drawable into it and, when isBoundToImage agrees, tells the parent presenter that the logo
 * is bound. LogoViewHolder exposes the parent presenter and parent view holder that leanback
 * stores on it.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.Presenter;

import fi.lanrovia.hbx.api.client.R;

public class ProgramLogoPresenter extends DetailsOverviewLogoPresenter {
    public final int logoWidth;

    public final int logoHeight;

    public static class LogoViewHolder extends DetailsOverviewLogoPresenter.ViewHolder {
        public LogoViewHolder(View view) {
            super(view);
        }

        /**
         * Exposes the inherited mParentPresenter field so onBindViewHolder can reach it.
         */
        @Override
        public FullWidthDetailsOverviewRowPresenter getParentPresenter() {
            return mParentPresenter;
        }

        @Override
        public FullWidthDetailsOverviewRowPresenter.ViewHolder getParentViewHolder() {
            return mParentViewHolder;
        }
    }

    public ProgramLogoPresenter(int width, int height) {
        this.logoWidth = width;
        this.logoHeight = height;
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageView imageView = (ImageView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lb_fullwidth_details_overview_logo, parent, false);
        imageView.setLayoutParams(new ViewGroup.MarginLayoutParams(logoWidth, logoHeight));
        imageView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.tv_channel_card_background));

        return new LogoViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        DetailsOverviewRow row = (DetailsOverviewRow) item;
        ((ImageView) viewHolder.view).setImageDrawable(row.getImageDrawable());

        LogoViewHolder vh = (LogoViewHolder) viewHolder;
        if (isBoundToImage(vh, (DetailsOverviewRow) item)) {
            // Only in that case is the parent presenter told, and it is given the parent view
            // holder the logo belongs to.
            vh.getParentPresenter().notifyOnBindLogo(vh.getParentViewHolder());
        }
    }
}
