/*
 * Picks a card image for a media bucket by walking the bucket's top-hit list in order and
 * returning the first non-null result. Program items go to programSelector and all other media go
 * to mediaSelector, which is always a new MediaImageSelector.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import com.google.common.base.Preconditions;

import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

import java.util.List;

import javax.annotation.Nullable;

public class BucketImageSelector implements ImageSelector<MediaBucket> {
    public final ImageSelector programSelector;

    public final ImageSelector mediaSelector;

    /**
     * Without an argument, both selectors are MediaImageSelector instances.
     */
    public BucketImageSelector() {
        this(new MediaImageSelector());
    }

    public BucketImageSelector(ImageSelector programSelector) {
        this.programSelector = Preconditions.checkNotNull(programSelector);
        this.mediaSelector = new MediaImageSelector();
    }

    /**
     * Returns null for a null bucket, for an empty top-hit list, or when neither selector finds an
     * image for any item.
     */
    @Nullable
    @Override
    public ImageSelector.ImageInfo apply(@Nullable MediaBucket bucket) {
        if (bucket != null) {
            for (Media media : (List<Media>) bucket.getTopHitList()) {
                if (media instanceof ProgramMedia) {
                    final ImageInfo id = (ImageInfo)programSelector.apply((ProgramMedia) media);
                    if (id != null) {
                        return id;
                    }
                } else {
                    final ImageInfo id = (ImageInfo)mediaSelector.apply(media);
                    if (id != null) {
                        return id;
                    }
                }
            }
        }
        return null;
    }
}
