/*
 * Base for ListView adapters that HAL tasks fill. It keeps an inflater for the given context and a
 * layout selector. The base add stores nothing and only asks the list to redraw.
 */
package fi.lanrovia.hbx.api.hal.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.google.android.displaybitmaps.util.ImageFetcher;

import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;

import java.util.List;

/**
 * Base of list adapters that HAL tasks fill.
 */
public abstract class RRBaseAdapter extends BaseAdapter implements ReadableRepresentationAdapter {
    protected final LayoutInflater mInflater;
    /**
     * A default selector is used until initAdapter replaces it.
     */
    protected MediaLayoutSelector mMediaLayoutSelector = new MediaLayoutSelector();

    public RRBaseAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public void initAdapter(MediaLayoutSelector mediaLayoutSelector, ImageFetcher imageFetcher) {
        mMediaLayoutSelector = mediaLayoutSelector;
    }

    @Override
    public void add(List list) {
        notifyDataSetChanged();
    }
}
