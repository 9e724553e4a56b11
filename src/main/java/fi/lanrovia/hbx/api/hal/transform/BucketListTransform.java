package fi.lanrovia.hbx.api.hal.transform;

import android.content.Context;

import fi.lanrovia.hbx.api.hal.datastructures.HalResource;

/**
 * The items of a grouped query: media items and buckets, each built by its profile.
 */
public class BucketListTransform extends GenericListTransform<HalResource> {
    public BucketListTransform(Context context) {
        super(context.getString(fi.lanrovia.alcom.R.string.xrtv_media_item),
                new HalResourceTransformFactory(context).getTransformForClass(HalResource.class));
    }
}
