/*
 * Feeds a paginated row of programs. createPresenterSelector decides how each item class is drawn,
 * createQuery builds one POST media query per page, and getClickListenerSelector routes clicks on
 * single programs and on title buckets. Results are grouped by title and turned into pages by
 * BucketPageTransform, so a page can mix ProgramMedia items with MediaBucket groups. Dummy items
 * are drawn by DummyPresenter at the same card size as buckets.
 */
package fi.lanrovia.hbx.api.client.tv.view.main;

import android.content.res.Resources;

import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.PresenterSelector;

import com.google.common.collect.ImmutableList;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.listener.BucketClickListener;
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector;
import fi.lanrovia.hbx.api.client.tv.listener.ProgramMediaClickListener;
import fi.lanrovia.hbx.api.client.tv.model.Dummy;
import fi.lanrovia.hbx.api.client.tv.presenter.DummyPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.MediaBucketPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.MediaImageSelector;
import fi.lanrovia.hbx.api.client.tv.presenter.OrderedImageSelector;
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramChannelImageSelector;
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramPresenter;
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm;
import fi.lanrovia.hbx.api.hal.data.filter.IntervalTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm;
import fi.lanrovia.hbx.api.hal.data.filter.SearchTerm;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.loader.HalLoader;
import fi.lanrovia.hbx.api.hal.loader.HalRequest;
import fi.lanrovia.hbx.api.hal.transform.BucketPageTransform;

/**
 * An adapter for program bucket views.
 */
public class ProgramAdapterFragment extends PaginatedAdapterFragment {
    public static final OrderTerm defaultOrder = null;

    @Override
    public PresenterSelector createPresenterSelector() {
        Resources r          = getResources();
        int       cardWidth  = r.getDimensionPixelSize(R.dimen.tv_program_card_width);
        int       cardHeight = r.getDimensionPixelSize(R.dimen.tv_program_card_height);

        // The program and bucket presenters share one OrderedImageSelector, built from the
        // channel-image selector followed by the media-image selector.
        OrderedImageSelector imageSelector = new OrderedImageSelector(ImmutableList.of(
                new ProgramChannelImageSelector(), new MediaImageSelector()));

        ClassPresenterSelector selector = new ClassPresenterSelector();
        selector.addClassPresenter(Dummy.class, new DummyPresenter(cardWidth, cardHeight));
        selector.addClassPresenter(ProgramMedia.class, new ProgramPresenter(imageSelector));
        selector.addClassPresenter(MediaBucket.class, new MediaBucketPresenter(cardWidth, cardHeight, imageSelector));

        return selector;
    }

    @Override
    public HalLoader createQuery(int page) {
        // Every page request carries the same profile, grouping, partial view and a limit equal to
        // the page size; only the page number differs. A change to these terms therefore affects
        // all pages alike.
        MediaQueryFilter filter = new MediaQueryFilter().addTerm(MediaProfileTerm.PROGRAM)
                                                        .addTerm(GroupingTerm.TITLE)
                                                        .setLimit(getPageSize())
                                                        .setView(MediaQueryFilter.MediaView.PARTIAL)
                                                        .setPage(page);

        if (getFilterContext().getQuery() != null) {
            filter.addTerm(SearchTerm.of(getFilterContext().getQuery()));
        }

        // An order from the filter context is turned into a term with OrderTerm.of. Without one,
        // defaultOrder is used, and since defaultOrder is null the query then carries no order
        // term at all.
        OrderTerm orderTerm = getFilterContext().getOrder() != null ? OrderTerm.of(getFilterContext().getOrder())
                : defaultOrder;

        if (orderTerm == null) {
            orderTerm = defaultOrder;
        }

        if (orderTerm != null) {
            filter.addTerm(orderTerm);
        }

        // The date interval is applied only when both bounds are present; a context holding just
        // one bound adds no date restriction.
        if (getFilterContext().getAfterDate().isPresent() && getFilterContext().getBeforeDate().isPresent()) {
            IntervalTerm term = IntervalTerm.of(getFilterContext().getAfterDate().get(),
                    getFilterContext().getBeforeDate().get());
            filter.addTerm(term);
        }

        // The filter object becomes the request body posted to the media query link. Both the
        // transform and the loader are built with getActivity, so this runs against the activity
        // the fragment is attached to.
        return HalRequest.builder()
                         .method(HalRequest.Method.POST)
                         .path(getMediaQueryLink())
                         .body(filter)
                         .transform(new BucketPageTransform(getActivity()))
                         .build()
                         .toLoader(getActivity());
    }

    @Override
    public ClickListenerSelector getClickListenerSelector() {
        return ClickListenerSelector.builder()
                .addListener(ProgramMedia.class, new ProgramMediaClickListener(this))
                .addListener(MediaBucket.class, new BucketClickListener(this,
                        BucketClickListener.Type.PROGRAM, getFilterContext()))
                .build();
    }
}
