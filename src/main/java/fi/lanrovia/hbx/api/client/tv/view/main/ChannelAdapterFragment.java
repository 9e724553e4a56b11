/*
 * Builds the channel row of the main screen: three fixed menu links followed by the channels the
 * channel holder reports as playable on the device. The adapter is rebuilt whenever the holder
 * signals a changed channel set, from onCreate until onDestroy unregisters the listener. While the
 * fragment is resumed, a Handler re-binds every item 2 seconds after resume and then every 10
 * seconds, so cards are redrawn without new data. onPause removes the pending message, which ends
 * the loop.
 */
package fi.lanrovia.hbx.api.client.tv.view.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.ObjectAdapter;

import com.google.common.collect.ImmutableList;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.listener.ChannelMediaClickListener;
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector;
import fi.lanrovia.hbx.api.client.tv.listener.LinkClickListener;
import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.model.TVLink;
import fi.lanrovia.hbx.api.client.tv.presenter.ChannelPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.LinkPresenter;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.StringService;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;

import java.lang.ref.WeakReference;
import java.util.List;

public class ChannelAdapterFragment extends AbstractAdapterFragment implements ChannelMediaHolder.ChannelSetChangedListener {

    public ArrayObjectAdapter              adapter;
    public ChannelAdapterFragment.RefreshHandler refreshHandler;

    /**
     * Runs the periodic redraw on the looper of the thread that created it. It holds the fragment
     * only through a WeakReference, so a queued message does not keep the fragment reachable.
     */
    public static class RefreshHandler extends Handler {
        public WeakReference fragmentRef;

        public RefreshHandler(WeakReference fragmentRef) {
            this.fragmentRef = fragmentRef;
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    ChannelAdapterFragment fragment = (ChannelAdapterFragment) fragmentRef.get();

                    synchronized (fragment) {
                        // Each run reschedules itself only while the fragment is resumed, so the
                        // 10-second loop also ends on its own if a message is handled after
                        // pausing.
                        if (fragment.isResumed()) {
                            // Marking the whole range as changed makes the presenters re-bind
                            // every card without clearing or re-adding items. For example, with 3
                            // links and 20 channels, items 0 to 22 are re-bound.
                            fragment.adapter.notifyArrayItemRangeChanged(0, fragment.adapter.size());
                            fragment.refreshHandler.sendEmptyMessageDelayed(0, 10000L);
                        }
                    }
                default:
            }
        }
    }

    /**
     * With resume true, this queues the first refresh after 2 seconds unless one is already
     * pending, so repeated resumes never start a second loop. With resume false, it drops any
     * pending refresh.
     */
    public final synchronized void scheduleRefresh(boolean resume) {
        if (resume) {
            if (!refreshHandler.hasMessages(0)) {
                refreshHandler.sendEmptyMessageDelayed(0, 2000L);
            }
        } else {
            refreshHandler.removeMessages(0);
        }
    }

    @Override
    public ObjectAdapter getAdapter() {
        return adapter;
    }

    @Override
    public ClickListenerSelector getClickListenerSelector() {
        return ClickListenerSelector.builder()
                                    .addListener(ChannelMedia.class, new ChannelMediaClickListener(this))
                                    .addListener(TVLink.class, new LinkClickListener(this))
                                    .build();
    }

    @Override
    public void onChannelsUpdated() {
        populateAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler has to exist before onResume, which calls scheduleRefresh on it without a
        // null check.
        refreshHandler = new ChannelAdapterFragment.RefreshHandler(new WeakReference<>(this));

        // Items are presented by class: a TVLink becomes a channel-sized link card and a
        // ChannelMedia becomes a channel card. getClickListenerSelector maps these same two
        // classes to click listeners.
        ClassPresenterSelector selector = new ClassPresenterSelector();
        selector.addClassPresenter(TVLink.class,
                                   new LinkPresenter(R.dimen.tv_channel_card_width, R.dimen.tv_channel_card_height));
        selector.addClassPresenter(ChannelMedia.class, new ChannelPresenter());
        adapter = new ArrayObjectAdapter(selector);

        // The adapter is filled here and again on each channel-set change through
        // onChannelsUpdated. onDestroy unregisters the listener that is registered here.
        populateAdapter();
        getChannelMediaHolder().registerChannelSetChangedListener(this);
        onLoad();
    }

    @Override
    public void onDestroy() {
        getChannelMediaHolder().unregisterChannelSetChangedListener(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        scheduleRefresh(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        scheduleRefresh(true);
    }

    public final void populateAdapter() {
        // Does nothing until onCreate has built the adapter.
        if (adapter == null) {
            return;
        }

        List<ChannelMedia> channels = getChannelMediaHolder().getChannelMediaListPlayableOnDevice();

        // The adapter is cleared even when the holder returns null, so a null channel list leaves
        // the row empty instead of showing the old links and channels.
        adapter.clear();

        if (channels != null) {
            // The first link opens channel categories or the plain channel grid, depending on the
            // uses_channel_category_filters boolean resource. The second opens the
            // current-and-next EPG. The third opens programs filtered to the PROGRAM profile on
            // any channel type. Channels follow in the holder's order, so 20 channels give 23
            // items.
            ImmutableList<Object> adapterContent = ImmutableList.builder()
                                                                .add(TVLink.builder()
                                                                           .type(getResources().getBoolean(
                                                                                   R.bool.uses_channel_category_filters)
                                                                                 ? TVLink.Type.CHANNEL_CATEGORIES
                                                                                 : TVLink.Type.CHANNEL_GRID)
                                                                           .title(StringService.Companion.getText(getActivity(),
                                                            R.string.menu_channels))
                                                            .subtitle(StringService.Companion
                                                                              .getText(getActivity(),
                                                                      R.string.menu_sub_channels))
                                                            .image(R.drawable.tv_channels)
                                                            .build())
                                    .add(TVLink.builder()
                                                                           .type(TVLink.Type.EPG_CURRENT_NEXT)
                                                                           .title(StringService.Companion.getText(getActivity(),
                                                            R.string.menu_now))
                                                            .subtitle(StringService.Companion
                                                                              .getText(getActivity(),
                                                                      R.string.menu_sub_now))
                                                            .image(R.drawable.tv_epg)
                                                            .build())
                                    .add(TVLink.builder()
                                                .type(TVLink.Type.EPG_PROGRAMS)
                                                .title(StringService.Companion
                                                                  .getText(getActivity(), R.string.general_programs))
                                                .subtitle(StringService.Companion
                                                                  .getText(getActivity(), R.string.menu_sub_program))
                                                .image(R.drawable.tv_epg)
                                                .filterContext(FilterContext.builder()
                                                                            .type(FilterContext.Profile.PROGRAM)
                                                                            .channelType(FilterContext.ChannelType.ANY)
                                .build())
                                .build())
                                    .addAll(channels).build();

            adapter.addAll(0, adapterContent);
        }
    }
}
