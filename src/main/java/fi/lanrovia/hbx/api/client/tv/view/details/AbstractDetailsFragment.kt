/*
 * Sets up the shared backdrop for a leanback details screen. Once the host activity is alive, it
 * attaches a BackgroundManager to the activity window with a default theme drawable and records
 * the display size. updateBackground later passes that size to AndroidTvUtil.setBackground, and
 * the manager is released in onDestroy. A ChannelMediaHolder is also made available to subclasses.
 */
package fi.lanrovia.hbx.api.client.tv.view.details

import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.DetailsSupportFragment
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.AndroidTvUtil
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import org.koin.android.ext.android.getKoin

/**
 * Base fragment for leanback details screens.
 */
abstract class AbstractDetailsFragment : DetailsSupportFragment() {
    private lateinit var backgroundManager: BackgroundManager
    private var displayMetrics: DisplayMetrics? = null

    /**
     * The Koin lookup runs on first read, not when the fragment is built.
     */
    internal val channelMediaHolder: ChannelMediaHolder by lazy { getKoin().get<ChannelMediaHolder>() }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // If the activity is missing, finishing or destroyed, setup is skipped: backgroundManager
        // stays uninitialised and displayMetrics stays null.
        val activity = activity ?: return
        if (activity.isDestroyed || activity.isFinishing) return

        backgroundManager = BackgroundManager.getInstance(activity)
        backgroundManager.setThemeDrawableResourceId(R.drawable.tv_default_background)
        backgroundManager.attach(activity.window)

        displayMetrics = DisplayMetrics().also {
            activity.windowManager.defaultDisplay.getMetrics(it)
        }
    }

    override fun onDestroy() {
        // The isInitialized check covers the early return in onActivityCreated, where the manager
        // was never assigned.
        if (::backgroundManager.isInitialized) backgroundManager.release()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Must only be called after onActivityCreated finished its setup; otherwise the !! on
     * displayMetrics throws.
     */
    fun updateBackground(uri: Uri?) {
        val activity = activity
        val backgroundManager = backgroundManager
        val width = displayMetrics!!.widthPixels
        val height = displayMetrics!!.heightPixels
        AndroidTvUtil.setBackground(activity, backgroundManager, uri, width, height)
    }
}
