/*
 * Picks a playback fragment from the intent's video mode, attaches it to the on-screen container
 * on each resume and removes it on each pause, and passes key presses to it before default
 * handling. The fragment is created in onCreate, so that call must come before any key, pause or
 * resume handling touches it.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController

/**
 * Base video playback Activity which is used to manage
 * the video playback for the device.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class PlaybackActivity : TVDataAccessActivity() {

    companion object {
        private val tag: String = PlaybackActivity::class.java.simpleName
    }

    // region Member Variables
    private lateinit var fragment: AbstractPlaybackFragment
    // endregion


    /* Abstract superclass method implementations */
    override fun initData() {
        // NOP
    }


    /* Lifecycle callbacks */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playback)

        /*
         * Evaluate video mode and create the matching playback fragment.
         * CHANNEL creates ChannelPlaybackFragment.
         * VOD creates VodPlaybackFragment.
         */
        val extras: Bundle = intent.extras ?: Bundle().also { intent.putExtras(it) }
        // A missing extra, or one that is not a VideoMode, falls back to CHANNEL playback.
        val mode = extras["video_mode"] as? LanroviaPlaybackController.VideoMode
            ?: LanroviaPlaybackController.VideoMode.CHANNEL

        fragment = when (mode) {
            LanroviaPlaybackController.VideoMode.CHANNEL -> ChannelPlaybackFragment()
            LanroviaPlaybackController.VideoMode.VOD -> VodPlaybackFragment()
            else -> throw IllegalArgumentException("Unsupported video mode: $mode")
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Keys the fragment handles, such as media stop, which finishes the activity, return true
        // and never reach the superclass.
        if (fragment.onKey(keyCode, event)) {
            val message = "onKeyDown: keyCode=$keyCode event=$event"
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        // commitNow removes the fragment at once, running its destroy steps, so each later resume
        // re-adds the same instance and builds a fresh controller.
        with(supportFragmentManager.beginTransaction()) {
            remove(fragment)
            commitNow()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        with(supportFragmentManager.beginTransaction()) {
            add(R.id.osd_container, fragment)
            commitNow()
        }

    }
}
