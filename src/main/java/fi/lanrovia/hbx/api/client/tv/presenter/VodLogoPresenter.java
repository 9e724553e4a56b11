/*
 * Supplies the logo view for a Leanback full-width details overview row. It inflates the library's
 * logo layout and forces a fixed size and center-crop. On bind it copies the row's image drawable
 * into the view. When the base class reports the logo as bound to an image, it calls
 * notifyOnBindLogo on the parent row presenter so the row can lay itself out around the logo.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.Presenter;

import fi.lanrovia.hbx.api.client.R;

public class VodLogoPresenter extends DetailsOverviewLogoPresenter {
    /**
     * Exposes the base holder's parent presenter and parent holder fields, so onBindViewHolder can
     * reach the parent row presenter.
     */
    public static class LogoViewHolder extends DetailsOverviewLogoPresenter.ViewHolder {
        public LogoViewHolder(View view) {
            super(view);
        }

        @Override
        public FullWidthDetailsOverviewRowPresenter getParentPresenter() {
            return mParentPresenter;
        }

        @Override
        public FullWidthDetailsOverviewRowPresenter.ViewHolder getParentViewHolder() {
            return mParentViewHolder;
        }
    }
  @Override
  public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {

    ImageView imageView = (ImageView) LayoutInflater.from(parent.getContext())
            .inflate(R.layout.lb_fullwidth_details_overview_logo, parent, false);

    final Resources resources = parent.getResources();
    int width = resources.getDimensionPixelSize(R.dimen.tv_vod_description_logo_width);
    int height = resources.getDimensionPixelSize(R.dimen.tv_vod_description_logo_height);
    // Replaces the inflated layout params, fixing the logo to the configured width and height in
    // pixels.
    imageView.setLayoutParams(new ViewGroup.MarginLayoutParams(width, height));

    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    return new LogoViewHolder(imageView);
  }

  @Override
  public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
    DetailsOverviewRow row = (DetailsOverviewRow) item;
    ((ImageView) viewHolder.view).setImageDrawable(row.getImageDrawable());

    LogoViewHolder vh = (LogoViewHolder) viewHolder;
    if ( isBoundToImage(vh, (DetailsOverviewRow) item) ) {
      vh.getParentPresenter().notifyOnBindLogo(vh.getParentViewHolder());
    }
  }
}
