/*
 * Shows one recording's details. The item address and title arrive as fragment arguments, and
 * onStart calls init to fetch the item on a background thread pool. onAsyncHALContentTaskDone
 * turns the HAL result into mCurrentItem, and setViewData then fills the views. setViewData also
 * looks up the recording's channel and registers this fragment for program-set changes, so each
 * change reloads the item through init; onDestroy removes that registration. Clicks on the
 * recording watch and remove buttons act on mCurrentItem, and other clicks go to the parent class.
 */
package fi.lanrovia.hbx.api.client.ui.details

import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.android.displaybitmaps.util.ImageFetcher
import com.google.common.base.Strings
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.RecordingsListActivity
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.client.util.WebViewHelper
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter

import org.joda.time.DateTime

/**
 * Detail screen for one recording. It loads the item from itemUri, fills in its fields and decides
 * which watch or add-channel buttons to show; remove opens RecordingRemoveOptionsFragment.
 */
class RecordingDetailFragment : MediaDetailFragment(), View.OnClickListener, ChannelMedia.ProgramSetChangedListener {

    /**
     * Thumbnail source size in pixels, read from dimension resources in onCreate and passed to the
     * image fetcher.
     */
    private var thumbnailSrcWidth: Int = 0
    private var thumbnailSrcHeight: Int = 0

    /**
     * Address of the HAL resource to load; onStart starts init only when this is set.
     */
    var itemUri: String? = null
    /**
     * Channel found for the recording's channelId in setViewData, kept so onDestroy can unregister
     * this fragment from it.
     */
    var channelMedia: ChannelMedia? = null
    var itemTitle: String? = null
    private var titleView: TextView? = null
    private var descriptionView: View? = null
    private var actorsLabelView: TextView? = null
    private var directorLabelView: TextView? = null
    private var actorsView: TextView? = null
    private var directorView: TextView? = null
    private var logoView: ImageView? = null

    lateinit var imageFetcher: ImageFetcher

    companion object {
        /**
         * Built from the package name plus ".item_uri"; if getPackage() returns null, the prefix
         * becomes the text "null".
         */
        val ARG_ITEM_URI: String = RecordingDetailFragment::class.java.getPackage()?.name + ".item_uri"
        const val ARG_ITEM_TITLE = "content_title"
        private val TAG: String = RecordingDetailFragment::class.java.simpleName
    }

