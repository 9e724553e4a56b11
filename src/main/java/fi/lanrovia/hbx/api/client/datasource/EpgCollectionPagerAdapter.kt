/*
 * Splits the mode's channel list into pages of tabloidsPerPage channels and gives each page to a
 * TabloidPageFragment, which shows those channels' programmes for one day through a
 * ProgramArrayAdapter. A fragment gets only plain arguments and slices the holder's list again the
 * same way. Changing tabloidsPerPage notifies the pager, and getItemPosition then drops every page
 * built with a different count.
 */
package fi.lanrovia.hbx.api.client.datasource

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.displaybitmaps.util.ImageFetcher
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.view.ChannelSlidingTabLayout
import org.joda.time.DateTime
import org.joda.time.Hours
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import kotlin.math.max

/**
 * Pages of the tabloid guide: each page shows the programmes of [tabloidsPerPage] channels side by
 * side, for one day, in hour groups (a [ProgramArrayAdapter] in epgTabloidContainer). The channels
 * are those of the mode (0 all, 1 catch-up, 2 re-TV). In on-now mode a page opens at the hour
 * group running now.
 */
class EpgCollectionPagerAdapter(
    fm: FragmentManager,
    private val activity: Activity,
    private val imageFetcher: ImageFetcher,
    columns: Int,
    date: DateTime,
    private val mode: Int,
    private val onNow: Boolean
) : FragmentStatePagerAdapter(fm), ChannelSlidingTabLayout.TabImageProvider, KoinComponent {

    /**
     * Read once here; paging, page titles and tab images all index into this list.
     */
    private val channels: List<ChannelMedia> = getChannelList(get<ChannelMediaHolder>(), activity, mode)
    /**
     * Kept at the start of its day so setDate can compare whole days with isEqual.
     */
    private var date: DateTime = date.withTimeAtStartOfDay()

    /**
     * Clamped to at least 1 because getCount, getPageOf and channelsOf divide or multiply by it.
     * The setter notifies only on a real change, so setting 0 while the value is already 1 does
     * nothing.
     */
    var tabloidsPerPage: Int = max(columns, 1)
        set(value) {
            val perPage = max(value, 1)
            if (perPage != field) {
                field = perPage
                notifyDataSetChanged()
            }
        }

    /**
     * Returns true when the day changes, so the caller refreshes the pages it shows.
     */
    fun setDate(date: DateTime): Boolean {
        val day = date.withTimeAtStartOfDay()
        if (day.isEqual(this.date)) return false
        this.date = day
        return true
    }

    fun getPageOf(channel: ChannelMedia?): Int? {
        // A null channel, or one not in this list, gives null. Otherwise integer division gives
        // the page, so index 4 at 3 per page is page 1.
        val index = channels.indexOf(channel ?: return null)
        return if (index < 0) null else index / tabloidsPerPage
    }

    private fun channelsOf(page: Int): List<ChannelMedia> {
        val from = page * tabloidsPerPage
        // Pages past the end give an empty list, and the last page may be short: with 7 channels
        // at 3 per page, page 2 holds only the channel at index 6.
        if (from >= channels.size) return emptyList()
        return channels.subList(from, minOf(from + tabloidsPerPage, channels.size))
    }

    /**
     * Rounds up, so 7 channels at 3 per page give (7 + 2) / 3 = 3 pages; no channels give 0 pages.
     */
    override fun getCount(): Int = (channels.size + tabloidsPerPage - 1) / tabloidsPerPage

    override fun getItem(position: Int): Fragment =
            TabloidPageFragment.newInstance(position, tabloidsPerPage, date, mode, onNow).also {
                // The fetcher cannot go into the argument bundle, so it is set on the instance;
                // channelHeader skips logos while it is null.
                it.imageFetcher = imageFetcher
            }

    /**
     * A changed column count moves channels between pages, so every page is built again.
     */
    override fun getItemPosition(`object`: Any): Int {
        val page = `object` as? TabloidPageFragment ?: return POSITION_NONE
        // A page is kept only if it was built with the current per-page count, which is read back
        // from its arguments.
        return if (page.arguments?.getInt(ARG_PER_PAGE) == tabloidsPerPage) POSITION_UNCHANGED else POSITION_NONE
    }

    override fun getPageTitle(position: Int): CharSequence =
            channelsOf(position).joinToString(" | ") { it.title ?: it.name }

    override fun getPageImageUrl(position: Int): String? =
            channelsOf(position).firstOrNull()?.let { it.channelLogoLargeUri ?: it.channelLogoUri }

    /**
     * One page of the guide. The channels are looked up again from the holder, so a page restored
     * from saved state shows the same channels.
     */
    class TabloidPageFragment : Fragment(), KoinComponent {
        var imageFetcher: ImageFetcher? = null

        companion object {
            /**
             * Only plain values go in the bundle, with the day stored as epoch milliseconds, so
             * the fragment can be rebuilt from saved state.
             */
            fun newInstance(page: Int, perPage: Int, date: DateTime, mode: Int, onNow: Boolean) =
                    TabloidPageFragment().apply {
                        arguments = Bundle().apply {
                            putInt(ARG_PAGE, page)
                            putInt(ARG_PER_PAGE, perPage)
                            putLong(ARG_DATE, date.millis)
                            putInt(ARG_MODE, mode)
                            putBoolean(ARG_ON_NOW, onNow)
                        }
                    }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val args = requireArguments()
            // Same slicing as channelsOf, but taken from the arguments instead of from adapter
            // state.
            val perPage = args.getInt(ARG_PER_PAGE, 1)
            val from = args.getInt(ARG_PAGE) * perPage
            val all = getChannelList(get<ChannelMediaHolder>(), requireContext(), args.getInt(ARG_MODE))
            // If the holder now has fewer channels than when the page was made, an out-of-range
            // page shows no channels instead of failing in subList.
            val pageChannels = if (from < all.size) all.subList(from, minOf(from + perPage, all.size)) else emptyList()
            val date = DateTime(args.getLong(ARG_DATE))

            val root = inflater.inflate(R.layout.epg_tabloid_page, container, false)
            root.findViewById<LinearLayout>(R.id.epgTabloidHeader)?.let { header ->
                // With the channel tabs of on-now mode the header would repeat the tab.
                header.visibility = if (args.getBoolean(ARG_ON_NOW)) View.GONE else View.VISIBLE
                pageChannels.forEach { channel -> header.addView(channelHeader(inflater, header, channel)) }
            }

            val programAdapter = ProgramArrayAdapter(requireActivity())
            programAdapter.setChannelAndDate(pageChannels, date)
            root.findViewById<RecyclerView>(R.id.epgTabloidContainer)!!.apply {
                val llm = LinearLayoutManager(context)
                layoutManager = llm
                adapter = programAdapter
                if (args.getBoolean(ARG_ON_NOW)) {
                    // Finds the hour group running now. With a display start of 00:00, a time of
                    // 14:30 and 3 hours per group, 14 / 3 gives row 4. A row outside the adapter's
                    // range, as on another day, leaves the list unscrolled.
                    val hours = Hours.hoursBetween(programAdapter.getDisplayStart(), DateTime.now()).hours
                    val row = hours / resources.getInteger(R.integer.epg_group_hours_count)
                    if (row in 0 until programAdapter.itemCount) llm.scrollToPosition(row)
                }
            }
            return root
        }

        private fun channelHeader(inflater: LayoutInflater, header: ViewGroup, channel: ChannelMedia): View =
                inflater.inflate(R.layout.epg_tabloid_channel_header, header, false).apply {
                    findViewById<TextView>(R.id.channel_text_view)!!.text = channel.title ?: channel.name
                    val logo = findViewById<ImageView>(R.id.logo)
                    val logoUri = channel.channelLogoLargeUri ?: channel.channelLogoUri
                    if (logoUri != null) imageFetcher?.loadImage(logoUri, logo, false)
                }
    }
}

/**
 * Argument keys shared by newInstance, onCreateView and getItemPosition.
 */
private const val ARG_PAGE = "page_index"
private const val ARG_PER_PAGE = "tabloids_per_page"
private const val ARG_DATE = "visible_date"
private const val ARG_MODE = "mode"
private const val ARG_ON_NOW = "on_now_mode"
