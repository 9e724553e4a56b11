/*
 * Backs a paged TV grid of recordings grouped by title, newest first, from the past year up to one
 * hour ago. The presenter and click listener selectors map each row item class to a card and a
 * click handler. createQuery turns the shared FilterContext plus channel lists from
 * ChannelMediaHolder into one POST media query per page. When the filter limits channels, the
 * first load waits until the holder reports its channel list loaded, and initialLoadDone tells
 * onChannelsUpdated whether doInitialQuery already loaded.
 */
package fi.lanrovia.hbx.api.client.tv.view.main;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.PresenterSelector;

import com.google.common.collect.ImmutableList;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.listener.BucketClickListener;
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector;
import fi.lanrovia.hbx.api.client.tv.listener.LinkClickListener;
import fi.lanrovia.hbx.api.client.tv.listener.RecordingMediaClickListener;
import fi.lanrovia.hbx.api.client.tv.model.Dummy;
import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.model.TVLink;
import fi.lanrovia.hbx.api.client.tv.presenter.DummyPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.LinkPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.MediaBucketPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.MediaImageSelector;
import fi.lanrovia.hbx.api.client.tv.presenter.OrderedImageSelector;
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramChannelImageSelector;
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramPresenter;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.filter.ChannelTerm;
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm;
import fi.lanrovia.hbx.api.hal.data.filter.IntervalTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm;
import fi.lanrovia.hbx.api.hal.data.filter.RecordSubscriptionTerm;
import fi.lanrovia.hbx.api.hal.data.filter.SearchTerm;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;
import fi.lanrovia.hbx.api.hal.loader.HalLoader;
import fi.lanrovia.hbx.api.hal.loader.HalRequest;
import fi.lanrovia.hbx.api.hal.transform.BucketPageTransform;

import java.util.List;

import org.joda.time.DateTime;

public class RecordingAdapterFragment extends PaginatedAdapterFragment implements ChannelMediaHolder.ChannelSetChangedListener, ChannelMediaHolder.ProgramSetChangedListener
{
	/**
	 * True only when doInitialQuery loaded at once; onChannelsUpdated then skips its load.
	 */
	public boolean initialLoadDone;

	@Override
	public PresenterSelector createPresenterSelector()
	{
		Resources resources = getResources();
		int width = resources.getDimensionPixelSize(R.dimen.tv_program_card_width);
		int height = resources.getDimensionPixelOffset(R.dimen.tv_program_card_height);
		// The same two selectors go in opposite order: the channel image comes first when catchup
		// logos are on, and the media image comes first otherwise. One instance serves both
		// programs and buckets.
		OrderedImageSelector imageSelector = usesCatchupChannelLogos()
			? new OrderedImageSelector(ImmutableList.of(new ProgramChannelImageSelector(), new MediaImageSelector()))
			: new OrderedImageSelector(ImmutableList.of(new MediaImageSelector(), new ProgramChannelImageSelector()));

		ClassPresenterSelector selector = new ClassPresenterSelector();
		selector.addClassPresenter(RecordingProgramMedia.class, new ProgramPresenter(imageSelector));
		// LinkPresenter takes the dimension resource ids, not the pixel values read above.
		selector.addClassPresenter(TVLink.class, new LinkPresenter(R.dimen.tv_program_card_width, R.dimen.tv_program_card_height));
		selector.addClassPresenter(Dummy.class, new DummyPresenter(width, height));
		selector.addClassPresenter(MediaBucket.class, new MediaBucketPresenter(width, height, imageSelector));
		return selector;
	}

