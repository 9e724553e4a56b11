package fi.lanrovia.hbx.api.app

import android.app.Application
import android.view.SurfaceView
import androidx.recyclerview.widget.RecyclerView
import com.theoryinpractise.halbuilder.api.Link
import fi.lanrovia.hbx.api.hal.HalReader
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.LocaleHelper
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.ChannelCategory
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController
import fi.lanrovia.hbx.mediaplayer.LanroviaMediaPlayer
import fi.lanrovia.hbx.mediaplayer.TelviNexServiceMediaPlayer
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module
import java.util.Locale
import java.util.Collections
import java.util.WeakHashMap

/**
 * The application: sets the token prefix of the data layer and starts Koin with the app's
 * definitions. Also keeps the playback device (set-top box, Chromecast) chosen by the user.
 */
open class LanroviaMobileApplication : Application(), LocaleHelper.CurrentLocaleObserver {

    override fun onCreate() {
        super.onCreate()
        HalReader.initHal(TOKEN_PREFIX)
        startKoin {
            androidContext(this@LanroviaMobileApplication)
            modules(appModule)
        }
        LocaleHelper.addCurrentLocaleObserver(this)
    }

    /** A language switch (sign-in's profile language, the settings) loads the server's translations for it. */
    override fun onCurrentLocaleChanged(currentLocale: Locale) {
        StringService.loadFromPreference(this, currentLocale.language)
    }

    interface PlaybackDeviceChangedListener {
        fun onPlaybackDeviceChanged(newDevice: Link?)
    }

    companion object {
        const val TOKEN_PREFIX = "HBX"

        val appModule = module {
            // Created at start on the main thread: the holder builds its Handlers in its constructor.
            // The all-channels category is set through its setter, which gives it the holder's channels.
            single(createdAtStart = true) { ChannelMediaHolder().apply { allChannelsCategory = ChannelCategory(androidContext().getString(R.string.general_all)) } }
            scope(named("EPG_PROGRAM")) {
                scoped { RecyclerView.RecycledViewPool() }
            }
            // The player of a playback screen: the SDK player on the screen's surface, reporting to its controller.
            factory<LanroviaMediaPlayer> { (controller: LanroviaPlaybackController, surface: SurfaceView?) ->
                TelviNexServiceMediaPlayer(controller.activity, surface).apply {
                    setOnHBPreparedListener(controller)
                    setOnHBErrorListener(controller)
                    setOnHBInfoListener(controller)
                    setOnBufferingUpdateListener(controller)
                    setOnHBSeekCompleteListener(controller)
                    setOnBHCompletionListener(controller)
                }
            }
        }

        // Held weakly: a listener goes with the screen that holds it, as nothing removes it.
        private val playbackDeviceListeners: MutableSet<PlaybackDeviceChangedListener> =
                Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

        /** The device playback goes to; null (or a default route) plays on this device. */
        @JvmStatic
        var playbackDeviceLink: Link? = null
            set(value) {
                field = value
                playbackDeviceListeners.toList().forEach { it.onPlaybackDeviceChanged(value) }
            }

        @JvmStatic
        fun isDefaultRouteSelected(): Boolean =
                playbackDeviceLink?.href?.endsWith(":DEFAULT_ROUTE") ?: true

        @JvmStatic
        fun addPlaybackDeviceChangedListener(listener: PlaybackDeviceChangedListener) {
            playbackDeviceListeners.add(listener)
        }
    }
}