    /**
     * Task ID 0 is the one onAsyncHALContentTaskDone handles. Each call starts a new request, so
     * onStart and every program-set change refetch the item.
     */
    override fun init() {
        AsyncHALContentTask(this, 0)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemUri)
    }

    override fun onAsyncHALContentTaskCanceled(taskID: Int) {
        super.onAsyncHALContentTaskCanceled(taskID)
    }

    /**
     * Returns true only when the activity is present and the result passes both checks; returns
     * false after a deletion, a missing body or a detached fragment.
     */
    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, resultingRR: ReadableRepresentation?): Boolean {
        super.onAsyncHALContentTaskDone(taskID, result, resultingRR)
        val ctx = activity
        if (ctx != null) {
            // A missing body with a 404 on the item task means the recording is gone. setResult
            // reports this to the list screen, and the early return skips the generic error toast
            // below.
            if (taskID == 0 && resultingRR == null
                    && getLastResponseCodeForTask(taskID) == 404) {
                Toast.makeText(ctx,
                        StringService.getText(ctx, R.string.general_recording_deleted), Toast.LENGTH_SHORT).show()
                ctx.setResult(RecordingsListActivity.RESULT_RECORDING_REMOVED)
                ctx.finish()
                return false
            }
            // Tasks listed in SKIP_NULL_CHECK_TASKS may finish without data; for any other task, a
            // null result shows a toast and leaves mCurrentItem unchanged.
            if (!AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS.contains(taskID)
                    && resultingRR == null) {
                val errorMessage = StringService
                        .getText(ctx, R.string.error_server_no_data)
                Toast.makeText(requireActivity(), errorMessage, Toast.LENGTH_SHORT).show()
                return false
            }
            when (taskID) {
                0 -> {
                    // The cast throws if the instantiator returns something that is not a Media.
                    mCurrentItem = HalObjectInstantiator.getObjectFromReadableRepresentation(resultingRR!!) as Media
                    setViewData()
                }
            }
            return true
        }
        return false
    }

    override fun onClick(v: View) {
        // A nullable cast: null reaches the log branch, but an item of another type throws.
        val recordingProgramMedia = mCurrentItem as RecordingProgramMedia?

        if (recordingProgramMedia == null) {
            Log.e(TAG, "Current item is not set")
            return
        }
        when (v.id) {
            // Creates a playback session for this recording, tagged with the
            // async_task_create_playback_session ID.
            fi.lanrovia.alcom.R.id.button_recording_watch -> mPlaybackStarter.createPlaybackIntent(recordingProgramMedia, R.id.async_task_create_playback_session)
            // The remove options dialog is shown through the parent fragment manager under the
            // dialog's own TAG.
            R.id.button_remove -> RecordingRemoveOptionsFragment.newInstance(recordingProgramMedia).show(parentFragmentManager, RecordingRemoveOptionsFragment.TAG)
            else -> super.onClick(v)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            if (args.containsKey(ARG_ITEM_URI)) {
                itemUri = args.getString(ARG_ITEM_URI)
            }
            if (args.containsKey(ARG_ITEM_TITLE)) {
                itemTitle = args.getString(ARG_ITEM_TITLE)
            }
        }
        try {
            // The cast fails unless the hosting activity implements the callbacks; the exception
            // is rethrown with a message that names the required interface.
            mMediaControlsHandler = activity as MediaDetailFragment.MediaDetailControlsCallbacks
        } catch (e: ClassCastException) {
            throw ClassCastException("Activity must implement MediaDetailControlsCallbacks.")
        }
        thumbnailSrcWidth = resources.getDimensionPixelSize(R.dimen.recording_thumbnail_src_width);
        thumbnailSrcHeight = resources.getDimensionPixelSize(R.dimen.recording_thumbnail_src_height);

        // The fetcher is sized from the two dimensions read just above, so those reads must come
        // first; activity!! throws if no activity is attached.
        imageFetcher = ImageFetcherHelper.getImageFetcher(activity!!, thumbnailSrcWidth, thumbnailSrcHeight);
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflated before the super call and before every findViewById below, since all of them
        // search mFragment.
        mFragment = inflater.inflate(R.layout.fragment_recording_detail, container, false)
        super.onCreateView(inflater, container, savedInstanceState)

        titleView = mFragment.findViewById<View>(fi.lanrovia.alcom.R.id.media_title) as TextView
        // The argument title is shown until setViewData replaces it with the loaded item's name.
        titleView?.setText(itemTitle)
        descriptionView = mFragment.findViewById(fi.lanrovia.alcom.R.id.media_description)
        // Depending on the layout, the description view may be a TextView or a WebView;
        // setViewData handles the same two cases.
        if (descriptionView is TextView) {
            val description = descriptionView as TextView
            description.text = getString(R.string.empty_text)
        } else if (descriptionView is WebView) {
            WebViewHelper.setWebViewBackgroundTransparent(descriptionView as WebView, activity)
        }
        actorsLabelView = mFragment.findViewById<View>(R.id.media_actors) as TextView
        // Actor and director labels start hidden; setViewData shows them only when the item has
        // those values.
        actorsLabelView?.visibility = View.GONE
        actorsView = mFragment.findViewById<View>(R.id.media_actors_value) as TextView
        directorLabelView = mFragment.findViewById<View>(R.id.media_director) as TextView
        directorLabelView?.visibility = View.GONE
        directorView = mFragment.findViewById<View>(R.id.media_director_value) as TextView

        for (view in intArrayOf().map { mFragment.findViewById<View>(it) as? View }) {
            view?.setOnClickListener(this)
        }
        logoView = mFragment.findViewById<View>(fi.lanrovia.alcom.R.id.logo) as ImageView
        return mFragment
    }

    override fun onDestroy() {
        if (channelMedia != null) {
            // Pairs with the registration in setViewData, so the channel stops calling back into
            // this fragment once it is destroyed.
            channelMedia!!.unregisterProgramSetChangedListener(this)
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onProgramsUpdated(channelMedia: ChannelMedia) {
        // Any change in the channel's program set requests the recording again.
        init()
    }

    override fun onStart() {
        super.onStart()
        if (itemUri != null) {
            init()
        }
    }


    override fun setViewData() {
        super.setViewData()
        val recordingProgramMedia = mCurrentItem as RecordingProgramMedia?
        if (recordingProgramMedia == null) {
            return
        }
        titleView?.setText(recordingProgramMedia.name)
        if (descriptionView is WebView) {
            // The WebView receives the description through the description_layout string resource.
            WebViewHelper.setWebViewContent(descriptionView as WebView, context, R.string.description_layout,
                    recordingProgramMedia.description)
        } else {
            // The uses_html_descriptions flag chooses HTML parsing. On N and later the overload
            // that takes a mode is used; older versions use the single-argument form.
            if (getResources().getBoolean(R.bool.uses_html_descriptions)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    (descriptionView as TextView).text = Html.fromHtml(recordingProgramMedia.description, Html.FROM_HTML_MODE_LEGACY)
                } else {
                    (descriptionView as TextView).text = Html.fromHtml(recordingProgramMedia.description)
                }
            } else {
                (descriptionView as TextView).text = recordingProgramMedia.description
            }
        }
        // The label and its value always share the same visibility rule.
        actorsLabelView?.visibility = if (recordingProgramMedia.hasActors())
            View.VISIBLE
        else
            View.GONE
        actorsView?.visibility = if (recordingProgramMedia.hasActors())
            View.VISIBLE
        else
            View.GONE
        actorsView?.text = recordingProgramMedia.actors

        directorLabelView?.visibility = if (recordingProgramMedia.hasDirector())
            View.VISIBLE
        else
            View.GONE
        directorView?.visibility = if (recordingProgramMedia.hasDirector())
            View.VISIBLE
        else
            View.GONE
        directorView?.text = recordingProgramMedia.director

        // The poster is loaded only when both the logo view and a poster link exist.
        if (logoView != null && recordingProgramMedia.posterLink != null) {
            imageFetcher.loadImage(recordingProgramMedia.posterLink?.href, logoView)
        }

        val addChannelButton: View? = mFragment.findViewById<View>(R.id.button_add_channel)
        val watchButton: View
        watchButton = mFragment!!.findViewById<View>(fi.lanrovia.alcom.R.id.button_watch) as View
        val channelId = recordingProgramMedia.channelId
        // An empty or null channelId leaves channelMedia at its previous value.
        if (!Strings.isNullOrEmpty(channelId)) {
            channelMedia = channelMediaHolder.getChannelById(channelId)
            if (channelMedia != null) {
                channelMedia!!.registerProgramSetChangedListener(this)
            }
        }
        // Both buttons start hidden, and then each channel sharing the channelId turns one of them
        // on. If the channels differ, both buttons can end up visible.
        if (channelMedia != null && addChannelButton != null) {
            val media = channelMediaHolder.getChannelsByChannelId(channelMedia!!.channelId)
            addChannelButton.visibility = View.GONE
            watchButton.visibility = View.GONE

            val now = DateTime()
            for (m in media) {
                // && binds tighter than ||, so a playback link alone is enough, while a playback
                // URI counts only while the recording is airing. Example: with start 10:00, stop
                // 11:00 and only a URI, the watch button shows at 10:30, but at 11:30 the
                // add-channel button shows instead.
                if (m.hasPlaybackLink()
                        || m.hasPlaybackUri()

                        && recordingProgramMedia.mStartTime.isBefore(now)
                        && recordingProgramMedia.mStopTime.isAfter(now)) {
                    watchButton.visibility = View.VISIBLE
                } else {
                    addChannelButton.visibility = View.VISIBLE
                }

            }
        }
        val recordingWatchButton: View? = mFragment!!.findViewById<View>(fi.lanrovia.alcom.R.id.button_recording_watch)
        if (recordingWatchButton != null) {
            // Shown when the recording has a playback link, or when it has already started and has
            // a recording link.
            recordingWatchButton.visibility = if (recordingProgramMedia.hasPlaybackLink()
                    || recordingProgramMedia.mStartTime.isBefore(DateTime.now()) && recordingProgramMedia.hasRecordingLink())
                View.VISIBLE
            else
                View.GONE
        }
        // Remove is visible only when the item has favorite subscriptions.
        mFragment.findViewById<View>(R.id.button_remove)?.visibility = if (recordingProgramMedia.hasFavoriteSubscriptions())
            View.VISIBLE
        else
            View.GONE
    }
}
