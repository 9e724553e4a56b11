/*
 * Recommended-row variant of VodPresenter that keeps the parent's card building and binding. It
 * swaps in its own card dimensions and an image selector that prefers poster-profile images from
 * the media's image list. The selector is handed to each view holder when the holder is created
 * and is applied on every bind.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;

import com.google.common.base.Function;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.datastructures.ImageMedia;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;

import java.util.List;

import javax.annotation.Nullable;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RecommendedVodMediaPresenter extends VodPresenter {
    /**
     * Returns null for a null vod or when no href is found, and VodPresenter then clears the card
     * image.
     */
    public static final Function<VodMedia, Uri> IMAGE_SELECTOR = new Function<VodMedia, Uri>() {
        @Nullable
        @Override
        public Uri apply(VodMedia vod) {
            Uri ret = null;
            if (vod != null) {
                String posterHref = null;
                List<ImageMedia> linksWithPosters = vod.getImages();
                if (linksWithPosters != null && !linksWithPosters.isEmpty()) {
                    // Takes the second poster-profile image; without one, the last image in the list is used.
                    int counter = 0;
                    for (ImageMedia imageMedia : linksWithPosters) {
                        // The href is taken before the profile check, which is why the last image
                        // wins when fewer than two posters exist: [poster A, backdrop B] gives B,
                        // while [poster A, backdrop B, poster C, poster D] gives C.
                        posterHref = imageMedia.getImageLinkHref();
                        String profileString = imageMedia.getType();
                        if (ImageMedia.Companion.getPROFILE_STRING_POSTER().equals(profileString) ||
                                ImageMedia.Companion.getPROFILE_STRING_POSTER_V2().equals(profileString)) {
                            counter++;
                            if (counter > 1) {
                                break;
                            }
                        }
                    }
                } else {
                    // With a null or empty image list, falls back to the media's single poster
                    // href.
                    posterHref = vod.getPosterHref();
                }
                if (posterHref != null) {
                    try {
                        ret = Uri.parse(posterHref);
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to parse poster URI " + posterHref, e);
                    }
                }
            }
            return ret;
        }
    };

    @Override
    public int getWidth(ViewGroup parent) {
        // Read by VodPresenter.onCreateViewHolder to size the card, and that width then becomes
        // the width parameter of the image request.
        return parent.getResources().getDimensionPixelSize(R.dimen.tv_recommended_card_width);
    }

    @Override
    public int getHeight(ViewGroup parent) {
        return parent.getResources().getDimensionPixelSize(R.dimen.tv_recommended_card_height);
    }

    @Override
    public Function<VodMedia, Uri> getImageSelector() {
        return IMAGE_SELECTOR;
    }
}
