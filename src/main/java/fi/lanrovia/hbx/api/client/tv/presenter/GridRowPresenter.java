/*
 * Builds one horizontal row of program cards for each channel in a TV grid. The presenter inflates
 * the row layout and creates a GridRowViewHolder, which owns a RecyclerView fed by an
 * ArrayObjectAdapter of GridProgramPresenter items. Binding a channel registers the holder as that
 * channel's program-set listener and fills a fixed number of slots from the current program
 * onward. When too few programs are known, it asks EPGService for more; unbinding passes null to
 * undo all of this. Clicks on program cards go through one forwarding listener to whatever
 * listener the presenter holds at click time.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.ImmutableList;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.SpaceDecoration;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

import java.util.List;

import org.joda.time.DateTime;

public class GridRowPresenter extends Presenter {
    /**
     * Number of program slots in each row; it is handed to every view holder and is also the count
     * passed to a program fetch.
     */
    public final int itemCount;
    public View.OnClickListener clickListener;
    /**
     * Created once with the presenter and given to each row's program presenter, so a listener set
     * later still reaches rows that already exist.
     */
    public View.OnClickListener forwardingClickListener = new ClickForwarder();

    public class ClickForwarder implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The listener is read on every click, so clicks made before one is set are dropped.
            if (clickListener != null) {
                clickListener.onClick(view);
            }
        }
    }

    /**
     * Static, so it uses its own copy of itemCount from the constructor rather than the
     * presenter's field.
     */
    public static class GridRowViewHolder extends Presenter.ViewHolder implements ChannelMedia.ProgramSetChangedListener {
        public ChannelMedia channel;

        /**
         * The program-set listener moves only when the channel object changes. Binding the same
         * object again leaves the registration and header as they are.
         */
        public void setChannel(ChannelMedia channel) {
            if (this.channel != null) {
                if (channel == null) {
                    this.channel.unregisterProgramSetChangedListener(this);
                    headerView.setText("");
                } else {
                    if (this.channel != channel) {
                        this.channel.unregisterProgramSetChangedListener(this);
                        channel.registerProgramSetChangedListener(this);
                        headerView.setText(channel.getName());
                    }
                }
            } else if (channel != null) {
                channel.registerProgramSetChangedListener(this);
                headerView.setText(channel.getName());
            }
            this.channel = channel;
            // Runs even when the same channel is bound again, so the slots are refreshed from the
            // channel's current data; with null it fills every slot with null.
            onProgramsUpdated(channel);

            if (this.channel != null) {
                // fetch programs if needed
                if (getUpcomingPrograms().size() < itemCount) {
                    // Example: with itemCount 6 and 4 upcoming programs known, a fetch for this
                    // one channel is started from now, passing 0 and 6.
                    EPGService.Companion.runFetchOngoingPrograms(this.view.getContext(), ImmutableList.of(this.channel), DateTime.now(), 0, itemCount);
                }
            }
        }

        public final int itemCount;

        public final RecyclerView listView;
        public ArrayObjectAdapter programAdapter;
        public GridProgramPresenter programPresenter;
        public final TextView headerView;

        public GridRowViewHolder(View view, int itemCount) {
            super(view);
            this.itemCount = itemCount;
            this.headerView = (TextView) view.findViewById(R.id.grid_row_header);
            this.listView = (RecyclerView) view.findViewById(R.id.grid_row_list);

            this.programPresenter = new GridProgramPresenter();
            this.programAdapter = new ArrayObjectAdapter(programPresenter);
            listView.setAdapter(new ItemBridgeAdapter(programAdapter));
        }

        /**
         * Returns an immutable copy from the current program to the end, so later changes to the
         * channel's list don't shift what the row shows. Example: programs [A, B, C, D] with
         * current program B give [B, C, D]. The list is empty when there is no channel, no current
         * program, or indexOf does not find the current program.
         */
        public final List getUpcomingPrograms() {
            if (this.channel == null) {
                return ImmutableList.of();
            }

            ProgramMedia currentProgram = channel.getCurrentProgram();
            if (currentProgram == null) {
                return ImmutableList.of();
            }

            List programs = channel.getPrograms();
            int offset = programs.indexOf(currentProgram);
            if (offset == -1) {
                return ImmutableList.of();
            }
            return ImmutableList.copyOf(programs.subList(offset, programs.size()));
        }

        @Override
        public void onProgramsUpdated(ChannelMedia channel) {
            List programs = getUpcomingPrograms();
            for (int index = 0; index < itemCount; index++) {
                ProgramMedia item = null;
                if (index < programs.size()) {
                    item = (ProgramMedia) programs.get(index);
                }
                if (index < programAdapter.size()) {
                    programAdapter.replace(index, item);
                } else {
                    programAdapter.add(item);
                }
            }
        }
    }

    public GridRowPresenter(int itemCount) {
        this.itemCount = itemCount;
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_grid_row, parent, false);
        GridRowViewHolder viewHolder = new GridRowViewHolder(view, itemCount);
        viewHolder.listView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        RecyclerView.ItemDecoration spaceDecoration = new SpaceDecoration(
                2,
                SpaceDecoration.Direction.LEFT,
                SpaceDecoration.Direction.RIGHT);
        viewHolder.listView.addItemDecoration(spaceDecoration);
        viewHolder.programPresenter.setClickListener(forwardingClickListener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        GridRowViewHolder holder = (GridRowViewHolder) viewHolder;
        ChannelMedia channel = (ChannelMedia) item;
        holder.setChannel(channel);
    }

    /**
     * Passing null unregisters the listener, clears the header and nulls every slot, so a recycled
     * row keeps no link to its old channel.
     */
    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        ((GridRowViewHolder) viewHolder).setChannel(null);
    }

    /**
     * Sets the click listener.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public View.OnClickListener getClickListener() {
        return this.clickListener;
    }

}
