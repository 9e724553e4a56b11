/*
 * Picks a media item's poster, shown center-cropped, and returns null for a null item or one with
 * no poster, so an OrderedImageSelector moves on to its next selector. The Object overload casts
 * its input to Media.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.net.Uri;
import android.widget.ImageView;

import fi.lanrovia.hbx.api.hal.datastructures.Media;

import javax.annotation.Nullable;

public class MediaImageSelector implements ImageSelector {
    @Nullable
    public ImageInfo apply(@Nullable Media input) {
        if (input == null) {
            return null;
        }

        String href = input.getPosterHref();
        if (href != null) {
            return new ImageInfo(Uri.parse(href), ImageView.ScaleType.CENTER_CROP);
        }
        return null;
    }

    @Nullable
    @Override
    public Object apply(@Nullable Object input) {
        return apply((Media) input);
    }
}