	@Override
	public HalLoader createQuery(int page)
	{
		// Both interval ends derive from one now, so the window runs from a year back to an hour
		// back; for example, at 20:00 it ends at 19:00.
		DateTime now = DateTime.now();
		MediaQueryFilter filter =
			new MediaQueryFilter()
			    .addTerm(MediaProfileTerm.RECORDING)
			    .addTerm(GroupingTerm.TITLE)
			    .addTerm(OrderTerm.LATEST)
			    .addTerm(IntervalTerm.of(now.minusYears(1), now.minusHours(1)))
					.setView(MediaQueryFilter.MediaView.PARTIAL)
					.setLimit(getPageSize())
					.setPage(page);

		if (getFilterContext().isFavoritesOnly())
		{
			filter.addTerm(RecordSubscriptionTerm.FAVORITE);
		}

		ChannelMediaHolder holder = getChannelMediaHolder();
		// Only CATCHUP and RETV add a channel term, each from its matching holder list. ANY and
		// any other type add none, and neither does an empty list, leaving channels unrestricted.
		switch(getFilterContext().getChannelType())
		{
			case CATCHUP:
			{
				List list = holder.getChannelMediaListCatchup();
				if (!list.isEmpty()) filter.addTerm(ChannelTerm.ofChannels(list));
			}
			break;

			case RETV:
			{
				List list = holder.getChannelMediaListReTV();
				if (!list.isEmpty()) filter.addTerm(ChannelTerm.ofChannels(list));
			}
			break;
		}

		if (getFilterContext().getQuery() != null)
		{
			filter.addTerm(SearchTerm.of(getFilterContext().getQuery()));
		}

		HalRequest request =
			HalRequest.builder()
				.method(HalRequest.Method.POST)
				.path(getMediaQueryLink())
				.body(filter)
				.transform(new BucketPageTransform(getActivity()))
				.build();

		return request.toLoader(getActivity());
	}

	@Override
	public void doInitialQuery()
	{
		// Reset first so that a call left waiting for channels lets onChannelsUpdated load.
		initialLoadDone = false;
		if (!isPostponed())
		{
			// ANY needs no channel list and loads at once; other types load here only if the
			// holder already has channels, and otherwise onChannelsUpdated does it.
			if (getFilterContext().getChannelType() == FilterContext.ChannelType.ANY || getChannelMediaHolder().isChannelListLoaded())
			{
				initialLoadDone = true;
				load();
			}
		}
	}

	@Override
	public ClickListenerSelector getClickListenerSelector()
	{
		return ClickListenerSelector.builder()
			.addListener(RecordingProgramMedia.class, new RecordingMediaClickListener(this, usesCatchupChannelLogos()))
			.addListener(MediaBucket.class, new BucketClickListener(this, BucketClickListener.Type.RECORDING, getFilterContext()))
			.addListener(TVLink.class, new LinkClickListener(this))
			.build();
	}

	@Override
	public void onChannelsUpdated()
	{
		// Performs the deferred first load once channels arrive. It does not set initialLoadDone,
		// so while that stays false each further channel update calls load again.
		if (getFilterContext().getChannelType() != FilterContext.ChannelType.ANY && getChannelMediaHolder().isChannelListLoaded() && !initialLoadDone)
		{
			load();
		}
	}

	@Override
	public void onProgramsUpdated()
	{
		// NOP
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Both registrations are undone in onDestroy, so the holder stops calling this fragment
		// once it is destroyed.
		getChannelMediaHolder().registerChannelSetChangedListener(this);
		getChannelMediaHolder().registerProgramSetChangedListener(this);
	}

	@Override
	public void onDestroy()
	{
		getChannelMediaHolder().unregisterProgramSetChangedListener(this);
		getChannelMediaHolder().unregisterChannelSetChangedListener(this);
		super.onDestroy();
	}

	@Override
	public void onProgramsDeleted()
	{
		// Deletions invalidate the fragment's data, whereas program updates are ignored by
		// onProgramsUpdated.
		invalidate();
	}

	/**
	 * True only for CATCHUP views with the tv_catchup_uses_channel_logos resource set. The image
	 * order and RecordingMediaClickListener both read it, keeping cards and clicks consistent.
	 */
	public final boolean usesCatchupChannelLogos()
	{
		return getFilterContext().getChannelType() == FilterContext.ChannelType.CATCHUP && getResources().getBoolean(R.bool.tv_catchup_uses_channel_logos);
	}
}
