/*
 * Shows the links returned by getLinks as grid-sized link cards. The adapter is filled once in
 * onCreate and never rebuilt, and each TVLink click goes to a LinkClickListener bound to this
 * fragment.
 */
package fi.lanrovia.hbx.api.client.tv.view.main;

import android.os.Bundle;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ObjectAdapter;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector;
import fi.lanrovia.hbx.api.client.tv.listener.LinkClickListener;
import fi.lanrovia.hbx.api.client.tv.model.TVLink;
import fi.lanrovia.hbx.api.client.tv.presenter.LinkPresenter;

/**
 * Adapter fragment for a static set of menu links.
 */
public class LinkAdapterFragment extends AbstractAdapterFragment {

    public ArrayObjectAdapter adapter;

    @Override
    public ObjectAdapter getAdapter() {
        return adapter;
    }

    @Override
    public ClickListenerSelector getClickListenerSelector() {
        return ClickListenerSelector.builder().addListener(TVLink.class, new LinkClickListener(this)).build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new ArrayObjectAdapter(new LinkPresenter(R.dimen.tv_grid_item_width, R.dimen.tv_grid_item_height));
        // onLoad runs only after the adapter holds the links, the same order
        // ChannelAdapterFragment uses after its first populateAdapter.
        adapter.addAll(0, getLinks());
        onLoad();
    }
}
