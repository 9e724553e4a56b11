package fi.lanrovia.hbx.api.mediaplayer

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewConfiguration
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.displaybitmaps.util.ImageFetcher
import com.google.android.displaybitmaps.util.Utils
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.common.base.Strings

import fi.lanrovia.alcom.R
import fi.lanrovia.hbx.api.cast.CastableMedia
import fi.lanrovia.hbx.api.cast.mapToMediaInfo
import fi.lanrovia.hbx.api.client.datasource.ChannelMediaRVAdapter
import fi.lanrovia.hbx.api.client.ui.widgets.CategoryFilterFragment
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.client.util.SystemUiHider
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.HalReader
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.PostFormAsyncHalContentTask
import fi.lanrovia.hbx.api.hal.tasks.SessionCreateAsyncHALContentTask
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.mediaplayer.AudioTrackCapability
import fi.lanrovia.hbx.mediaplayer.LanroviaMediaPlayer
import fi.lanrovia.hbx.mediaplayer.LocalizedAsset
import fi.lanrovia.hbx.mediaplayer.SubtitleCapability

import java.lang.ref.WeakReference
import java.util.Arrays
import java.util.Timer
import java.util.TimerTask

import org.joda.time.Period
import org.joda.time.format.DateTimeFormatter
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * Lanrovia playback controller implementation, that coordinates the Lanrovia media player and its integration into Lanrovia hal data.
 */
