/*
 * Tries a list of image selectors in order and returns the first non-null ImageInfo, or null if
 * all of them decline or the list is empty.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Iterator;

import javax.annotation.Nullable;

public class OrderedImageSelector implements ImageSelector {
    public final ImmutableList selectors;

    public OrderedImageSelector(Collection selectors) {
        // Copied at construction, so later changes to the given collection don't alter the order;
        // Guava's copyOf rejects null elements.
        this.selectors = ImmutableList.copyOf(selectors);
    }

    @Nullable
    @Override
    public ImageInfo apply(@Nullable Object input) {
        Iterator i = this.selectors.iterator();
        while (i.hasNext()) {
            ImageSelector selector = (ImageSelector) i.next();
            ImageInfo image = (ImageInfo) selector.apply(input);
            if (image != null) {
                return image;
            }
        }

        return null;
    }
}
