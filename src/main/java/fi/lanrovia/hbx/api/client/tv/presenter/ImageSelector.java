/*
 * Declares a Guava Function from an item to an ImageInfo, which pairs an image URI with the
 * ScaleType to show it with; the shown implementations return null when they have no image.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.net.Uri;
import android.widget.ImageView;

import com.google.common.base.Function;

public interface ImageSelector<T> extends Function<T, ImageSelector.ImageInfo> {
    class ImageInfo {
        public final Uri uri;
        public final ImageView.ScaleType scaleType;

        public ImageInfo(Uri uri, ImageView.ScaleType scaleType) {
            this.uri = uri;
            this.scaleType = scaleType;
        }
    }
}