class LanroviaPlaybackController(internal val activity: Activity,
                              bundle: Bundle,
                              private val imageLoader : ImageFetcher?)
    : LanroviaMediaPlayer.OnPreparedListener,
    LanroviaMediaPlayer.OnBufferingUpdateListener,
    LanroviaMediaPlayer.OnCompletionListener, LanroviaMediaPlayer.OnErrorListener, LanroviaMediaPlayer.OnInfoListener,
    LanroviaMediaPlayer.OnSeekCompleteListener, SeekBar.OnSeekBarChangeListener, ChannelMediaHolder.ProgramSetChangedListener,
    View.OnClickListener, View.OnKeyListener, KoinComponent {

    companion object {
        private val logTag: String = LanroviaPlaybackController::class.java.simpleName

        /**
         * Standard media info bundle key.
         */
        const val ARG_MEDIA_INFO: String = "media_info_bundle"
        /**
         * Stream (playback) uri key. Uri to start or continue playback as string.
         */
        const val ARG_STREAM_URI: String = "stream_uri"
        /**
         * Stream description key. String
         */
        const val ARG_VIDEO_DESCRIPTION = "stream_description"
        /**
         * Controller mode key. [VideoMode]
         */
        const val ARG_VIDEO_MODE = "video_mode"
        /**
         * Poster/preview image key. Link (for image)
         */
        const val ARG_VIDEO_POSTER_LINK = "stream_poster"
        /**
         * Id key for channel to play.
         */
        const val ARG_STREAM_ID: String  = "stream_id"
        /**
         * Video title key. String
         */
        const val ARG_VIDEO_TITLE = "stream_title"

        /**
         * Public alias of the resource id that updateControls, setPlayerProgress and setupMedia
         * pass to sessionConstraints.checkSessionEnd, so code outside this class can refer to that
         * request id.
         */
        const val ASYNC_TASK_POST_EXTEND_SESSION_FORM = R.id.async_task_post_extend_form
    }

    /**
     * Completion handler interface
     */
    interface CompletionHandler {
        /**
         * Completion callback, executed when playback has finished.
         */
        fun onCompletion()
    }

    /**
     * Delegate to control language dialog
     */
    interface LanguageDelegate {
        /**
         * Prepares the audio-language control for the current media; the default implementation
         * returns true only when the player offers more than one audio track and the button is
         * made visible.
         */
        fun initAudioAssetFeatureLayout() : Boolean
        /**
         * Opens the audio track picker; styleId is a style resource applied both as the dialog
         * theme wrapper and as the AlertDialog theme.
         */
        fun showLanguageDialog(styleId: Int)

        fun setOnCloseListener(listener: LanguageDialogListener)
    }

    /**
     * Delegate to control subtitle dialogs
     */
    interface SubtitleDelegate {
        /**
         * Subtitle counterpart of initAudioAssetFeatureLayout; the default returns true only when
         * more than one subtitle track is available.
         */
        fun initSubtitleFeatureLayout() : Boolean
        /**
         * Opens the subtitle picker themed with the given style resource.
         */
        fun showSubtitleDialog(styleId: Int)
        fun setOnCloseListener(listener: SubtitleDialogListener)

    }

    /**
     * Basic media player video modes
     */
    enum class VideoMode {
        /**
         * Live TV
         */
        CHANNEL,
        /**
         * Video on demand
         */
        VOD,
        /**
         * Treated like VOD for the seek bar, play/pause and duration updates, and like CHANNEL for
         * the channel list and channel opening in setupMedia.
         */
        NPTV
    }

    /**
     * Created on first access, which can happen in onResume, onPrepared or the isHeld check in
     * suspend; acquired only when not already held and released in suspend, so acquire and release
     * stay balanced across repeated lifecycle calls.
     */
    private val wifiLock: WifiManager.WifiLock by lazy {
        assert(activity.applicationContext.getSystemService(Context.WIFI_SERVICE) != null)
        val wifiManager: WifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "video_lock")
    }

    /**
     * Formatter used to print program start and stop times in updateProgramInfo; resolved once, on
     * first use.
     */
    private val timeFormat : DateTimeFormatter by lazy {
        DateFormatHelper.getTimeFormat(activity)
    }

    /**
     * Read once from the default shared preferences on first access, so a later change to the
     * preference is not seen by this instance; it selects the detailed error text in showErrorText
     * and reveals the analytics button in initViews.
     */
    private val developerMode : Boolean  by lazy {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        sharedPref.getBoolean("DEVELOPER_VALUE", false)
    }

    /**
     * Interface for handling playback denial in channels (data access errors)
     */
    interface ChannelAccessDelegate {

        /**
         * Returning false makes openChannel stop playback, show the placeholder and refresh
         * channel info instead of opening the stream.
         */
        fun shouldOpenChannel(channel : ChannelMedia) : Boolean
    }

    /**
     * Shared channel list resolved through Koin; it is used for id lookups and the first-channel
     * fallback in setupMedia.
     */
    private val channelMediaHolder: ChannelMediaHolder by inject()

    /**
     * Current controller mode
     */
    var videoMode: VideoMode? = null
        /**
         * Only setupVideoMode assigns this, once from the constructor, so initViews and setupMedia
         * see the same mode.
         */
        private set

    /**
     * Null until initViews resolves the player from Koin; every player call goes through a
     * null-safe access and does nothing before then.
     */
    internal var mMediaPlayer: LanroviaMediaPlayer? = null

    private var channelListView: RecyclerView? = null
    private var channelProgressBar: ProgressBar? = null
    private var seekBar: SeekBar? = null
    /**
     * True while the user drags the seek bar or a relative seek is pending; while set,
     * updateSeekBar leaves the seek bar alone so it does not jump back to the player position.
     * onPrepared, onSeekComplete and onStopTrackingTouch clear it.
     */
    private var seeking: Boolean = false
    /**
     * Cleared by openStream and set by onPrepared; updateDuration writes the duration to the seek
     * bar and stop-time text only while it is true.
     */
    private var prepared: Boolean = false
    private var imageFetcher: ImageFetcher? = null
    internal var actionBar: ActionBar? = null
    /**
     * Detail text stored by setErrorMessage; showErrorText displays it once, in developer mode
     * only, and then clears it.
     */
    private var errorMessage: String? = null
    /**
     * The what and extra codes of the last onError call, which showErrorText prints in the generic
     * error message.
     */
    private var errorWhat: Int = 0
    private var errorExtra: Int = 0
    /**
     * Starts at -1, which differs from every Configuration orientation value, so the first
     * setOrientation call from initViews always applies its layout changes.
     */
    private var orientation: Int = -1
    private var videoView: View? = null
    /**
     * True on screen layouts of size class 3 (large) or above, as computed in initViews.
     */
    internal var showAnimations: Boolean = false
    private var progressTimer: Timer? = null
    /**
     * Set by pause and cleared by play; while set, buffering updates and buffering-start events
     * leave the buffering indicator hidden.
     */
    private var paused: Boolean = false
    /**
     * Milliseconds of pending relative seek built up by seekRelative, for example two presses of a
     * 10 second forward step give 20000.
     */
    internal var seekOffset: Int = 0
    /**
     * Defaults to the inner delegate below, which checks Wi-Fi-only channels and the channel's
     * playback access status.
     */
    var channelAccessDelegate: ChannelAccessDelegate? = DefaultChannelAccessDelegate()
    /**
     * Language dialog delegate
     */
    var languageDelegate: LanguageDelegate = DefaultLanguageDelegate();
    /**
     * Subtitle dialog delegate
     */
    var subtitleDelegate: SubtitleDelegate = DefaultSubtitleDelegate();
    /**
     * Taken from the shared CastContext at construction when casting is enabled and Play services
     * are available, and replaced by CastSessionListener when a session starts or resumes.
     */
    private var castSession: CastSession? = null

    /**
     * Current media
     */
    private var currentMedia: Media? = null

    /**
     * Current cast media info
     */
    private var castMediaInfo: MediaInfo? = null

    /**
     * Current (playing) program
     */
    private var currentProgram: ProgramMedia? = null

    private lateinit var startTimeText: TextView
    private lateinit var stopTimeText: TextView

    private var programDetailText: TextView? = null

    private var channelNumberText: TextView? = null
    private lateinit var programTitleText: TextView
    private var channelNameText: TextView? = null
    private var logoView: ImageView? = null
    private var playPauseButton: ImageView? = null
    private var placeholderView: ImageView? = null
    private var messageText: TextView? = null
    internal var overlayFrame: View? = null
    private lateinit var progressBarGroup: View
    private var descriptionView: View? = null

    /**
     * Generic loading indicator
     */
    private var loadingIndicator: ProgressBar? = null
    /**
     * Buffering indicator (for live tv)
     */
    private var bufferingIndicator: ProgressBar? = null
    /**
     * Full media frame
     */
    private var controlsFrame: FrameLayout? = null

    /**
     * Uri to be played
     */
    private var streamUri: Uri? = null
    /**
     * Last non-zero player position, or the position set through setPlayerProgress;
     * getPlayerProgress falls back to it when the player reports zero or is absent.
     */
    private var lastPosition: Int = 0

    /**
     * Allows touches on the controls to reschedule hiding; setOrientation turns it off in portrait
     * when the description is shown and back on in landscape.
     */
    internal var autoHide: Boolean = true
    private var dataActivity: DataAccessActivity? = null // activity shall implement DataAccessActivity in order to send events
    /**
     * Holds the start position, seek limits, media duration and any session expiry form; filled
     * from a session response in openChannel or from the intent bundle in setupMedia.
     */
    private val sessionConstraints: SessionConstraints  = SessionConstraints()
    /**
     * Handler() binds to the looper of the constructing thread, so progress timer ticks coming
     * from the Timer thread run their UI update on that thread instead.
     */
    internal var mUpdateProgramHandler = Handler()

    /**
     * Runnable posted by the progress timer once per second to refresh the controls.
     */
    internal val mUpdateProgramRunnable : Runnable = DelayedActionTask(DelayedActionTask.UPDATE_CONTROLS, this)

    /**
     * Separate handler for the hide and seek runnables, so cancelHide and seekRelative can remove
     * those callbacks without touching progress updates.
     */
    private val handler: Handler = Handler()

    /**
     * dataActivity stays null when the activity does not implement DataAccessActivity, which
     * disables play events and the playback starter hand-off everywhere below.
     */
    init {
        dataActivity = activity as? DataAccessActivity
        setupVideoMode(bundle)

        // The cast session is looked up only when the enable_cast resource is true and Play
        // services report SUCCESS; otherwise castSession stays null.
        if(activity.resources.getBoolean(R.bool.enable_cast)
                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
            val mCastContext = CastContext.getSharedInstance(activity)
            castSession = mCastContext.sessionManager.currentCastSession
        }

    }

    /**
     * 3000 ms delayed hide task.
     */
    var mDelayHideTouchListener: View.OnTouchListener = object : View.OnTouchListener {
        // Each touch while the controls are visible and autoHide is on pushes hiding back to 3
        // seconds later. The listed ids return false so the touch still reaches those views, for
        // example to scroll the channel list; touches on any other view are consumed.
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            if (systemUiHider?.isVisible() == true && autoHide) {
                cancelHide()
                handler.postDelayed(hideRunnable, 3000)
            }

            when (view.getId()) {
                R.id.channel_categories_container,
                R.id.generic_recycler_view,
                R.id.hlist_live_tv,
                R.id.tv_current_program_detail-> return false
            }
            return true
        }
    }

    /**
     * Toggle player controls task
     */
    private var toggleClickListener: View.OnClickListener = object : View.OnClickListener {
        // Shows or hides the controls through the system UI hider; does nothing before a hider
        // exists, for example on a non-AppCompat activity.
        override fun onClick(view: View?) {
            systemUiHider?.toggle()
        }
    }
    /**
     * Both runnables delegate back into this controller through DelayedActionTask with their own
     * action code.
     */
    private val hideRunnable: Runnable = DelayedActionTask(DelayedActionTask.HIDE, this)
    private val seekRunnable: Runnable = DelayedActionTask(DelayedActionTask.SEEK, this)
    /**
     * System ui hider instance, if used, null otherwise
     */
    internal var systemUiHider : SystemUiHider? = null

    /**
     * Removes only the pending auto-hide; the controls stay in whatever state they are in.
     */
    internal fun cancelHide() {
        handler.removeCallbacks(hideRunnable)
    }

    /**
     * Clamps first to the player range, then to the session limits, with the minimum limit applied
     * last so it wins if it is above the maximum. Example: p 90000, duration 60000, maxPos 50000,
     * minPos 10000 gives 60000, then 50000, then 50000; p -5000 gives 0, then 10000.
     */
    private fun clampPosition(p: Int): Int {
        val limits = sessionConstraints.seekLimits
        val mediaPlayerMax = Math.max(Math.min(p, getPlayerDuration()), 0)
        var max = Math.min(mediaPlayerMax, limits.mMaxPos)
        max = Math.max(max, limits.mMinPos)
        return max
    }

    /**
     * Delay is in milliseconds; a single hide is pending at any time because the previous one is
     * cancelled first.
     */
    internal fun scheduleHide(delay: Int) { // Currently we cancel and re-schedule
        cancelHide() // a single auto-hide task
        handler.postDelayed(hideRunnable, delay.toLong())
    }

    private fun hideLoading() {
        loadingIndicator?.visibility = View.GONE
    }

    /**
     * Handle play seek action, called by button click and used when user
     * hold FF/REW button.
     */
    private fun seekRelative(delta: Int) {
        cancelHide()
        handler.removeCallbacks(seekRunnable)
        seeking = true
        seekOffset += delta * 1000
        seekBar?.setProgress(seekOffset + (mMediaPlayer?.getCurrentPosition() ?: 0) )
        handler.postDelayed(seekRunnable, 1000)
    }

    /**
     * When the session has an expiry form, the current progress is posted as an ISO-8601 period
     * (12345 ms becomes PT12.345S) and the session is cleared so the form is sent once. It runs
     * before switching channels, in suspend and on completion.
     */
    private fun checkSessionExpiry() {
        val form = sessionConstraints.sessionExpireForm
        if (form != null) {
            val progressDuration = Period.millis(getPlayerProgress()).toString()
            form.setValue(progressDuration)
            val executor = PostFormAsyncHalContentTask(activity, R.id.async_task_post_bookmark_form)
            executor.execute(form)
            sessionConstraints.clearSession()
        }

    }

    /**
     * Destroy controller, release all resources and cleanup
     */
    fun destroy() {
        if (mMediaPlayer != null) {
            cancelHide()

            //release mediaPlayer resources
            mMediaPlayer?.destroy()
        }
    }

    /**
     * Starts loading streamUri. The loading indicator stays visible until onPrepared or onError
     * hides it, and playback is started in onPrepared; the initial seek here only positions the
     * player. A null uri or null player falls through to the warning.
     */
    private fun openStream() {
        val currentStream = streamUri
        if (currentStream != null) {
            prepared = false
            cancelHide() // this will kill controls
            loadingIndicator?.setVisibility(View.VISIBLE)

            val media = this.currentMedia
            // Refreshes castMediaInfo before the location check, so a remote playback hand-off
            // sees data for the current media.
            updateCastMedia(media)

            // Playback outside of this device is started through the playback starter
            val dataActivity = this.dataActivity
            if(dataActivity != null && media != null) {

                // Media that the playback starter assigns to any location other than LOCAL is
                // handed to it and the local player is not touched.
                if(dataActivity.getPlaybackStarter().getPlaybackLocation(media) != PlaybackStarterDelegateBase.PlaybackLocation.LOCAL) {
                    hideLoading()
                    dataActivity.getPlaybackStarter().createPlaybackIntent(media,  R.id.async_task_create_playback_session)
                    return
                }
            }

            try {
                mMediaPlayer?.setVideoURI(currentStream)
                val mediaPlayer = mMediaPlayer
                if (mediaPlayer != null) {
                    // Starts from the session position, which the session-creation task or
                    // setupMedia stored through setPlayerProgress.
                    mediaPlayer.seekTo(sessionConstraints.position) // initial seek to start
                    return
                }
            }
            catch(e : IllegalStateException) {
                Log.e(logTag, "Unable to open stream: " + e.message)
                hideLoading() // for now just single overlay indicator/control
                return
            }
        }
        Log.w(logTag, "Current channel uri was not set")

    }

    /**
     * Shows the placeholder image and the message text; the image is loaded from the service URL
     * plus the placeholder path and sized to the view's current width and height.
     */
    private fun showPlaceholder() {
        val placeHolder =  this.placeholderView
        if (placeHolder != null) {
            placeHolder.visibility = View.VISIBLE
        }

        if (placeHolder != null) {
            this.imageFetcher?.let {
                imageFetcher ->
                imageFetcher.setImageSize(placeHolder.getWidth(), placeHolder.getHeight())
                imageFetcher.setUniform(true)
                imageFetcher.loadImage(getString(R.string.service_url) + StringService.getText(activity, R.string.channel_placeholder_uri), placeHolder)
            }

            messageText?.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Runs only while the video view is attached to a window. In developer mode a stored message
     * is shown once; otherwise the generic unknown-error text is followed by the codes, so what 5
     * and extra 7 give that text, a newline and "5 (7)". The placeholder is then shown.
     */
    private fun showErrorText() {
        if (videoView?.getWindowToken() != null) {
            val errMsg : String?
            if (!Strings.isNullOrEmpty(this.errorMessage) && developerMode) {
                errMsg = this.errorMessage
                this.errorMessage = null
            } else {
                val sb: StringBuilder = StringBuilder()
                sb.append(StringService.getText(activity, R.string.video_error_text_unknown)).append("\n")
                sb.append(errorWhat.toString()).append(" (")
                sb.append(errorExtra).append(")")
                errMsg = sb.toString()
            }

            messageText?.setText(errMsg)
            showPlaceholder()
        }
    }

    fun getAudioTrackCapability() : AudioTrackCapability? {
        return mMediaPlayer?.getAudioTrackCapability()
    }

    fun getSubtitleCapability() : SubtitleCapability? {
        return mMediaPlayer?.getSubtitleCapability()
    }


    /**
     * Player duration in milliseconds, or 0 when no player exists.
     */
    fun getPlayerDuration(): Int {
        return mMediaPlayer?.getDuration() ?: 0
    }

    /**
     * Returns the player's position when it is non-zero and remembers it. Example: lastPosition
     * 42000 and the player reports 0 after a reset, so 42000 is returned; with no player the Elvis
     * falls back to lastPosition and the same value comes back.
     */
    fun getPlayerProgress(): Int {

        // keep the last known position while the player reports zero
        if(mMediaPlayer == null || mMediaPlayer?.getCurrentPosition() != 0) {
            lastPosition = mMediaPlayer?.getCurrentPosition() ?: lastPosition
        }
        return lastPosition
    }

    /**
     * A new listener is built on each call; whoever registers it with the cast session manager
     * must also unregister that same instance.
     */
    fun getSessionManagerListener(): SessionManagerListener<Session> {
        return CastSessionListener()
    }

    fun getString(resId: Int): String {
        return activity.getString(resId)
    }

    // progress related

    internal fun startProgressTimer() {
        if (progressTimer == null) {
            mUpdateProgramHandler.post(mUpdateProgramRunnable)
            var updateTask: TimerTask = object : TimerTask() {
                override fun run() {
                    mUpdateProgramHandler.post(mUpdateProgramRunnable)
                }
            }
            progressTimer = Timer()
            progressTimer!!.schedule(updateTask, 0, 1000 * 1)
        }
    }

    fun isPlaying(): Boolean {
        return mMediaPlayer?.isPlaying() ?: false
    }


    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared to let
     * startProgressTimer build a fresh one on the next resume.
     */
    internal fun stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer!!.cancel()
            progressTimer!!.purge()
            progressTimer = null
        }
    }

    /**
     * Update current channel overlay info.
     */
    private fun updateChannelInfo() {
        if (this.currentMedia is ChannelMedia) {
            val currentMedia = this.currentMedia as ChannelMedia

            val logoUrl: String? = currentMedia.channelLogoUri

            if(logoView != null) {
                imageLoader?.loadImage(logoUrl, logoView)
            }
            channelNumberText?.setText(currentMedia.channelNumber)

            channelNameText?.setText(currentMedia.name)
        }
    }

    /**
     * Three outcomes: no current program clears the texts and hides the progress group; a program
     * different from the one shown refills the overlay; the same program only refreshes the
     * controls. Non-channel media returns without changes.
     */
    internal fun updateProgramInfo() {
        if (!(currentMedia is ChannelMedia)) {
            return
        }

        val currentMedia = this.currentMedia as ChannelMedia
        val newProgram: ProgramMedia? = currentMedia.currentProgram
        if (newProgram == null) {
            programDetailText?.setText(activity.getString(R.string.empty_text))
            actionBar?.setTitle("")
            programTitleText.setText(StringService.getText(activity, R.string.tv_no_program))
            progressBarGroup.setVisibility(View.INVISIBLE)

        } else if (newProgram != currentProgram) {
            currentProgram = newProgram

            programTitleText.setText(newProgram.title)

            progressBarGroup.setVisibility(View.VISIBLE)

            programDetailText?.setVisibility(View.VISIBLE)

            startTimeText.setText(timeFormat.print(newProgram.mStartTime))
            stopTimeText.setText(timeFormat.print(newProgram.mStopTime))

            if(activity.resources.getBoolean(R.bool.uses_html_descriptions)) {
                // Html.FROM_HTML_MODE_LEGACY needs API 24 or newer.
                programDetailText?.setText(Html.fromHtml(newProgram.description, Html.FROM_HTML_MODE_LEGACY))
            } else {
                programDetailText?.setText(newProgram.description)

                //Fetch program data
                if((newProgram.view  ?: Media.View.PARTIAL) > Media.View.FULL ) {
                    EPGService.runFetchProgramData(activity, newProgram.resourceHref)
                }
            }

            // set title
            val title = newProgram.title

            actionBar?.setTitle(title)

        } else {
            updateControls()
        }
    }

    /**
     * CHANNEL mode shows the current program's percentage on the channel progress bar and checks
     * the session end; VOD and NPTV refresh duration and seek bar; a null mode does nothing.
     */
    private fun updateControls() {

        if(videoMode != null) {
            when(videoMode) {
                VideoMode.CHANNEL -> {
                    if (!activity.isFinishing) {
                        channelProgressBar?.let {
                            val program = (this.currentMedia as? ChannelMedia)?.currentProgram

                            // A missing program or non-channel media shows 0 percent.
                            it.setProgress(program?.getProgressPercent() ?: 0)
                        }
                    }
                    sessionConstraints.checkSessionEnd(activity, R.id.async_task_post_extend_form)
                }
                VideoMode.VOD, VideoMode.NPTV -> {
                    updateDuration()
                    updateSeekBar()

                }
                else -> {
                }
            }
        }
    }

    /**
     * Skips work once the activity is finishing or before initViews has bound the seek bar. With
     * no player the bar and start time reset to zero.
     */
    internal fun updateSeekBar() {

        if (activity.isFinishing) {
            return
        }

        val localSeek = seekBar
        if (localSeek == null) {
            Log.w(logTag, "Seek bar is not initialized")
            return
        }
        val mediaPlayer = this.mMediaPlayer

        if (mediaPlayer == null) {
            localSeek.setProgress(0)
            startTimeText.setText("00:00")
            seekBar?.setSecondaryProgress(0)
            return
        }

        try {
            // During a user seek the bar reflects the user's choice, so neither progress nor the
            // secondary limit is written.
            if (!seeking) {
                val position = mediaPlayer.getCurrentPosition()
                seekBar?.setProgress(position)

                // Also feeds sessionConstraints.position and its session-end check each time the
                // bar is refreshed.
                setPlayerProgress(position)
                startTimeText.setText(DateFormatHelper.msDurationFormatter(position))

                //Update controls/seekbar, if no hard constraints defined
                val limits = sessionConstraints.seekLimits
                // The secondary progress marks the highest allowed seek position when the session
                // limit is not simply the end of the media.
                if (!limits.mMaxIsEnd) {
                    seekBar?.setSecondaryProgress(limits.mMaxPos)
                }
            }
        } catch (ignore: IllegalStateException) { }
    }

    /**
     * The duration is stored into sessionConstraints even before preparation; the seek bar max and
     * stop text change only after onPrepared.
     */
    internal fun updateDuration() {
        if (mMediaPlayer != null && !activity.isFinishing) {

            var duration: Int = mMediaPlayer?.getDuration() ?: 0
            this.sessionConstraints.mediaDuration = duration


            if (prepared && duration >= 0) {
                stopTimeText.setText(DateFormatHelper.msDurationFormatter(duration))

                seekBar?.setMax(duration)

            } else {
                stopTimeText.setText("00:00")
                seekBar?.setSecondaryProgress(0)
            }
        }
    }

    /**
     * castMediaInfo is replaced only for CastableMedia with a cast href while a stream uri is set;
     * in other cases the previous value stays.
     */
    private fun updateCastMedia(media : Media?) {
        val castable = media as? CastableMedia

        if(castable != null && streamUri != null) {
            val castHref = (media as CastableMedia).castHref
            if(castHref != null) {
                castMediaInfo = castable.mapToMediaInfo(activity, castHref, null)
            }
        }

    }

    /**
     * Returns false for a null id or an id the holder does not know; the lookup result is stored
     * as currentMedia even when it is null. On success the list selection moves to the channel and
     * scrolls it one default gap from the top before opening.
     */
    private fun openChannelById(channelId: String?): Boolean {
        if (channelId  != null) {
            val channel = channelMediaHolder.getChannelById(channelId)
            this.currentMedia = channel

            if(channel == null) {
                return false
            }


            channelListView?.let { view ->
                val itemPos: Int = (view.adapter as ChannelMediaRVAdapter).setSelectedChannel(channel)
                (view.getLayoutManager() as LinearLayoutManager).scrollToPositionWithOffset(itemPos,
                        activity.resources.getDimensionPixelSize(R.dimen.default_gap));
            }
            openMedia(channel)
            return true
        }
        return false
    }

    /**
     * Play media: sends the 'play' event and opens the channel stream.
     *
     * @param channelMedia ChannelMedia to open
     */
    fun openMedia(channelMedia: ChannelMedia) {
        dataActivity?.sendMediaPlayEvent(channelMedia)
        openChannel(channelMedia, true)
    }

    /**
     * Open specified channel to playback, sets as current media and resets controls.
     *
     * @param newItem Channel Media object to open
     * @param refreshUri reload the channel resource when it has no playback uri or link
     */
    private fun openChannel(newItem : ChannelMedia, refreshUri : Boolean )  {

        if (refreshUri && !newItem.hasPlaybackUri() && !newItem.hasPlaybackLink()) {
            Log.w(logTag, "Stream has no uri defined.")
            cancelHide()

            // Re-enters with refreshUri false, so a reloaded channel that still lacks a uri and
            // link goes on without another fetch; if nothing could be read the original item is
            // used.
            val asyncTask: AsyncHALContentTask = object : AsyncHALContentTask(activity, 101) {
                override fun onPostExecute(result: Void?) {
                    val representation = taskRR
                    if (representation != null) {

                        val lanrovia = HalObjectInstantiator.getObjectFromReadableRepresentation(representation) as ChannelMedia

                        openChannel(lanrovia, false)
                    } else {
                        openChannel(newItem, false)
                    }
                    super.onPostExecute(result)
                }
            }

            val link = newItem.resourceLink
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link?.getHref())

            return

        }

        // A null delegate counts as allowing the channel.
        if (!(channelAccessDelegate?.shouldOpenChannel(newItem) ?: true )) {
            currentMedia = newItem
            mMediaPlayer?.stopPlayback()

            showPlaceholder()

            updateProgramInfo()
            updateChannelInfo()

            return
        }

        messageText?.setVisibility(View.INVISIBLE)
        placeholderView?.setVisibility(View.INVISIBLE)

        // Must run before currentMedia changes so the progress of the media being left is posted
        // with its own session form.
        checkSessionExpiry()

        currentMedia = newItem
        // Parsed even for link-only channels; the session redirect replaces it before the stream
        // opens.
        streamUri = Uri.parse(newItem.playbackUriHref)

        updateProgramInfo()
        updateChannelInfo()

        updateCastMedia(newItem)
        val dataActivity = this.dataActivity
        if(dataActivity != null && dataActivity.getPlaybackStarter()?.getPlaybackLocation(newItem) != PlaybackStarterDelegateBase.PlaybackLocation.LOCAL) {
            hideLoading()
            dataActivity?.getPlaybackStarter()?.createPlaybackIntent(newItem, R.id.async_task_create_playback_session)
            return
        }

        if(newItem.hasPlaybackUri()) {
            openStream()
        } else if (newItem.hasPlaybackLink()) {
            // Create a playback session, the stream uri is the session redirect location

            val asyncTask: SessionCreateAsyncHALContentTask =
                    object : SessionCreateAsyncHALContentTask(activity as AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks, R.id.async_task_create_playback_session) {
                        // Runs on the executor thread: after the base task reads the response, the
                        // session constraints and start position are stored before onPostExecute
                        // opens the stream.
                        override fun doInBackground(vararg params: String): Void? {
                            super.doInBackground(*params)

                            sessionConstraints.setSessionConstraintBundle(SessionConstraints.populateSessionConstraints(taskRR))

                            setPlayerProgress(sessionConstraints.position);
                            return null
                        }

                        override fun onPostExecute(result: Void?) {
                            super.onPostExecute(result)

                            // The redirect is followed only while the activity is alive, since
                            // openStream touches its views and the player.
                            if(!activity.isFinishing && !activity.isDestroyed) {

                                val redirectUri : String? = redirectLocation
                                if(redirectUri != null) {
                                    streamUri = Uri.parse(redirectUri)
                                    openStream()
                                }

                            } else {
                                Log.w(logTag, "Activity is closed, not continuing with open stream")
                            }
                        }
                    }

            val newSessionLink = newItem.playbackLink
            if(newSessionLink != null) {
                asyncTask.setJsonData("");
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newSessionLink.getHref())
            }
        }
    }


    /**
     * Writes both position stores and lets the constraints decide whether the session needs
     * extending at this position.
     */
    fun setPlayerProgress(value: Int) {
        lastPosition = value
        sessionConstraints.position = value
        sessionConstraints.checkSessionEnd(activity, R.id.async_task_post_extend_form)
    }

    /**
     * Returns false without seeking when the clamped target is within 3000 ms of the current
     * progress. Example: at 10000 a request for 12000 is ignored; a request for 20000 with
     * duration 60000 seeks and returns true.
     */
    fun seek(position: Int): Boolean {
        val currentPosition = getPlayerProgress()

        val seekPosition = clampPosition(position)

        if(Math.abs(currentPosition - seekPosition) < 3000) {
            return false
        }

        mMediaPlayer?.seekTo(seekPosition)
        return true
    }

    fun scaleVideoView() {
        this.mMediaPlayer?.scaleVideoView()
    }

    /**
     * A missing bundle, missing key or a value that is not a VideoMode leaves the mode as CHANNEL.
     */
    fun setupVideoMode(bundle : Bundle?) {

        if(bundle != null) {
            videoMode = bundle.getSerializable(ARG_VIDEO_MODE) as? VideoMode
            if(videoMode != null) {
                return
            }
        }

        videoMode = VideoMode.CHANNEL //default
    }

    /**
     * Applies the screen orientation: pads the controls above the navigation bar and
     * shows or hides the program description.
     */
    @TargetApi(21)
    fun setOrientation(value: Int) {

        if (orientation != value) {
            orientation = value

            if (!ViewConfiguration.get(activity).hasPermanentMenuKey() && !Utils.hasKitKat()) {

                val resources = activity.resources
                val outValue = TypedValue()
                val windowIsFloatingName = "windowIsFloating"
                val windowIsFloatingId = resources.getIdentifier(windowIsFloatingName, "attr", "android")
                activity.theme.resolveAttribute(windowIsFloatingId, outValue, true)
                val hasWindowIsFloatingAttribute: Boolean
                // The floating-window attribute is read only on API 21; otherwise the window
                // counts as not floating.
                if (outValue.resourceId != 0 && Build.VERSION.SDK_INT == 21) {
                    val floatingId = outValue.resourceId
                    hasWindowIsFloatingAttribute = activity.theme.resources.getBoolean(floatingId)
                } else {
                    hasWindowIsFloatingAttribute = false
                }

                val config = resources.configuration
                // Short landscape screens get no extra space for the navigation bar
                val changed = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                var needsExtraScreenSpace: Boolean
                needsExtraScreenSpace =
                        if (changed && config.screenHeightDp < 528)
                            false
                        else
                            true
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    needsExtraScreenSpace = true
                }
                var navigationBarHeightViewable = 0
                var navigationBarNoIndicatorPadding = 0
                if (needsExtraScreenSpace && !hasWindowIsFloatingAttribute) {
                    val bottomActionBarID = resources.getIdentifier("navigation_bar_height", "dimen", "android")
                    if (bottomActionBarID > 0) {
                        navigationBarHeightViewable = resources.getDimensionPixelSize(bottomActionBarID)
                    }
                    navigationBarNoIndicatorPadding =
                            resources.getDimensionPixelSize(R.dimen.navigation_bar_default_extra)
                }

                controlsFrame?.setPadding(
                        0,
                        0,
                        0,
                        navigationBarHeightViewable + navigationBarNoIndicatorPadding)

                // Below API 21 the frame is also shifted down by the same amount.
                if(Build.VERSION.SDK_INT < 21) {
                    controlsFrame?.setTranslationY((navigationBarHeightViewable + navigationBarNoIndicatorPadding).toFloat())
                }

                controlsFrame?.requestLayout()
            }

            if(!activity.getResources().getBoolean(R.bool.show_program_description_in_lanscape)) {
                // Portrait keeps the controls and description shown by disabling auto-hide;
                // landscape hides the description and resumes hiding after 3 seconds.
                if (Configuration.ORIENTATION_PORTRAIT == orientation) {
                    descriptionView?.setVisibility(View.VISIBLE)
                    cancelHide()
                    systemUiHider?.show()
                    autoHide = false

                } else if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                    descriptionView?.setVisibility(View.GONE)
                    scheduleHide(3 * 1000)
                    autoHide = true
                }
            }
        }
    }

    /**
     * Method parses params bundle received from activity intent and sets up video player
     * settings based on video mode and media content.
     */
    fun setupMedia(params : Bundle?) {

        if(params != null) {
            this.castMediaInfo = params.getParcelable(ARG_MEDIA_INFO)
            val constrains = params.getBundle("session_constraint_bundle")
            if (constrains != null) {
                sessionConstraints.setSessionConstraintBundle(constrains)
            }

            this.setPlayerProgress(this.sessionConstraints.position)
            // seek ignores targets within 3 seconds of the current progress, so in practice this
            // only jumps when the player already reports a distant position.
            this.seek(this.getPlayerProgress())

            sessionConstraints.checkSessionEnd(activity, R.id.async_task_post_extend_form)
        }

        when(videoMode){
            VideoMode.VOD -> {
                // The stream uri string comes from the bundle; when the key is missing the
                // empty_text resource is parsed instead.
                val item = params?.getString(ARG_STREAM_URI, getString(R.string.empty_text))
                streamUri = Uri.parse(item)
                openStream()

                var progamTitle : String? = null
                var progamSubtitle : String? = null

                val media: MediaInfo? = castMediaInfo

                if(actionBar != null) {
                    // The title comes first from the cast metadata and then from ARG_VIDEO_TITLE;
                    // it is written only when an action bar exists.
                    if(media != null  && media.metadata?.containsKey(MediaMetadata.KEY_TITLE) == true) {
                        progamTitle = castMediaInfo?.metadata?.getString(MediaMetadata.KEY_TITLE)
                    } else if (params?.containsKey(ARG_VIDEO_TITLE) == true) {
                        progamTitle = params.getString(ARG_VIDEO_TITLE)
                    }

                    if(Strings.isNullOrEmpty(progamTitle)) {
                        actionBar?.setTitle(R.string.empty_text)

                        programTitleText.setText(R.string.empty_text)
                    } else {
                        actionBar?.setTitle(progamTitle)

                        programTitleText.setText(progamTitle)
                    }
                }

                // The description comes from the cast subtitle metadata or, without it, from
                // ARG_VIDEO_DESCRIPTION; with no cast media info nothing is read and the detail
                // text is cleared.
                if(media != null) {
                    if (media.metadata.containsKey(MediaMetadata.KEY_SUBTITLE)) {
                        progamSubtitle = media.metadata.getString(MediaMetadata.KEY_SUBTITLE)
                    } else if(params != null) {
                        progamSubtitle = params.getString(ARG_VIDEO_DESCRIPTION)
                    }
                }

                if (!Strings.isNullOrEmpty(progamSubtitle)) {
                    programDetailText?.setVisibility(View.VISIBLE)
                    if(activity.getResources().getBoolean(R.bool.uses_html_descriptions)) {
                        programDetailText?.setText(Html.fromHtml(progamSubtitle, Html.FROM_HTML_MODE_LEGACY))
                    } else {
                        programDetailText?.setText(progamSubtitle)
                    }
                } else {
                    programDetailText?.setText(R.string.empty_text)
                }

                if(params?.containsKey(ARG_VIDEO_POSTER_LINK) == true) {
                    val posterLink = params.getString(ARG_VIDEO_POSTER_LINK)
                    imageLoader?.loadImage(posterLink, logoView)
                }


            }
            VideoMode.CHANNEL,
            VideoMode.NPTV -> {

                // NPTV plays the uri from the bundle directly and still sets up the channel list;
                // CHANNEL opens channels only through ids below.
                if(videoMode == VideoMode.NPTV && params != null) {

                    try {
                        streamUri = Uri.parse(params.getString(ARG_STREAM_URI, activity.getString(R.string.empty_text)))
                    } catch(ex : NullPointerException) {
                        return
                    }

                    openStream()
                }

                //Setup channel list view.
                channelListView = if (videoMode == VideoMode.NPTV) {
                    // NPTV layouts must contain the list, since the non-null cast throws when the
                    // view is absent; CHANNEL mode tolerates a missing list.
                    activity.findViewById<View>(R.id.hlist_live_tv) as RecyclerView
                } else {
                    activity.findViewById<View>(R.id.hlist_live_tv) as RecyclerView?
                }

                val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());

                // Order of choice: an explicit channel id; otherwise, for local playback, the
                // stored last channel, then its stored uri if the id no longer resolves; otherwise
                // the first filtered channel.
                if (params?.containsKey(ARG_STREAM_ID) == true) {
                    try {
                        openChannelById(params.getString(ARG_STREAM_ID))
                    } catch (e: NullPointerException) {
                        Log.e(logTag, "Error opening channel", e)
                    }
                } else {
                    if (this.dataActivity?.getPlaybackStarter()?.getPlaybackLocation(null) == PlaybackStarterDelegateBase.PlaybackLocation.LOCAL) {
                        if (sharedPref.getString("last_open_channel_key", null) != null) {
                            val storedId: String? = sharedPref.getString("last_open_channel_key", null)
                            if (!openChannelById(storedId)) {
                                streamUri = Uri.parse(sharedPref.getString("last_open_channel_uri_key", getString(R.string.empty_text)))
                                openStream()
                            }
                        } else if (!channelMediaHolder.getFilteredChannelMediaList().isEmpty()) {
                            // else fallback open first channel of the list from filtered item set...
                            openMedia(channelMediaHolder.getFilteredChannelMediaList().get(0) as ChannelMedia);
                        }
                    }
                }

                channelListView?.addOnItemTouchListener(InitiateTouchListener(this))
            }
            else -> {
            }
        }

    }

    /**
     * Binds layout views, creates the player and wires listeners; must run before setupMedia. The
     * layout has to contain the start and stop time texts, the program title and the progress bar
     * group, because those are cast to non-null types.
     */
    @SuppressLint("SetTextI18n")
    fun initViews() {

        if(activity is AppCompatActivity) {
            actionBar = activity.supportActionBar
        }

        startTimeText = findViewById(R.id.tv_program_start) as TextView
        stopTimeText = findViewById(R.id.tv_program_stop) as TextView

        playPauseButton = findViewById(R.id.iv_play_pause) as ImageView?

        val stepBackward = findViewById(R.id.step_backward) as FrameLayout?
        val stepForward = findViewById(R.id.step_forward) as FrameLayout?
        val stepBackwardNumber = findViewById(R.id.step_backward_num) as TextView?
        val stepForwardNumber = findViewById(R.id.step_forward_num) as TextView?

        programDetailText = findViewById(R.id.tv_current_program_detail) as TextView?

        programTitleText = findViewById(R.id.tv_current_program_title) as TextView

        logoView = findViewById(R.id.logo) as ImageView?
        channelNameText = findViewById(R.id.tv_current_channel) as TextView?

        this.overlayFrame = findViewById(R.id.video_overlay_frame)
        this.progressBarGroup = findViewById(R.id.progress_bar_group) as View
        this.descriptionView = findViewById(R.id.video_activity_description)
        this.channelNumberText = findViewById(R.id.channel_number) as TextView?


        this.loadingIndicator = findViewById(R.id.loading_indicator) as? ProgressBar
        loadingIndicator?.setVisibility(View.GONE)
        this.bufferingIndicator = findViewById(R.id.buffering_indicator) as? ProgressBar
        bufferingIndicator?.setVisibility(View.GONE)
        bufferingIndicator?.setMax(100)

        // Substitute views keep later writes harmless when the layout lacks a description,
        // placeholder or message view.
        if (descriptionView == null) {
            descriptionView = View(activity)
        }

        //Setup image fetcher
        placeholderView = findViewById(R.id.iv_placeholder) as ImageView?
        val placeHolder : ImageView? = placeholderView

        if(placeHolder != null) {
            // The fetcher is sized from the placeholder's dimensions at this point;
            // showPlaceholder sets the size again before each load.
            imageFetcher = ImageFetcherHelper.getImageFetcher(activity, placeHolder.getWidth(),  placeHolder.getHeight())
            imageFetcher?.setLoadingImage(R.drawable.ab_transparent_dark_holo)
            placeHolder.visibility = View.INVISIBLE
            val noAccessUrl = StringService.getText(activity, R.string.channel_no_access_url)
            // The placeholder becomes a link to the no-access page only when that text resource is
            // not empty.
            if (noAccessUrl.length > 0) {
                placeHolder.setOnClickListener {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(noAccessUrl)))
                }
            }
        } else {
            placeholderView = ImageView(activity)
        }

        messageText = findViewById(R.id.channel_message) as TextView?
        if (messageText == null) {
            messageText = TextView(activity)
        }

        videoView = findViewById(R.id.fullscreen_content)
        videoView?.setOnClickListener(toggleClickListener)

        val videoContainer: View? = findViewById(R.id.video_activity_frame)
        if (videoContainer != null) {
            videoContainer.setOnClickListener(toggleClickListener)
        }
        overlayFrame?.setOnClickListener(toggleClickListener)


        // The controller is passed as the listener target and the fullscreen content view as the
        // video surface.
        mMediaPlayer = get<LanroviaMediaPlayer> { parametersOf(this, videoView as SurfaceView?)}

        val controlsFrameLayout : FrameLayout? = findViewById(R.id.fullscreen_content_controls_frame) as? FrameLayout
        controlsFrameLayout?.setOnTouchListener(mDelayHideTouchListener)
        this.controlsFrame = controlsFrameLayout

        if (videoMode != null) {
            when(videoMode) {
                VideoMode.CHANNEL -> {

                    channelProgressBar = findViewById(R.id.progress_bar) as ProgressBar?
                    channelProgressBar?.setActivated(true)
                }
                VideoMode.NPTV,
                VideoMode.VOD -> {

                    // VOD and NPTV layouts must provide the seek bar, since this cast is non-null.
                    seekBar = findViewById(R.id.seek_bar) as SeekBar
                    seekBar?.setOnSeekBarChangeListener(this)
                    // Step buttons, the VOD completion handler and the play/pause listeners are
                    // set only when the play/pause view exists; the step buttons also need both
                    // number labels.
                    playPauseButton?.let {
                        it.setImageResource(R.drawable.selector_btn_pause)

                        if(listOf(stepBackward, stepForward, stepBackwardNumber, stepForwardNumber).all {nullableView ->  nullableView != null} ) {
                            stepBackwardNumber?.setText(activity.getResources().getInteger(R.integer.player_jump_backward_seconds).toString());
                            stepForwardNumber?.setText(activity.getResources().getInteger(R.integer.player_jump_forward_seconds).toString());

                            stepBackward?.setOnClickListener(this)
                            stepForward?.setOnClickListener(this)
                        }
                        completionHandler = VODCompletionHandler(activity)
                        it.setOnClickListener(this)
                        it.setOnKeyListener(this)
                    }
                }
                else -> {
                }
            }

        }

        val resources = activity.getResources()
        // Size classes 1 and 2 are small and normal, 3 large and 4 xlarge, so the title view shows
        // only on large screens and up.
        val screenSize = resources.getConfiguration().screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        if(screenSize < 3) {
            programTitleText.setVisibility(View.GONE)
        } else {
            programTitleText.setVisibility(View.VISIBLE)
        }

        showAnimations = screenSize >= 3

        setOrientation(resources.getConfiguration().orientation)

        // The hider is created only for AppCompat activities; otherwise systemUiHider stays null
        // and the toggles and hide tasks have nothing to act on.
        if(activity is AppCompatActivity) {
            systemUiHider = SystemUiHider.getInstance(activity, videoView, 6)
            systemUiHider?.setup()
        }

        // Upon interacting with UI controls, delay any scheduled hide()
        // operations to prevent the jarring behavior of controls going away
        // while interacting with the UI.
        val categoryContainer = findViewById(R.id.channel_categories_container)
        if(categoryContainer != null) {
            categoryContainer.setOnTouchListener(mDelayHideTouchListener)

            if (activity.getResources().getBoolean(R.bool.uses_channel_category_filters)) {

                //  Show channel categories -filtering bar/view
                val categoryFilterFragment = CategoryFilterFragment.newInstance(false, R.layout.generic_fragment_list, false, 0);

                if(activity is AppCompatActivity) {
                    val fragmentManager = activity.supportFragmentManager
                    // Pending transactions are executed at once so the fragment's recycler view
                    // can be found just below.
                    fragmentManager.beginTransaction().replace(categoryContainer.getId(), categoryFilterFragment)
                            .commit()
                    fragmentManager.executePendingTransactions()
                }

                val recyclerView = activity.findViewById<View>(R.id.generic_recycler_view) as RecyclerView
                recyclerView.addOnItemTouchListener(
                        object : RecyclerView.OnItemTouchListener {
                            // Forwards touches to the delay-hide logic and returns false so the
                            // list keeps receiving them.
                            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                                mDelayHideTouchListener.onTouch(rv,e)
                                return false
                            }

                            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
                            }

                            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
                            }
                        })

            } else {
                categoryContainer.setVisibility(View.GONE)
            }
        }

        scheduleHide(3 * 1000) // give us 3 seconds to fade away for now

        controlsFrame?.let {
            systemUiHider?.setOnVisibilityChangeListener(InitDelayedHideListener(it, this))
        }

        // The tracks may not be known yet; onPrepared and metadata updates run these again.
        languageDelegate.initAudioAssetFeatureLayout();
        subtitleDelegate.initSubtitleFeatureLayout();

        if(developerMode) {
            (findViewById(R.id.btAnalytics) as? Button) .also { b ->
                b?.setOnClickListener(DebugToggleClickListener(b, this))
                b?.visibility = View.VISIBLE
            }
        }
    }

    fun findViewById(id : Int) : View? {
        return activity.findViewById(id)
    }

    /**
     * Stops updates, releases the Wi-Fi lock, posts the session expiry and suspends the player.
     * For ChannelMedia it then saves the channel id and uri that setupMedia uses to reopen the
     * last channel.
     */
    fun suspend() {

        stopProgressTimer()
        cancelHide()

        if (wifiLock.isHeld()) {
            wifiLock.release()
        }

        checkSessionExpiry()
        mMediaPlayer?.suspend()

        // Remember the last opened channel
        val editor: SharedPreferences.Editor = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext()).edit();

        val media = this.currentMedia
        if(media is ChannelMedia) {
            editor.putString("last_open_channel_key", media.channelId)
            editor.putString("last_open_channel_uri_key", media.playbackUriHref)
        }

        editor.apply()
    }

    /**
     * Resume playing currently opened media
     */
    fun play() : Boolean {
        if(!isPlaying()) {
            mMediaPlayer?.start()
            paused = false
            playPauseButton?.setImageResource(R.drawable.selector_btn_pause)
            scheduleHide(3 * 1000);
            return true
        }
        return false
    }

    /**
     * Pause playing current media
     */
    fun pause() : Boolean {
        if(isPlaying()) {
            updateControls()
            mMediaPlayer?.pause()
            paused = true
            playPauseButton?.setImageResource(R.drawable.selector_btn_play)
            cancelHide()
            return true
        }
        return false
    }

    /**
     * Resume playback and progress updates.
     */
    fun onResume() {

        startProgressTimer()

        if (!wifiLock.isHeld()) {
            wifiLock.acquire()
        }

        mMediaPlayer?.resume()

    }

    /**
     * Stop progress updates and pause playback
     */
    fun onPause() {
        stopProgressTimer()

        mMediaPlayer?.pause()

    }

    /**
     * Handle key press received from remote control or keyboard input.
     *
     * @param keyCode KeyDown interceptor.
     */
    fun onKeyDown(keyCode: Int) : Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE-> {
                onClick(playPauseButton)
                return true
            }
        }
        return false
    }

    /**
     * Key listener for controller buttons
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent?) : Boolean {
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            onClick(playPauseButton)
            return true
        }
        return false
    }

    /**
     * Click handler for controller
     *
     * @param v
     */
    override fun onClick(v: View?) {
        if (mMediaPlayer == null) {
            return
        }
        when (v?.getId()) {
            R.id.iv_play_pause -> {
                togglePlay()
            }
            R.id.step_backward -> {
                val jumpSeconds: Int = activity.getResources().getInteger(R.integer.player_jump_backward_seconds) * -1;
                seekRelative(jumpSeconds);
            }
            R.id.step_forward -> {
                val jumpSeconds: Int = activity.getResources().getInteger(R.integer.player_jump_forward_seconds);
                seekRelative(jumpSeconds);
            }
        }
    }

    /**
     * Error listener callback, use this method in order to identify and handle various playback errors.
     */
    override fun onError(what: Int, extra: Int): Boolean {
        Log.e(logTag, "An error has occurred: $what, $extra")
        errorWhat = what
        errorExtra = extra
        hideLoading()
        bufferingIndicator?.setVisibility(View.GONE)
        cancelHide()
        when (what) {
            LanroviaMediaPlayer.MEDIA_ERROR_SERVER_DIED -> {
                // Server died, reload the stream
                mMediaPlayer?.suspend()
                StringService.getText(activity, R.string.error_server_died)
                try {
                    mMediaPlayer?.setVideoURI(streamUri)
                    mMediaPlayer?.resume()
                } catch(e : IllegalStateException) {
                    // If the player rejects the reload, the whole open sequence is rerun on the UI
                    // thread.
                    activity.runOnUiThread { openStream() }
                }
                return true
            }
            LanroviaMediaPlayer.MEDIA_ERROR_IO -> {
                StringService.getText(activity, R.string.error_server_no_data)
                showErrorText()
                StringService.getText(activity, android.R.string.VideoView_error_text_invalid_progressive_playback)
                return true
            }
            LanroviaMediaPlayer.MEDIA_ERROR_UNKNOWN -> {
                getString(android.R.string.VideoView_error_text_unknown)
                mMediaPlayer?.suspend()
            }
            LanroviaMediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK -> StringService.getText(activity, android.R.string.VideoView_error_text_invalid_progressive_playback)
            LanroviaMediaPlayer.MEDIA_DRM_REQUIRE_RELOGIN -> mMediaPlayer?.suspend()
        }

        showErrorText()

        return true
    }

    /**
     * At 100 percent the indicator hides; below that it is shown only while the player is neither
     * playing nor paused by the user.
     */
    override fun onBufferingUpdate(percent: Int) {
        val msg  = "buffering: "+percent+"%"
        bufferingIndicator?.setProgress(percent)

        if(percent == 100) {
            bufferingIndicator?.setVisibility(View.GONE)

        } else if(!(mMediaPlayer?.isPlaying() ?: false) && !paused) {
            bufferingIndicator?.setVisibility(View.VISIBLE)
        }
    }

    /**
     * On completion callback used to handle current program finish.
     */
    override fun onCompletion() {
        checkSessionExpiry()
        completionHandler?.onCompletion()
    }


    override fun onInfo(what: Int, extra: Int): Boolean {
        val msg: String = "Media player Info: $what, extra: $extra"
        when (what) {
            LanroviaMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                // first video frame rendered
                bufferingIndicator?.setVisibility(View.GONE)
            }
            // Buffering that starts while playing or while paused does not show the indicator.
            LanroviaMediaPlayer.MEDIA_INFO_BUFFERING_START -> if ((mMediaPlayer?.isPlaying()) ?: false || paused) {
                return false
            } else {
                // buffering started
                bufferingIndicator?.setVisibility(View.VISIBLE)
            }
            LanroviaMediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                // buffering ended
                bufferingIndicator?.setVisibility(View.GONE)
            }
            LanroviaMediaPlayer.MEDIA_INFO_METADATA_UPDATE -> {
                // metadata update, tracks may have changed
                languageDelegate.initAudioAssetFeatureLayout()
                subtitleDelegate.initSubtitleFeatureLayout()
            }
        }

        return false
    }

    /**
     * Marks the player prepared, takes the Wi-Fi lock, hides loading, schedules hiding and starts
     * playback. When the player reports it cannot seek backward, it is sent to the remembered
     * progress; a null player counts as able to seek back. Controls and track buttons are
     * refreshed last.
     */
    override fun onPrepared() {
        seeking = false
        prepared = true

        if (!wifiLock.isHeld()) {
            wifiLock.acquire()
        }

        hideLoading()
        scheduleHide(3 * 1000)

        mMediaPlayer?.start()
        if (!(mMediaPlayer?.canSeekBackward() ?: true) && getPlayerProgress() >= 0) {
            val seekTo: Int = getPlayerProgress()
            mMediaPlayer?.seekTo(seekTo)
        }

        updateControls()

        languageDelegate.initAudioAssetFeatureLayout()
        subtitleDelegate.initSubtitleFeatureLayout()
    }

    /**
     * Ends the seeking state so the next update moves the seek bar with the player again.
     */
    override fun onSeekComplete() {
        seeking = false
        bufferingIndicator?.setVisibility(View.GONE)
        updateControls()
    }

    /////    ChannelMediaHolder.ProgramSetChangedListener //

    override fun onProgramsDeleted() {
        updateProgramInfo()
    }

    override fun onProgramsUpdated() {
        updateProgramInfo()
    }

    /**
     * Drags mark seeking only when the player reports it can seek backward; otherwise
     * onStopTrackingTouch does not seek unless onStartTrackingTouch set the flag.
     */
    override fun onProgressChanged(ob: SeekBar, progress: Int, fromuser: Boolean) {
        if (fromuser) {
            if (mMediaPlayer?.canSeekBackward() ?: false) {
                seeking = true
            }
        }
    }

    override fun onStartTrackingTouch(ob: SeekBar) {
        seeking = true
        cancelHide()
    }

    /**
     * The released position is clamped to the player range and session limits before seeking;
     * hiding is rescheduled in either case.
     */
    override fun onStopTrackingTouch(ob: SeekBar) {
        if (seeking) {
            mMediaPlayer?.seekTo(clampPosition(ob.getProgress()))
            seeking = false
        }
        scheduleHide(3 * 1000)
    }

    /**
     * Stored until showErrorText reads and clears it in developer mode.
     */
    override fun setErrorMessage(error: String) {
        errorMessage = error
    }

    /**
     * Simple completion handler that shows finished media toast on context
     */
    class DefaultCompletionHandler(context: Context) : CompletionHandler {

        /**
         * The weak reference does not keep the context from being collected; once it is gone the
         * toast is skipped.
         */
        private val contextRef: WeakReference<Context> = WeakReference<Context>(context)

        override fun onCompletion() {
            val context : Context? = contextRef.get();

            if(context != null) {
                Toast.makeText(context, R.string.playback_finished, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Shows the finished toast and, when the context is an Activity, posts VodFinishedRunnable 3
     * seconds later on a Handler of the calling thread's looper.
     */
    class VODCompletionHandler(context : Context) : CompletionHandler {
        private val contextRef: WeakReference<Context> = WeakReference<Context>(context)

        override fun onCompletion() {

            val context : Context? = contextRef.get()
            if(context != null) {
                Toast.makeText(context, R.string.playback_finished, Toast.LENGTH_LONG).show()

                if(context is  Activity) {
                    Handler().postDelayed(VodFinishedRunnable(context), 3000)
                }
            }
        }

    }

    /**
     * Current completion handler.
     */
    var completionHandler : CompletionHandler? = DefaultCompletionHandler(activity)


    /**
     * Toggle play/pause state.
     *
     * @see pause
     * @see play
     */
    fun togglePlay(): Boolean {
        // Returns true when it attempted to start playback and false when it paused; the result of
        // play itself is not passed on.
        var retval: Boolean = false
        if (isPlaying()) {
            pause()
        } else {
            play()
            retval = true
        }
        return retval
    }

    inner class DefaultChannelAccessDelegate : ChannelAccessDelegate {

        /**
         * Writes the reason into the message text as a side effect. A channel whose term is in the
         * Wi-Fi-only resource list is refused off Wi-Fi before its access status is looked at;
         * statuses other than the listed ones are allowed.
         */
        override fun shouldOpenChannel(channel: ChannelMedia): Boolean {

            //Check that in Wi-Fi network if channel is 'streamed only wi-fi'
            val wifiOnlyChannels: List<String> = Arrays.asList(*activity.getResources()
                    .getStringArray(R.array.wifi_only_channels))
            if (wifiOnlyChannels.contains(channel.channelTerm)
                    && HalReader.checkNetworkType(activity) != ConnectivityManager.TYPE_WIFI) {
                messageText?.setText(
                        StringService.getText(activity, R.string.error_channel_only_playable_on_wifi_network))
                return false
            }

            when(channel.playbackAccessStatus) {
                ChannelMedia.PlaybackAccessStatus.PLAYABLE-> {
                    messageText?.setText(null)
                    return true
                }
                ChannelMedia.PlaybackAccessStatus.NOT_PLAYABLE_ON_DEVICE -> {
                    messageText?.setText(
                            StringService.getText(activity, R.string.error_channel_not_playable_on_device))
                    return false
                }
                ChannelMedia.PlaybackAccessStatus.NOT_PURCHASED -> {
                    messageText?.setText(
                            StringService.getText(activity, R.string.error_channel_not_purchased))
                    return false
                }
                else -> {
                }
            }

            messageText?.setText(null)
            return true
        }
    }

    /**
     * Handle cast session events for the controller
     */
    inner class CastSessionListener : SessionManagerListener<Session> {

        /**
         * Only started and resumed sessions are applied to the controller; a failed start just
         * refreshes the options menu, and the other callbacks do nothing.
         */
        override fun onSessionEnded(session: Session, error: Int) {
            val castSession = session as CastSession
        }

        override fun onSessionEnding(session: Session) {
            val castSession = session as CastSession

        }
        override fun onSessionResumeFailed(session: Session, error: Int) {
            val castSession = session as CastSession
        }

        override fun onSessionResumed(session: Session, wasSuspended: Boolean) {
            val castSession = session as CastSession
            updateSession(castSession)
        }

        override fun onSessionResuming(session: Session, s: String) {
            val castSession = session as CastSession

        }

        override fun onSessionStartFailed(session: Session, error: Int) {
            val castSession = session as CastSession
            activity.invalidateOptionsMenu();
        }

        override fun onSessionStarted(session: Session, sessionId: String) {
            val castSession = session as CastSession
            updateSession(castSession)
        }

        override fun onSessionStarting(session: Session) {
            val castSession = session as CastSession

        }

        override fun onSessionSuspended(session: Session, reason: Int) {
            val castSession = session as CastSession
        }

        /**
         * Stores the session and stops local playback when a player exists; without a player it
         * only refreshes the options menu.
         */
        fun updateSession(session : CastSession) {
            castSession = session;

            if(castSession != null && mMediaPlayer != null) {
                // Stop local playback while casting
                mMediaPlayer?.stopPlayback()
                return
            }
            activity.invalidateOptionsMenu();
        }
    }

    inner class DefaultLanguageDelegate : LanguageDelegate {

        /**
         * Installs the click listener once, checked through hasOnClickListeners, and shows the
         * button only when there are at least two audio tracks. Without the button view it returns
         * false.
         */
        override fun initAudioAssetFeatureLayout() : Boolean {
            var hasTracks = false
            val languageButton: View? = findViewById(R.id.btAudioAsset)
            if(languageButton != null) {
                if(!languageButton.hasOnClickListeners()) {
                    languageButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            showLanguageDialog(R.style.AuraAlertDialog)
                        }
                    })
                }


                val mp: LanroviaMediaPlayer?  = mMediaPlayer
                val tracks: List<LocalizedAsset>? = mp?.getAudioTrackCapability()?.getAvailableAudioTracks()
                languageButton.visibility = if(tracks != null && tracks.isNotEmpty() && tracks.size > 1) {
                    hasTracks = true
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }

            return hasTracks
        }

        /**
         * Nothing is shown when the player or its track list is missing. The checked item passed
         * to the dialog is the current track's getId(), or 0 when there is none.
         */
        override fun showLanguageDialog(styleId : Int) {
            val dialogBuilder : AlertDialog.Builder = AlertDialog.Builder(ContextThemeWrapper(activity, styleId), styleId)
            val mp: LanroviaMediaPlayer?  = mMediaPlayer
            var audioTrackCapability : AudioTrackCapability? = mp?.getAudioTrackCapability()
            audioTrackCapability?.let {capability ->
                val tracks: List<LocalizedAsset>? = capability.getAvailableAudioTracks()

                tracks?.let { trackList ->
                    val adapter = LanguageAdapter(trackList, activity, android.R.layout.simple_list_item_single_choice, trackList, capability, this, dialogBuilder);

                    val item: LocalizedAsset? = capability.getCurrentAudioTrack()
                    dialogBuilder.setSingleChoiceItems(adapter, (item?.getId() ?: 0),  LanguageTrackClickListener(capability, this, dialogBuilder))
                    dialogBuilder.setCancelable(true)
                    val dialog = dialogBuilder.create()
                    dialog.show()
                }

            }
        }

        override fun setOnCloseListener(listener: LanguageDialogListener) {
            throw NotImplementedError("An operation is not implemented: not implemented")
        }
    }

    inner class DefaultSubtitleDelegate : SubtitleDelegate {
        /**
         * Same pattern as the audio button, for the subtitle button and the subtitle track list.
         */
        override fun initSubtitleFeatureLayout() : Boolean {

            var hasTracks = false
            val subtitleButton: View? = findViewById(R.id.btSubtitleAsset)
            if(subtitleButton != null) {
                if(!subtitleButton.hasOnClickListeners()) {
                    subtitleButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            showSubtitleDialog(R.style.AuraAlertDialog)
                        }
                    })
                }


                val mp: LanroviaMediaPlayer?  = mMediaPlayer
                val tracks: List<LocalizedAsset>? = mp?.getSubtitleCapability()?.getAvailableSubtitleTracks()

                subtitleButton.visibility = if(tracks != null && tracks.isNotEmpty() && tracks.size > 1) {
                    hasTracks = true
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
            return hasTracks
        }

        //Asset dialog

        override fun showSubtitleDialog(styleId : Int) {
            Log.i(logTag, "Show subtitle dialog")

            val dialogBuilder : AlertDialog.Builder = AlertDialog.Builder(ContextThemeWrapper(activity, styleId), styleId)
            val mp: LanroviaMediaPlayer?  = mMediaPlayer
            var subtitleTrackCapability : SubtitleCapability? = mp?.getSubtitleCapability()
            subtitleTrackCapability?.let {capability ->
                val tracks: List<LocalizedAsset>? = capability.getAvailableSubtitleTracks()

                tracks?.let { trackList ->
                    val adapter = SubtitleAdapter(trackList, activity, android.R.layout.simple_list_item_single_choice, trackList, capability, this, dialogBuilder);

                    val item: LocalizedAsset? = capability.getCurrentSubtitleTrack()
                    dialogBuilder.setSingleChoiceItems(adapter, if(item != null) {
                        trackList.indexOf(item)
                    } else {
                        0
                    }, SubtitleTrackClickListener(capability, this, dialogBuilder))
                    dialogBuilder.setCancelable(true)
                    val dialog = dialogBuilder.create()
                    dialog.show()
                }

            }
        }

        override fun setOnCloseListener(listener: SubtitleDialogListener) {
        }
    }

    /**
     * Simple interface for the Listener to notify that the dialog was closed
     */
    interface LanguageDialogListener {
        /**
         * success tells the listener whether the dialog ended with a track choice.
         */
        fun onLanguageDialogClose(success: Boolean)
    }

    /**
     * Simple interface for the Listener to notify that the dialog was closed
     */
    interface SubtitleDialogListener {
        /**
         * success tells the listener whether the dialog ended with a subtitle choice.
         */
        fun onSubtitleDialogClose(success : Boolean)
    }
}
