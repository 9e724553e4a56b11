package fi.lanrovia.hbx.api.client.tv.view.playback

import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.Fragment
import fi.lanrovia.hbx.api.client.tv.view.step.LanguageFragment
import fi.lanrovia.hbx.api.client.tv.view.step.SubtitleFragment
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController
import org.koin.android.ext.android.inject

/**
 * Base video playback Fragment which is used to display
 * video playback and selection overlays.
 */
abstract class AbstractPlaybackFragment : Fragment(), LanroviaPlaybackController.CompletionHandler {

    companion object

    private lateinit var controller: LanroviaPlaybackController
    private var playbackPosition: Int = 0
    private var firstResume: Boolean = false
    internal val channelMediaHolder: ChannelMediaHolder by inject()

    lateinit var languageDelegate: LanguageFragment
    lateinit var subtitleDelegate: SubtitleFragment


    // region Public playback interface
    /**
     * Get video duration.
     *
     * @return The duration.
     */
    fun getDuration(): Int = controller.getPlayerDuration()


    /**
     * Get current video progress.
     *
     * @return The progress.
     */
    fun getProgress(): Int = controller.getPlayerProgress()

    /**
     * Get video playing state.
     *
     * @return Whether video is currently playing or not.
     */
    fun isPlaying(): Boolean = controller.isPlaying()

    /**
     * Pause video playback.
     *
     * @return true if succeeded, false otherwise.
     */
    fun pause(): Boolean = controller.pause()

    /**
     * Start or resume video playback.
     *
     * @return true if succeeded, false otherwise.
     */
    fun play(): Boolean = controller.play()

    /**
     * Open a specific channel.
     *
     * @param channel ChannelMedia object specifying the channel.
     */
    fun playChannel(channel: ChannelMedia) {
        controller.openMedia(channel)
    }

    /**
     * Seek to a specific position.
     *
     * @param position Position to seek to.
     *
     */
    fun seek(position: Int): Boolean = controller.seek(position)

    /**
     * Set the delegate for various channel assets related to current channel.
     *
     * @param channelAccessDelegate Interface used for various channel assets.
     */
    fun setChannelAccessDelegate(channelAccessDelegate: LanroviaPlaybackController.ChannelAccessDelegate) {
        controller.channelAccessDelegate = channelAccessDelegate
    }

    /**
     * Show the audio language selection dialog styled with the provided style resource.
     *
     * @param styleId Dialog style resource.
     */
    fun showLanguageDialog(styleId: Int) {
        controller.languageDelegate.showLanguageDialog(styleId)
    }

    /**
     * Show the subtitle selection dialog styled with the provided style resource.
     *
     * @param styleId Dialog style resource.
     */
    fun showSubtitleDialog(styleId: Int) {
        controller.subtitleDelegate.showSubtitleDialog(styleId)
    }

    /**
     * Toggle playback state.
     *
     * @return true if succeeded, false otherwise.
     */
    fun togglePlay(): Boolean = controller.togglePlay()
    // endregion


    /* Public interface CompletionHandler implementation */
    override fun onCompletion() {
        // Completion closes the whole hosting activity, not just this fragment.
        requireActivity().finish()
    }


    /* Lifecycle callbacks */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        controller.initViews()
        controller.setupMedia(requireActivity().intent.extras)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Orientation is stored before scaling so scaleVideoView works with the new value.
        controller.setOrientation(newConfig.orientation)
        controller.scaleVideoView() // Explicitly scale video view on configuration change
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // Without saved state the position stays 0.
            playbackPosition = savedInstanceState.getInt("playback_position", 0)
        }

        firstResume = true // The next resume is the first one

        // Custom Fragment initialization
        val fragmentArguments = requireActivity().intent.extras ?: Bundle()
        // The controller is built from the activity's intent extras, not from fragment arguments.
        // It falls back to an empty Bundle when the intent has none.
        controller = LanroviaPlaybackController(requireActivity(), fragmentArguments, null)
        controller.completionHandler = this

        // Each delegate is set up against this fragment and the controller, then handed back to
        // the controller. The show dialog methods reach the delegates through the controller.
        subtitleDelegate = SubtitleFragment().setup(this, controller)
        controller.subtitleDelegate = subtitleDelegate

        languageDelegate = LanguageFragment().setup(this, controller)
        controller.languageDelegate = languageDelegate

        channelMediaHolder.registerProgramSetChangedListener(controller)
    }

    override fun onDestroy() {
        // The controller is unregistered before it is suspended and destroyed, so the holder never
        // calls into a destroyed controller.
        channelMediaHolder.unregisterProgramSetChangedListener(controller)
        controller.suspend()
        controller.destroy()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun onKey(keyCode: Int, event: KeyEvent) = when (keyCode) {
        KeyEvent.KEYCODE_MEDIA_STOP -> {
            activity?.finish()
            true
        }
        else -> false
    }

    override fun onPause() {
        super.onPause()
        // Progress is captured before controller.onPause so it records where playback stopped.
        playbackPosition = controller.getPlayerProgress()
        controller.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The first resume after onCreate skips restoring, because onActivityCreated has just
        // called setupMedia. Later resumes seek back to the stored position before resuming the
        // controller.
        if (!firstResume) {
            // A positive live progress takes priority. If the player reports 0, the position
            // captured in onPause or restored in onCreate is used instead. For example, if
            // playback was paused at 42000 and the player reports 0 on return, it seeks to 42000.
            if (controller.getPlayerProgress() > 0) {
                playbackPosition = controller.getPlayerProgress()
            }
            controller.setPlayerProgress(playbackPosition)
            controller.onResume()
        }
        firstResume = false // Later resumes restore the saved position
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("playback_position", playbackPosition)
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        controller.suspend()
        super.onStop()
    }
}
