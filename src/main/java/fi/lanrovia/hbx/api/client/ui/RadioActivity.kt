/*
 * Shows a list of radio channels and plays the one the user picks. onCreate chooses the layout and
 * adds a RadioFragment. It then starts one of two loads. If a data URI was passed, the channel
 * list is loaded from it directly as task 0. Otherwise the service root is fetched as task 1, and
 * its query-form link is queried with a radio-channel filter as task 0. onAsyncHALContentTaskDone
 * dispatches results by task id. On the first task-0 result the adapter and load task go to the
 * fragment, and later results only refresh the adapter. Picking a channel shows its name and logo
 * and hands its playback URI to the player, which the play/pause button toggles.
 */
package fi.lanrovia.hbx.api.client.ui

import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.android.displaybitmaps.util.ImageFetcher
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.data.adapters.ChannelMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.transform.GenericTransformFactory
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.mediaplayer.LanroviaMediaPlayer
import fi.lanrovia.hbx.mediaplayer.util.PlayerHelper

class RadioActivity : DataAccessActivity(), RadioFragment.Callbacks, View.OnClickListener {

    companion object {
        const val ARG_CONTENT_DATA_URI = "content_data_uri"
        const val ARG_CONTENT_VIEW = "content_view"
        private val TAG = RadioActivity::class.java.simpleName
    }

    /**
     * Pixel sizes read from dimension resources in onCreate and passed to the image fetcher, which
     * loads the channel logos.
     */
    private var channelImageWidth = 0
    private var channelImageHeight = 0
    private var imageFetcher: ImageFetcher? = null

    private var contentDataUri: String? = null
    private var queryFormLink: Link? = null

    private var contentTask: RRAsyncHALContentTask<*>? = null
    /**
     * Counts task-0 results handled so far; 0 means the adapter is not yet attached, and reaching
     * 20 stops further page loading.
     */
    private var pageCount = 0

    private var channelAdapter: ChannelMediaRVAdapter? = null

    private var mediaPlayer: LanroviaMediaPlayer? = null
    private var channelNameView: TextView? = null
    private var channelLogoView: ImageView? = null
    private var playPauseButton: ImageView? = null

    /**
     * Starts task 1 against the service URL; its result is handled in the id-1 branch of
     * onAsyncHALContentTaskDone, which issues the filtered channel query.
     */
    fun init() {
        AsyncHALContentTask(context, 1).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, HttpClientHelper.getServiceUrl(this), getString(R.string.hal_media))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = intent.extras
        // A caller may pass a layout id in the extras under ARG_CONTENT_VIEW; without it the
        // default radio layout is used.
        val contentViewId: Int = if (if (arguments != null) arguments.containsKey(ARG_CONTENT_VIEW) else false) {
            arguments?.getInt(ARG_CONTENT_VIEW) ?: R.layout.activity_radio_view
        } else {
            R.layout.activity_radio_view
        }
        setContentView(contentViewId)

        channelImageWidth = resources.getDimensionPixelSize(R.dimen.channel_image_width)
        channelImageHeight = resources.getDimensionPixelSize(R.dimen.channel_image_height)
        imageFetcher = ImageFetcherHelper.getImageFetcher(this, channelImageWidth, channelImageHeight)

        // The fragment is added only on first creation, since after recreation the fragment
        // manager restores it; executing pending transactions at once lets findFragmentById find
        // it when task results arrive.
        if (!isFinishing && savedInstanceState == null) {
            val fragmentLayoutId = R.layout.radio_fragment_list
            val fragment = RadioFragment.newInstance(true, fragmentLayoutId)
            val fragmentContainerId = R.id.radio_channels_container
            supportFragmentManager.beginTransaction().add(fragmentContainerId, fragment).commit()
            supportFragmentManager.executePendingTransactions()
        }

        channelNameView = findViewById<View>(R.id.tv_channel) as TextView?
        channelLogoView = findViewById<View>(R.id.iv_channel_logo) as ImageView?

        playPauseButton = findViewById<View>(R.id.iv_play_pause) as ImageView?
        if (playPauseButton == null) {
            // A detached placeholder stands in when the layout has no play/pause view, so later
            // calls on the button need no layout check.
            playPauseButton = ImageView(this)
        }
        playPauseButton?.setOnClickListener(this)
        // Hidden until playMedia has given the player a URI.
        playPauseButton?.visibility = View.INVISIBLE

        if (arguments != null && arguments.containsKey(ARG_CONTENT_DATA_URI)) {
            contentDataUri = arguments.getString(ARG_CONTENT_DATA_URI)
            init(contentDataUri)
        } else {
            init()
        }

