/*
 * A fragment that inflates a single layout, whose resource id arrives through the argument bundle,
 * and then reuses that view. newInstance stores the id under "item_layout", onCreate reads it into
 * itemLayout, and onCreateView inflates it once and returns the cached rootView on later calls.
 */
package fi.lanrovia.hbx.api.client.ui.epg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment;

public class ChannelTimeCatchupFragment extends DataAccessFragment {

    public View rootView;
    public int itemLayout;

    /**
     * Create a new instance of ChannelTimeCatchupFragment, providing the item layout as an
     * argument.
     */
    public static ChannelTimeCatchupFragment newInstance(int itemLayout) {

        ChannelTimeCatchupFragment f = new ChannelTimeCatchupFragment();

        Bundle args = new Bundle();
        args.putInt("item_layout", itemLayout);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Created any other way, the fragment has no arguments, so it fails fast here.
        if (args == null) {
            throw new IllegalStateException("Fragment needs to be initialized through the newInstance method");
        }

        itemLayout = args.getInt("item_layout");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (rootView != null) {
            return  rootView;
        }

        // Inflated without a parent, so the container's layout params are not applied.
        rootView = inflater.inflate(itemLayout, null, false);

        return rootView;
    }
}
