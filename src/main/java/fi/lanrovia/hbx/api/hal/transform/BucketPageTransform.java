package fi.lanrovia.hbx.api.hal.transform;

import android.content.Context;

import fi.lanrovia.hbx.api.client.tv.model.Page;

/**
 * One page of a grouped query: media items and buckets, with the page's links.
 */
public class BucketPageTransform implements Transform<Page> {
    private final BucketListTransform items;

    public BucketPageTransform(Context context) {
        items = new BucketListTransform(context);
    }

    @Override
    public Page transform(com.theoryinpractise.halbuilder.api.ReadableRepresentation representation) {
        return Page.of(representation, rep -> items.transform((com.theoryinpractise.halbuilder.api.ReadableRepresentation) rep));
    }
}
