/*
 * Builds the home screen in two steps. initData adds the channel row and starts loader 0, which
 * reads the service root and follows its media link. onLoadFinished then takes the query form link
 * from it and adds the movie, recording and menu link rows. Each row's items come from a child
 * fragment added without a view and tagged with the row's header id, and the click listener looks
 * that fragment up by the same id.
 */
package fi.lanrovia.hbx.api.client.tv.view.main

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.model.FilterContext
import fi.lanrovia.hbx.api.client.tv.model.TVLink
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.loader.HalRequest
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.transform.Transform

/**
 * The home screen: a row of channels, rows of movies and recordings from the media query, and a
 * row of menu links. Each row is the adapter of a child adapter fragment, whose click listeners
 * handle the row's items.
 */
class MainFragment : BrowseSupportFragment(), LoaderManager.LoaderCallbacks<HalResponse> {

    private val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        headersState = HEADERS_ENABLED
        brandColor = ContextCompat.getColor(requireContext(), R.color.tv_browse_header)
        adapter = rowsAdapter
        // Turns the header id back into the child fragment tag and lets that fragment's listener
        // selector handle the click; if no fragment is found, nothing happens.
        onItemViewClickedListener = OnItemViewClickedListener { itemViewHolder, item, rowViewHolder, row ->
            val fragment = childFragmentManager.findFragmentByTag((row as ListRow).headerItem.id.toString())
            (fragment as AbstractAdapterFragment?)?.getClickListenerSelector()
                ?.onItemClicked(itemViewHolder, item, rowViewHolder, row)
        }
    }

    /**
     * Builds the rows once signed in: channels at once, the query rows when the media query link has
     * loaded.
     */
    fun initData() {
        // Any existing row means setup has started, so later calls return; this also holds while
        // the query rows are still loading.
        if (rowsAdapter.size() > 0) return
        addRow(ChannelAdapterFragment(), Bundle(), R.string.menu_channels)
        LoaderManager.getInstance(this).restartLoader(0, null, this)
    }

    /**
     * The no-op transform leaves the body as the raw representation, which onLoadFinished reads as
     * a ReadableRepresentation; the then step opens the link named "xrtv:" plus the hal_media
     * string.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<HalResponse> = HalRequest.builder<Any>()
        .path(HttpClientHelper.getServiceUrl(requireContext()))
        .transform(Transform.TRANSFORM_NOOP)
        .then(HalRequest.thenOpenLinkByName("xrtv:" + getString(R.string.hal_media)))
        .build().toLoader(activity)

    override fun onLoadFinished(loader: Loader<HalResponse>, data: HalResponse?) {
        val media = data?.body?.orNull() as ReadableRepresentation? ?: return
        // Without a body or a query form link, the method returns before destroying the loader and
        // adds no rows.
        val queryLink = media.getLinkByRel(getString(R.string.xrtv_query_form))?.href ?: return
        // Destroying the loader keeps a later delivery of the same result from adding the rows a
        // second time.
        LoaderManager.getInstance(this).destroyLoader(0)
        // The same movie and recording contexts go to the rows and to the menu links.
        val movies = FilterContext.builder().type(FilterContext.Profile.VOD).title(text(R.string.general_movies)).build()
        val recordings = FilterContext.builder().type(FilterContext.Profile.RECORDING)
            .channelType(FilterContext.ChannelType.ANY).title(text(R.string.general_recordings)).build()
        // Row ids follow insertion order: channels 0, movies 1, recordings 2, links 3.
        addRow(VodAdapterFragment(), queryArguments(queryLink, movies), R.string.general_movies)
        addRow(RecordingAdapterFragment(), queryArguments(queryLink, recordings), R.string.general_recordings)
        val links = arrayListOf(
            link(TVLink.Type.VOD_GRID, R.string.general_movies, movies),
            link(TVLink.Type.RECORDING_GRID, R.string.general_recordings, recordings),
            link(TVLink.Type.PROVIDER_GRID, R.string.tv_providers, FilterContext.builder().type(FilterContext.Profile.VOD).build()),
            link(TVLink.Type.SYSTEM_INFO, R.string.tv_system_info, null),
            link(TVLink.Type.LOGOUT, R.string.tv_sign_out, null))
        addRow(LinkAdapterFragment(), Bundle().apply { putParcelableArrayList(AbstractAdapterFragment.KEY_LINKS, links) },
            R.string.tv_system_info)
    }

    override fun onLoaderReset(loader: Loader<HalResponse>) {}

    private fun queryArguments(queryLink: String, context: FilterContext) = Bundle().apply {
        putString(AbstractAdapterFragment.KEY_MEDIA_QUERY_LINK, queryLink)
        putSerializable(AbstractAdapterFragment.KEY_FILTER_CONTEXT, context)
        putInt(AbstractAdapterFragment.KEY_ROW_ITEMS, ROW_ITEMS)
    }

    private fun link(type: TVLink.Type, title: Int, context: FilterContext?) =
        TVLink.builder().type(type).title(text(title)).filterContext(context).build()

    private fun addRow(fragment: AbstractAdapterFragment, arguments: Bundle, title: Int) {
        // The id is the row count before adding, so it equals the new row's index and doubles as
        // the fragment tag.
        val id = rowsAdapter.size().toLong()
        fragment.arguments = arguments
        // commitNow adds the child fragment at once, so it can be found by tag as soon as its row
        // is clickable.
        childFragmentManager.beginTransaction().add(fragment, id.toString()).commitNow()
        rowsAdapter.add(ListRow(HeaderItem(id, text(title)), fragment.adapter))
    }

    private fun text(id: Int) = StringService.getText(activity, id)

    companion object {
        // Item count handed to each query row under KEY_ROW_ITEMS.
        const val ROW_ITEMS = 40
    }
}
