/*
 * Renders VodMedia items as Leanback image cards with a title, year and director, and a poster
 * loaded by Glide. onCreateViewHolder sizes the card through getWidth and getHeight and gives each
 * holder the function from getImageSelector. Subclasses override these three hooks to change the
 * card size and the choice of image. Binding and unbinding both go through
 * MovieViewHolder.setVodMedia, which fills the card for a media item and, for null, clears the
 * text, badge and image and any pending Glide load.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;

import javax.annotation.Nullable;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VodPresenter extends Presenter {
  public static final String TAG = "VodPresenter";

  public static class MovieViewHolder extends Presenter.ViewHolder {
    public ImageCardView imageCardView;
    public com.google.common.base.Function<VodMedia,Uri> imageSelector;
    /**
     * Starts absent, and setVodMedia always stores a non-null Optional.
     */
    public Optional<VodMedia> vodMedia = Optional.absent();

    public MovieViewHolder(final ImageCardView view, Function<VodMedia, Uri> imageSelector) {
      super(view);
      imageCardView = view;
      this.imageSelector = imageSelector;
    }

    public Optional<VodMedia> getVodMedia() {
      return vodMedia;
    }

    public void setVodMedia(@Nullable VodMedia vodMedia) {
      this.vodMedia = Optional.fromNullable(vodMedia);


      if ( this.vodMedia.isPresent() ) {
        final VodMedia movie = this.vodMedia.get();

        // Content text joins year and director with a comma: year Y and director D give "Y, D", a
        // director alone gives "D", and neither gives an empty string.
        String contentText = "";

        if ( movie.getYearString() != null ) {
          // contentText is still empty here, so this leaves just the year string.
          contentText += new StringBuilder(contentText).append(movie.getYearString()).toString();
        }
        if ( movie.getDirector() != null ) {
          contentText = new StringBuilder(contentText).append(contentText.length() == 0 ? "" : ", ").append(movie.getDirector()).toString();
        }

        imageCardView.setTitleText(movie.getTitle());
        imageCardView.setContentText(contentText);

        final Uri imageUri = (Uri) imageSelector.apply(movie);
        if (imageUri != null) {
          // Requests the image at the view's configured pixel width as an integer, for example
          // "width=313".
          Uri uri = imageUri.buildUpon().appendQueryParameter("width", String.valueOf(imageCardView.getMainImageView().getLayoutParams().width)).build();
          Glide.with(imageCardView.getContext())
                  .load(uri)
                  .error(null)
                  .into(imageCardView.getMainImageView());
        } else {
          // Without an image URI, the previous request is cancelled and the image removed, so a
          // recycled card cannot show another title's poster.
          Glide.clear(imageCardView.getMainImageView());
          imageCardView.setMainImage(null);
        }
      } else {
        imageCardView.setTitleText("");
        imageCardView.setContentText("");
        imageCardView.setBadgeImage(null);
        Glide.clear(imageCardView.getMainImageView());
        imageCardView.setMainImage(null);
      }
    }
  }

  /**
   * Parses the media's single poster href. It returns null when the vod or the href is null, or
   * when parsing throws, and setVodMedia then clears the image.
   */
  public static final Function<VodMedia, Uri> POSTER_SELECTOR = new Function<VodMedia, Uri>() {
    @Nullable
    @Override
    public Uri apply(VodMedia vod) {
      Uri ret = null;
      if ( vod != null && vod.getPosterHref() != null ) {
        String posterHref = vod.getPosterHref();
        try {
          ret = Uri.parse(posterHref);

        } catch (Exception e) {
          Log.w(TAG, "Failed to parse poster URI " + posterHref, e);
        }
      }
      return ret;
    }
  };

  /**
   * Hook read once per card in onCreateViewHolder; the resulting width also becomes the width
   * parameter of image requests.
   */
  public int getWidth(ViewGroup parent) {
    return parent.getResources().getDimensionPixelSize(R.dimen.tv_vod_card_width);
  }

  public int getHeight(ViewGroup parent) {
    return parent.getResources().getDimensionPixelSize(R.dimen.tv_vod_card_height);
  }

  /**
   * Called once per holder at creation, and the holder keeps the returned function for all later
   * binds.
   */
  public Function<VodMedia, Uri> getImageSelector() {
    return POSTER_SELECTOR;
  }

  @Override
  public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
    ImageCardView imageCardView = new ImageCardView(parent.getContext());

    int bgColor = ContextCompat.getColor(parent.getContext(), R.color.tv_card_background);
    imageCardView.setBackgroundColor(bgColor);
    imageCardView.findViewById(R.id.info_field).setBackgroundColor(bgColor);
    imageCardView.getMainImageView().setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.tv_vod_card_background));

    imageCardView.setMainImageDimensions(getWidth(parent), getHeight(parent));
    imageCardView.getMainImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
    return new MovieViewHolder(imageCardView, getImageSelector());
  }

  @Override
  public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
    MovieViewHolder vh = (MovieViewHolder) viewHolder;
    // Every item bound here must be a VodMedia or null; null clears the card.
    vh.setVodMedia((VodMedia) item);
  }

  @Override
  public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    MovieViewHolder vh = (MovieViewHolder) viewHolder;
    // Clearing on unbind cancels the poster load and empties the card before it is recycled.
    vh.setVodMedia(null);
  }
}
