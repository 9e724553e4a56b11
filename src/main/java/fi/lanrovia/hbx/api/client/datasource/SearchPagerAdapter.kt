/*
 * Builds the fixed set of search result tabs for a view pager, each tab being a pair of a title
 * string resource and a fragment that queries media matching the search string. All fragments are
 * created once in the initializer, in the order they are shown, and are never added or removed
 * afterwards. The pager's count, page fragments, positions and titles are all read from that one
 * list by index. An optional video-on-demand tab comes first when a resource flag allows it,
 * followed always by a recordings tab and a programs tab.
 */
package fi.lanrovia.hbx.api.client.datasource

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.theoryinpractise.halbuilder.api.Link
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.RecordingsListFragment
import fi.lanrovia.hbx.api.client.ui.vod.MediaGridFragment
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.data.filter.ChannelTypeTerm
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm
import fi.lanrovia.hbx.api.hal.data.filter.IntervalTerm
import fi.lanrovia.hbx.api.hal.data.filter.Logic
import fi.lanrovia.hbx.api.hal.data.filter.MediaCategoryLevelTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter.MediaView
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.data.filter.SearchTerm
import fi.lanrovia.hbx.api.hal.datastructures.ProgramCallbacksHandler
import org.joda.time.DateTime
import java.util.LinkedList

class SearchPagerAdapter(
    fm: FragmentManager,
    private val context: Context,
    private val queryUrl: String,
    private val searchString: String,
    programCallbackHandler: ProgramCallbacksHandler.ProgramCallbacks,
    mediaGridCallbackHandler: MediaGridFragment.Callbacks
) : FragmentStatePagerAdapter(fm) {

    /**
     * The list with all the different search tab contents.
     */
    private val fragments: MutableList<Pair<Int, androidx.fragment.app.Fragment>> = LinkedList()

    // The search tabs are predefined here, in the order they are shown.
    init {
        // The video-on-demand tab exists only when this boolean resource is true; when it is false
        // the recordings tab moves to position 0 and every later position shifts down by one.
        if (context.resources.getBoolean(R.bool.enable_vod_search)) {
            // Only this filter carries a query link built from queryUrl, and only here is the
            // search term added with Logic.MUST; the other tabs add their search term without a
            // logic argument.
            val profile = MediaQueryFilter()
                .setQueryLink(
                    Link(
                        null,
                        null,
                        queryUrl
                    )
                )
                .addTerm(MediaProfileTerm.VIDEO_ON_DEMAND)
                .addTerm(SearchTerm.of(searchString), Logic.MUST)
                .setView(MediaView.PARTIAL)
            // The grid fragment receives queryUrl, the filter and the general category level term,
            // and is laid out with the movie search grid layout.
            val fragment = MediaGridFragment.newInstance(
                R.layout.fragment_movie_search_grid,
                queryUrl,
                profile,
                MediaCategoryLevelTerm.GENERAL.term
            )
            fragments.add(Pair(R.string.general_movies, fragment))
        }

        run {
            val profile = MediaQueryFilter()
                .addTerm(MediaProfileTerm.RECORDING)
                .addTerm(SearchTerm.of(searchString))
                .addTerm(GroupingTerm.TITLE)
                .addTerm(OrderTerm.LATEST)
                .addTerm(ChannelTypeTerm.TV)
                .setView(MediaView.PARTIAL)
            // The recordings tab takes its query URL from HttpClientHelper, not from queryUrl, and
            // groups results by title with the latest first.
            val fragment = RecordingsListFragment.Companion.newInstance(
                HttpClientHelper.getMediaQueryUrl(context),
                profile,
                false,
                R.layout.recordings_fragment_list,
                true, false)
            fragments.add(Pair(R.string.general_recordings, fragment))
        }

        run {
            // Programs are limited to TV channels and ordered oldest first, so the nearest
            // upcoming broadcasts come before later ones.
            val profile = MediaQueryFilter()
                .addTerm(MediaProfileTerm.PROGRAM)
                .addTerm(GroupingTerm.TITLE)
                .addTerm(OrderTerm.OLDEST)
                .addTerm(SearchTerm.of(searchString))
                .addTerm(ChannelTypeTerm.TV)
                .addTerm(
                    IntervalTerm.of(
                        DateTime.now().withTimeAtStartOfDay(),
                        DateTime.now().withTimeAtStartOfDay().plusDays(30)
                    )
                )
                .setView(MediaView.PARTIAL)
            val fragment = RecordingsListFragment.Companion.newInstance(
                HttpClientHelper.getMediaQueryUrl(context),
                profile,
                false,
                R.layout.recordings_fragment_list,
                true, false)
            fragments.add(Pair(R.string.general_programs, fragment))
        }

        Log.i(TAG, "setupFragments: $searchString")
    }

    override fun getCount(): Int {
        return fragments.size
    }

    /**
     * Indexes the list directly, so a position outside 0 to count minus one throws
     * IndexOutOfBoundsException.
     */
    override fun getItem(position: Int): androidx.fragment.app.Fragment {
        return fragments[position].second
    }

    /**
     * Returns the stored index when the object is one of this adapter's tab fragments, so the
     * pager keeps it in place; any other object falls through to the superclass result.
     */
    override fun getItemPosition(`object`: Any): Int {
        for ((index, value) in fragments.withIndex()) {
            if (value.second == `object`)
                return index
        }
        return super.getItemPosition(`object`)
    }

    override fun getPageTitle(position: Int): CharSequence {
        // The title is resolved from the pair's string resource id each time it is asked for.
        return StringService.getText(context, fragments[position].first)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The container's tag is overwritten with the position of whichever page was instantiated
        // most recently, before the superclass creates or restores the fragment.
        container.tag = position
        return super.instantiateItem(container, position)
    }

    companion object {
        private val TAG = SearchPagerAdapter::class.java.simpleName
    }
}
