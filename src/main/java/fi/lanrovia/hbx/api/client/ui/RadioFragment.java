/*
 * Shows channel media as a list or grid in a RecyclerView, with swipe-to-dismiss, item clicks and
 * optional endless loading. The fragment must be built through newInstance, whose arguments
 * onCreate reads into the layout flag and item layout before onCreateView uses them. Data arrives
 * later through setContentAdapter and setLoadTask, both of which need the view to exist. The
 * hosting activity must implement Callbacks, which are held while attached and swapped for a no-op
 * object after detach.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.ui.listener.RecyclerItemClickListener;
import fi.lanrovia.hbx.api.client.ui.listener.SwipeDismissRecyclerViewTouchListener;
import fi.lanrovia.hbx.api.hal.data.adapters.ChannelMediaRVAdapter;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.ui.EndlessScrollListener;

public class RadioFragment extends Fragment implements View.OnClickListener {

    /**
     * No-op callbacks in place before attach and after detach, so selections made while detached
     * go nowhere.
     */
    public static       Callbacks EMPTY_CALLBACKS = new Callbacks() {

        @Override
        public void onItemSelected(Media id) {
        }
    };

    public static final String TAG = RadioFragment.class.getSimpleName();

    public Callbacks callbacks = EMPTY_CALLBACKS;

    public RecyclerView              recyclerView;
    public ChannelMediaRVAdapter     adapter;
    public LinearLayoutManager       layoutManager;
    /**
     * Selected list index kept across recreation; INVALID_POSITION means none and is not written
     * to the saved state.
     */
    public int activatedPosition = ListView.INVALID_POSITION;


    public boolean useGridLayout = false;
    public int itemLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root of the item layout must be a RecyclerView, since it is cast and returned as the
        // whole fragment view.
        recyclerView = (RecyclerView)inflater.inflate(itemLayout, container, false);
        recyclerView.setHasFixedSize(true);

        // use a grid or a linear layout manager
        layoutManager = useGridLayout ? new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.tabloid_columns)) : new LinearLayoutManager(getActivity());
        // The grid's column count comes from the tabloid_columns integer resource; useGridLayout
        // is read only here, so a later change takes effect at the next view creation.
        recyclerView.setLayoutManager(layoutManager);

        // Set the channel media adapter as the adapter for RecyclerView.
        recyclerView.setAdapter(adapter);

        // swipe to dismiss
        SwipeDismissRecyclerViewTouchListener touchListener = new SwipeDismissRecyclerViewTouchListener(
                recyclerView, new RadioFragmentDismissCallbacks(this));

        recyclerView.setOnTouchListener(touchListener);

        // item clicks
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RadioFragmentItemClickListener(this)));

        return recyclerView;

    }

    /**
     * Stores the layout choice and item layout resource in the arguments, which survive
     * recreation; onCreate refuses to run without them.
     */
    public static RadioFragment newInstance(
            boolean useGridLayout,
            int itemLayout) {

        RadioFragment fragment = new RadioFragment();

        Bundle args = new Bundle();

        args.putBoolean("use_grid_layout_manager", useGridLayout);
        args.putInt("item_layout", itemLayout);

        fragment.setArguments(args);
        return fragment;

    }

    public void notifyDataSetChanged() {

        if (adapter != null) adapter.notifyDataSetChanged();

    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // Activities containing this fragment must implement its callbacks.
        if (!(context instanceof Callbacks)) {
            // A host activity that lacks Callbacks fails at attach time rather than on the first
            // selection.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        callbacks = (Callbacks) context;

    }

    @Override
    public void onClick(View view) {

        view.toString();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        //noinspection StatementWithEmptyBody
        if (args != null) {
        } else {
            throw new IllegalStateException("Fragment needs to be initialized through the newInstance method");
        }

        // Keys must match those written in newInstance; a missing key reads as false and 0.
        useGridLayout = args.getBoolean("use_grid_layout_manager");
        itemLayout = args.getInt("item_layout");

    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Drops the activity reference so the fragment holds no detached host.
        callbacks = EMPTY_CALLBACKS;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (activatedPosition != ListView.INVALID_POSITION) {
            outState.putInt("activated_position", activatedPosition);

        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the saved index, falling back to INVALID_POSITION when none was saved.
            activatedPosition = savedInstanceState.getInt("activated_position", ListView.INVALID_POSITION);
        }

    }

    public void setContentAdapter(ChannelMediaRVAdapter adapter) {
        // Assigns the field and the list's adapter in one step; recyclerView must already exist,
        // so this must follow onCreateView.
        recyclerView.setAdapter(this.adapter = adapter);
    }

    public void setLoadTask(RRAsyncHALContentTask task) {

        // A non-null task adds an EndlessScrollListener that drives it, with 5 passed as its
        // second argument, and each call adds another; null removes every scroll listener on the
        // list, not only those added here.
        if (task != null) recyclerView.addOnScrollListener(new EndlessScrollListener(task, 5));
        else recyclerView.clearOnScrollListeners();

    }

    public void setUseGridLayoutManager(boolean useGridLayoutManager) {

        // onCreate overwrites this from the arguments, so a value set earlier is lost; it only
        // counts when set after onCreate and before the next onCreateView.
        useGridLayout = useGridLayoutManager;

    }

    /**
     * Implemented by the host activity, which receives the chosen media item.
     */
    public interface Callbacks {

        void onItemSelected(Media id);

    }

}
