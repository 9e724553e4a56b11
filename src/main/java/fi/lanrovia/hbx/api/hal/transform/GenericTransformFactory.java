/*
 * Builds transforms that create an object of a given class by calling its public
 * single-ReadableRepresentation constructor. The list variant wraps that transform in a
 * GenericListTransform. It names the item relation with the xrtv_media_item string, which is the
 * only thing the Context is used for.
 */
package fi.lanrovia.hbx.api.hal.transform;

import android.content.Context;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.alcom.R;

/**
 * Transforms that build any class with a (ReadableRepresentation) constructor.
 */
public class GenericTransformFactory {
    private final Context context;

    public GenericTransformFactory(Context context) {
        this.context = context;
    }

    public <T> Transform<T> getTransformForClass(Class<T> type) {
        return representation -> {
            try {
                // Any reflective failure becomes an IllegalStateException, including a missing
                // constructor or one that throws.
                return type.getConstructor(ReadableRepresentation.class).newInstance(representation);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        };
    }

    public <T> ListTransform<T> getListTransformForClass(Class<T> type) {
        return new GenericListTransform<>(context.getString(R.string.xrtv_media_item), getTransformForClass(type));
    }
}
