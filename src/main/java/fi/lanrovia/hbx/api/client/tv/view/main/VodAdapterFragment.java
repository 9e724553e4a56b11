/*
 * Backs a paged TV grid of video-on-demand titles grouped by series, newest first.
 * createPresenterSelector and getClickListenerSelector map row item classes (links, VOD media,
 * placeholders, buckets) to card presenters and click handlers. createQuery builds each page's
 * POST media query from the shared FilterContext. Unlike the recording grid, it applies no time
 * window or channel filter, so a query needs nothing beyond the filter context.
 */
package fi.lanrovia.hbx.api.client.tv.view.main;

import android.content.res.Resources;

import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.PresenterSelector;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.listener.BucketClickListener;
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector;
import fi.lanrovia.hbx.api.client.tv.listener.LinkClickListener;
import fi.lanrovia.hbx.api.client.tv.listener.VodMediaClickListener;
import fi.lanrovia.hbx.api.client.tv.model.Dummy;
import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.model.TVLink;
import fi.lanrovia.hbx.api.client.tv.presenter.DummyPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.LinkPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.MediaBucketPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.VodPresenter;
import fi.lanrovia.hbx.api.hal.data.filter.AccessTerm;
import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm;
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm;
import fi.lanrovia.hbx.api.hal.data.filter.Logic;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm;
import fi.lanrovia.hbx.api.hal.data.filter.ProviderTerm;
import fi.lanrovia.hbx.api.hal.data.filter.SearchTerm;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.hbx.api.hal.loader.HalLoader;
import fi.lanrovia.hbx.api.hal.loader.HalRequest;
import fi.lanrovia.hbx.api.hal.transform.BucketPageTransform;

public class VodAdapterFragment extends PaginatedAdapterFragment
{
	@Override
	public PresenterSelector createPresenterSelector()
	{
		Resources resources = getResources();
		// Both sizes are pixel offsets; placeholders and buckets share the VOD card size, while
		// VodPresenter is built without one.
		int width = resources.getDimensionPixelOffset(R.dimen.tv_vod_card_width);
		int height = resources.getDimensionPixelOffset(R.dimen.tv_vod_card_height);

		ClassPresenterSelector selector = new ClassPresenterSelector();
		selector.addClassPresenter(TVLink.class, new LinkPresenter(R.dimen.tv_vod_card_width, R.dimen.tv_vod_card_height));
		selector.addClassPresenter(VodMedia.class, new VodPresenter());
		selector.addClassPresenter(Dummy.class, new DummyPresenter(width, height));
		selector.addClassPresenter(MediaBucket.class, new MediaBucketPresenter(width, height));
		return selector;
	}

	@Override
	public HalLoader createQuery(int page)
	{
		// Each page reuses the same terms with only setPage changing, so successive pages query
		// one consistent result set.
		MediaQueryFilter filter =
			new MediaQueryFilter()
				.addTerm(MediaProfileTerm.VIDEO_ON_DEMAND)
				.addTerm(OrderTerm.LATEST)
				.addTerm(GroupingTerm.SERIES)
				.setView(MediaQueryFilter.MediaView.PARTIAL)
				.setLimit(getPageSize())
				.setPage(page);

		FilterContext context = getFilterContext();
		// A non-null query is added as a search term with default logic, even if it is empty.
		if (context.getQuery() != null)
		{
			filter.addTerm(SearchTerm.of(context.getQuery()));
		}

		// Provider, category and purchased-only terms are each added only when set, and all three
		// use Logic.SHOULD, unlike the search term.
		if (context.hasProviders())
		{
			filter.addTerm(ProviderTerm.of(context.getProviders()), Logic.SHOULD);
		}

		if (context.hasCategories())
		{
			filter.addTerm(CategoryTerm.of(context.getCategories()), Logic.SHOULD);
		}

		if (context.isPurchasedOnly())
		{
			filter.addTerm(AccessTerm.VOD, Logic.SHOULD);
		}

		// As in the recording grid, the filter is the POST body for the media query link, and
		// BucketPageTransform handles the response.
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
	public ClickListenerSelector getClickListenerSelector()
	{
		// Buckets get Type.VOD and the current FilterContext; Dummy has no entry here, so
		// placeholder cards get no click listener from this selector.
		return ClickListenerSelector.builder()
			.addListener(MediaBucket.class, new BucketClickListener(this, BucketClickListener.Type.VOD, getFilterContext()))
			.addListener(VodMedia.class, new VodMediaClickListener(this))
			.addListener(TVLink.class, new LinkClickListener(this))
			.build();
	}
}
