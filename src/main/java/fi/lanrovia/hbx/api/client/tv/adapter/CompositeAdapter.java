/*
 * Presents several leanback ObjectAdapters as one flat list, with the children in constructor
 * order. Size and lookups are computed on each call from the children's current sizes. A
 * ChildObserver on each child re-emits that child's change events shifted by the child's current
 * start position, so views bound to the composite refresh when any child changes.
 */
package fi.lanrovia.hbx.api.client.tv.adapter;

import androidx.leanback.widget.ObjectAdapter;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

public class CompositeAdapter extends ObjectAdapter {

    public final List<ObjectAdapter> adapters;

    public CompositeAdapter(ObjectAdapter... adapters) {
        // Copying into an ImmutableList fixes the set and order of children for the adapter's
        // lifetime, and Guava rejects null elements here.
        this.adapters = ImmutableList.copyOf(adapters);
        registerObservers();
    }

    public CompositeAdapter(Collection<? extends ObjectAdapter> adapters) {
        this.adapters = ImmutableList.copyOf(adapters);
        registerObservers();
    }

    public final void registerObservers() {
        for (ObjectAdapter adapter : adapters) {
            adapter.registerObserver(new ChildObserver(adapter));
        }
    }

    @Override
    public Object get(int position) {
        for (ObjectAdapter adapter : adapters) {
            if (position < adapter.size()) {
                return adapter.get(position);
            }

            position -= adapter.size();
        }

        return null;
    }

    @Override
    public int size() {
        int size = 0;

        for (ObjectAdapter adapter : adapters) {
            size += adapter.size();
        }

        return size;
    }

    /**
     * Gives the child's start index in the composite, found by identity and not equals, or -1 when
     * the child is not one of the adapter's children.
     */
    public static int offsetOf(CompositeAdapter adapter, ObjectAdapter child) {
        int offset = 0;

        for (ObjectAdapter currentChild : adapter.adapters) {
            if (currentChild == child) {
                return offset;
            }
            offset += currentChild.size();
        }

        return -1;
    }

    public class ChildObserver extends ObjectAdapter.DataObserver {
        public ObjectAdapter adapter;

        public ChildObserver(ObjectAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onChanged() {
            notifyChanged();
        }

        @Override
        public void onItemRangeChanged(int position, int itemCount) {
            // The offset is recomputed when the event arrives: a child change at 2, with 3 items
            // in earlier children, is reported at 5.
            notifyItemRangeChanged(offsetOf(CompositeAdapter.this, adapter) + position, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int position, int itemCount) {
            notifyItemRangeRemoved(offsetOf(CompositeAdapter.this, adapter) + position, itemCount);
        }

        @Override
        public void onItemRangeInserted(int position, int itemCount) {
            notifyItemRangeInserted(offsetOf(CompositeAdapter.this, adapter) + position, itemCount);
        }
    }

}