        // The loads above run asynchronously, so their results arrive after the player exists.
        mediaPlayer = PlayerHelper.createRadioPlayer(this)
    }

    /**
     * Playing suspends and shows the play icon; otherwise openVideo restarts playback and shows
     * the pause icon; nothing happens while the player is null.
     */
    override fun onClick(v: View) {
        mediaPlayer?.apply {
            if (isPlaying()) {
                suspend()
                playPauseButton?.setImageResource(R.drawable.selector_btn_play)
            } else {
                openVideo()
                playPauseButton?.setImageResource(R.drawable.selector_btn_pause)
            }
        }
    }

    override fun onDestroy() {
        mediaPlayer = null
        super.onDestroy()
    }

    override fun initData() {
        init()
    }

    override fun onItemSelected(itemMedia: Media) {
        // The cast assumes every listed item is a ChannelMedia and throws ClassCastException
        // otherwise.
        val channelItem = itemMedia as ChannelMedia
        channelNameView?.text = channelItem.name
        imageFetcher?.loadImage(channelItem.channelLogoUri, channelLogoView)
        if (channelItem.hasPlaybackUri()) {
            playMedia(channelItem)
        } else {
            // Fetch the channel resource to get its playback link
            val detailsTask = object : AsyncHALContentTask(getContext(), 101) {
                override fun onPostExecute(aVoid: Void?) {
                    taskRR?.let { result ->
                        val channelMedia = HalObjectInstantiator.getObjectFromReadableRepresentation(result) as ChannelMedia
                        playMedia(channelMedia)
                    }
                    super.onPostExecute(aVoid)
                }
            }
            channelItem.resourceLink?.let {
                detailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, it.href)
            }
        }
    }

    fun playMedia(media: ChannelMedia) {
        // With no playback URI the player is left as it was and the button keeps its visibility.
        media.playbackUri?.let {
            mediaPlayer?.setVideoURI(Uri.parse(it.href))
            playPauseButton?.visibility = View.VISIBLE
        }
    }

    /**
     * JvmOverloads also generates init(String) for Java callers; with a null filter the URI is
     * loaded unfiltered.
     */
    @JvmOverloads
    fun init(dataUri: String?, filter: MediaQueryFilter? = null) {
        // Task id 0 produces a ChannelMediaRVAdapter whose rows use the radio channel item layout
        // and whose items are transformed into ChannelMedia.
        contentTask = RRAsyncHALContentTask(
                ChannelMediaRVAdapter::class.java,
                this,
                MediaLayoutSelector(R.layout.channel_item_radio_ref),
                GenericTransformFactory(this).getListTransformForClass(ChannelMedia::class.java),
                0
        )?.apply {
            setImageFetcher(imageFetcher)
            filter?.let { setFilter(it) }
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataUri)
        }
    }

    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, resultingRR: ReadableRepresentation?): Boolean {
        super.onAsyncHALContentTaskDone(taskID, result, resultingRR)

        // If no incoming ReadableRepresentation object, show error message and finish.
        if (!AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS.contains(taskID) && resultingRR == null) {
            Toast.makeText(this, StringService.getText(this, R.string.error_server_no_data), Toast.LENGTH_SHORT).show()
            finish()
            return false
        }

        when (taskID) {
            1 -> {
                // The id-1 result is the service root; if it has no query-form link, no channel
                // list is ever loaded.
                resultingRR?.let { rr ->
                    val queryLink = rr.getLinkByRel(getString(R.string.xrtv_query_form))
                    if (queryLink != null) {
                        // Requests the full media view of channel profiles; channel type radio is
                        // a must term and the player term is a should term.
                        val queryFilter = MediaQueryFilter().apply {
                            setView(MediaQueryFilter.MediaView.FULL)
                                    .addProfile(MediaProfileTerm.CHANNEL)
                                    .setChannelTypeTerm("radio", "must")
                                    .setPlayerTerm("__this__", "should")
                        }
                        init(queryLink.href, queryFilter)
                    }
                }
            }
            0 -> {
                // The cast throws if the container holds a different fragment type.
                val fragment = supportFragmentManager.findFragmentById(R.id.radio_channels_container) as RadioFragment
                // First result: pageCount goes from 0 to 1 and the adapter is attached. Each later
                // result refreshes the list and increments the count. On the 20th result pageCount
                // reaches 20 and the fragment's load task is cleared, so no more pages load.
                if (pageCount > 0) {
                    channelAdapter?.notifyDataSetChanged()
                    if (++pageCount >= 20) {
                        fragment.setLoadTask(null)
                    }
                } else if (pageCount == 0) {
                    pageCount += 1
                    channelAdapter = result as ChannelMediaRVAdapter?
                    fragment.setContentAdapter(channelAdapter)
                    fragment.setLoadTask(getTaskObjectForId(taskID) as? RRAsyncHALContentTask<*>)
                    // The query-form link is kept from the first page only.
                    if (queryFormLink == null && resultingRR != null) {
                        queryFormLink = resultingRR.getLinkByRel(getString(R.string.xrtv_query_form))
                    }
                }
            }
            else -> {
                // Do nothing.
            }
        }

        return true
    }

    override fun onResume() {
        super.onResume()
        // Re-reported on every resume, not only on first display.
        setCurrentScreenName("Radio")
    }
}
