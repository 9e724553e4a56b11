/*
 * Routes leanback item clicks to the ClickListener registered for the item's exact runtime class.
 * The routing table is built once through Builder and frozen into an immutable map. Items of
 * unregistered classes, including subclasses of a registered class, are only logged.
 */
package fi.lanrovia.hbx.api.client.tv.listener;

import android.util.Log;

import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

import static com.google.common.base.Preconditions.checkNotNull;

public class ClickListenerSelector implements OnItemViewClickedListener {

    public static class Builder {
        /**
         * Raw map from item Class to ClickListener. A second addListener for the same class
         * replaces the first.
         */
        public Map listeners = new HashMap(5);

        private Builder() {
        }

        public Builder addListener(Class itemClass, ClickListener clickListener) {
            checkNotNull(itemClass);
            checkNotNull(clickListener);

            listeners.put(itemClass, clickListener);
            return this;
        }

        public ClickListenerSelector build() {
            return new ClickListenerSelector(listeners);
        }
    }

    public final ImmutableMap listeners;

    private ClickListenerSelector(Map listeners) {
        // Takes a snapshot, so later changes to the builder do not affect this selector.
        this.listeners = ImmutableMap.copyOf(checkNotNull(listeners));
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                              RowPresenter.ViewHolder rowViewHolder, Row row) {
        // The lookup compares getClass() exactly rather than using instanceof.
        ClickListener listener = (ClickListener)listeners.get(item.getClass());

        if (listener != null) {
            listener.onClick(item, itemViewHolder);
        } else {
            Log.w("ClickListenerSelector", "No listener registered for class " +
                    item.getClass().getSimpleName());
        }
    }

}
