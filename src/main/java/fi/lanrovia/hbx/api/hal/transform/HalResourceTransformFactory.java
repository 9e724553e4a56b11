/*
 * Builds transforms that pick the model class from the representation through
 * HalObjectInstantiator, instead of from a given class. A class argument filters the result, and a
 * null class accepts everything. The list and page variants wrap the single-item transform in a
 * GenericListTransform keyed by the xrtv_media_item string.
 */
package fi.lanrovia.hbx.api.hal.transform;

import android.content.Context;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.alcom.R;
import fi.lanrovia.hbx.api.client.tv.model.Page;
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.datastructures.HalResource;

/**
 * Transforms that build models by their profile (HalObjectInstantiator); with a class, items of
 * other classes are left out.
 */
public class HalResourceTransformFactory {
    private final Context context;

    public HalResourceTransformFactory(Context context) {
        this.context = context;
    }

    public <T> Transform<T> getTransformForClass(Class<T> type) {
        return representation -> {
            HalResource resource = HalObjectInstantiator.Companion.getObjectFromReadableRepresentation(representation);
            // A null type accepts any resource. Otherwise a resource of another class, or no
            // resource, gives null. The cast is unchecked, but isInstance has confirmed it.
            return type == null || type.isInstance(resource) ? (T) resource : null;
        };
    }

    public <T> ListTransform<T> getListTransformForClass(Class<T> type) {
        return new GenericListTransform<>(context.getString(R.string.xrtv_media_item), getTransformForClass(type));
    }

    public ListTransform<HalResource> getListTransformForClass() {
        // Null as class, so resources of every class are kept.
        return getListTransformForClass(null);
    }

    public Transform<Page> getPageTransformForClass(Class<?> type) {
        // Built once and reused for every page that the returned transform handles.
        ListTransform<?> items = getListTransformForClass(type);
        return representation -> Page.of(representation, rep -> items.transform((ReadableRepresentation) rep));
    }
}
