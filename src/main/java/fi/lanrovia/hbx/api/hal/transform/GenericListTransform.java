package fi.lanrovia.hbx.api.hal.transform;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import java.util.ArrayList;
import java.util.List;

/**
 * The embedded resources of one rel, each turned into an object; items that fail are skipped.
 */
public class GenericListTransform<T> implements ListTransform<T> {
    private final String rel;
    private final Transform<T> itemTransform;

    public GenericListTransform(String rel, Transform<T> itemTransform) {
        this.rel = rel;
        this.itemTransform = itemTransform;
    }

    @Override
    public List<T> transform(ReadableRepresentation representation) {
        List<T> items = new ArrayList<>();
        for (ReadableRepresentation item : representation.getResourcesByRel(rel)) {
            try {
                T object = itemTransform.transform(item);
                if (object != null) {
                    items.add(object);
                }
            } catch (IllegalStateException | ClassCastException e) {
                android.util.Log.w("GenericListTransform", e.getMessage());
            }
        }
        return items;
    }
}
