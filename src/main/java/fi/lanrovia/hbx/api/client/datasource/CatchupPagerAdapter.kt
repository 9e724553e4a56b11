package fi.lanrovia.hbx.api.client.datasource

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.google.android.displaybitmaps.util.ImageFetcher
import fi.lanrovia.hbx.api.client.ui.epg.CatchupEpgFragment
import fi.lanrovia.hbx.api.hal.datastructures.ProgramCallbacksHandler
import org.joda.time.DateTime

/**
 * The catch-up guide's page: a CatchupEpgFragment, which carries its own channel and day
 * selectors, for the channels of the mode (0 today only, 1 catch-up, 2 re-TV). Its buttons go to
 * the given callbacks.
 */
class CatchupPagerAdapter(
    fm: FragmentManager,
    private val activity: Activity,
    private val recordingsFetcher: ImageFetcher,
    private val channelFetcher: ImageFetcher,
    private val date: DateTime,
    private val mode: Int,
    private val callbacks: ProgramCallbacksHandler.ProgramCallbacks
) : FragmentStatePagerAdapter(fm) {

    override fun getCount(): Int = 1

    override fun getItem(position: Int): Fragment =
            CatchupEpgFragment.newInstance(callbacks, position, date.toDate(), recordingsFetcher, channelFetcher, mode)

    /**
     * A new adapter (new channel set) replaces the page rather than keeping the old one.
     */
    override fun getItemPosition(`object`: Any): Int = POSITION_NONE

    override fun getPageTitle(position: Int): CharSequence = activity.title ?: ""
}
