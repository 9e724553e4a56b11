/*
 * Base for an on-screen display fragment that hides itself after a timeout. tickle() shows the
 * fragment and queues a delayed TIMER message on a handler that holds the fragment only weakly.
 * When that message arrives, onTimeout() hides the fragment unless sticky mode is on. sticky()
 * cancels any pending timer when switched on and shows or hides the fragment directly. The handler
 * is created in onCreate, so tickle, sticky and cancelTimeout must not run before it; onStop drops
 * any pending timer, and onResume always resets to non-sticky and hidden.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback.osd

import android.os.Bundle
import android.os.Handler
import android.os.Message
import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import org.koin.android.ext.android.inject
import java.lang.ref.WeakReference

abstract class AbstractOSDFragment : Fragment() {

    val channelMediaHolder : ChannelMediaHolder by inject()

    private lateinit var handler: Handler
    /**
     * While true, onTimeout leaves the fragment visible; it is set back to false on every resume.
     */
    private var stickyState = false

    /**
     * Subclasses may override this; a value of zero or less turns off auto-hide in tickle().
     */
    open val timeout: Long
        get() = DEFAULT_TIMEOUT

    val isSticky: Boolean
        get() = stickyState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Until this runs, the lateinit handler is unset and the timer methods throw.
        handler = TimeoutHandler(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // Because sticky(false) calls setVisible(false), a resumed fragment always starts hidden.
        sticky(false)
    }

    override fun onStop() {
        // Removing the timer before stopping keeps onTimeout from firing on a stopped fragment.
        cancelTimeout()

        super.onStop()
    }

    @CallSuper
    open fun onTimeout() {
        if (!stickyState) {
            setVisible(false)
        }
    }

    fun setVisible(visible: Boolean) {
        // This throws if the fragment is not attached, even before isAdded is checked.
        val fragmentManager = requireFragmentManager()
        if (isAdded) {
            // A transaction is committed only when the state actually changes; asking for the
            // current state does nothing.
            when {
                visible && isHidden -> fragmentManager.beginTransaction().show(this).commit()
                !visible && !isHidden -> fragmentManager.beginTransaction().hide(this).commit()
            }
        }
    }

    /**
     * Switching on removes any pending timer and shows the fragment; switching off only hides it
     * and leaves any queued timer in place.
     */
    fun sticky(on: Boolean) {
        this.stickyState = on

        when (on) {
            true -> when (handler.hasMessages(TIMER)) {
                true -> handler.removeMessages(TIMER)
                else -> {}
            }

            else -> {}
        }

        setVisible(on)
    }

    fun toggleSticky() {
        sticky(!stickyState)
    }

    /**
     * Returns true only when a timer message was pending and has been removed.
     */
    fun cancelTimeout(): Boolean {
        return when {
            handler.hasMessages(TIMER) -> {
                handler.removeMessages(TIMER)
                true
            }
            else -> false
        }
    }

    fun tickle() {
        cancelTimeout()
        setVisible(true)

        val time: Long = timeout
        // Each tickle restarts the countdown, so with the default 5000 ms the fragment hides 5 s
        // after the last call.
        if (!handler.hasMessages(TIMER) && time > 0) {
            handler.sendEmptyMessageDelayed(TIMER, time)
        }
    }

    companion object {
        private const val TIMER = 1
        const val DEFAULT_TIMEOUT : Long = 5000 // 5 seconds
    }

    //
    // TimeoutHandler
    //
    private class TimeoutHandler(fragment: AbstractOSDFragment) : Handler() {

        private val fragmentRef: WeakReference<AbstractOSDFragment> = WeakReference<AbstractOSDFragment>(fragment)

        /**
         * A message that arrives after the fragment has been collected is dropped.
         */
        override fun handleMessage(message: Message) {
            val fragment = this.fragmentRef.get()

            when (message.what) {
                TIMER -> if (fragment != null) {
                    fragment.onTimeout()
                }
            }
        }
    }
}
