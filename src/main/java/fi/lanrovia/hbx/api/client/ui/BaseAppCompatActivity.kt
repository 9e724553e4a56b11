/*
 * Gives activities a locale-aware base context and recreates them when a "strings_changed"
 * broadcast arrives. A receiver is registered in onCreate and unregistered in onDestroy. When the
 * broadcast arrives, the receiver marks the activity dirty and calls recreateIfNeeded. Recreation
 * happens only while the activity is resumed, so a broadcast that arrives in the background waits
 * until onResume runs the same check. Subclasses can turn recreation off by overriding
 * shouldRecreateOnLocaleChange.
 */
package fi.lanrovia.hbx.api.client.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import fi.lanrovia.hbx.api.client.util.LocaleHelper

abstract class BaseAppCompatActivity : AppCompatActivity() {

    companion object {
        val TAG: String = BaseAppCompatActivity::class.java.simpleName
    }

    /**
     * One receiver instance is kept for the whole lifetime, so onDestroy unregisters the same
     * object that onCreate registered.
     */
    private val stringsChangedReceiver = IntentReceiver()
    /**
     * True once a strings change has been seen but not yet applied by recreating.
     */
    private var isDirty = false
    /**
     * True only between onResume and onPause; subclasses may read it.
     */
    protected var resumed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "creating activity (activity=" + javaClass.simpleName + ")")
        super.onCreate(savedInstanceState)

        isDirty = false
        resumed = false

        // Registering here rather than in onResume means broadcasts that arrive while paused still
        // set isDirty.
        registerReceiver(stringsChangedReceiver, IntentFilter("strings_changed"))
    }

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        Log.d(TAG, "creating activity (activity=" + javaClass.simpleName + ")")
        super.onCreate(savedInstanceState, persistentState)

        isDirty = false
        resumed = false

        registerReceiver(stringsChangedReceiver, IntentFilter("strings_changed"))
    }

    protected open fun shouldRecreateOnLocaleChange() = true

    private fun recreateIfNeeded() {
        // All three must hold. For example, a broadcast while paused leaves isDirty true and
        // resumed false, so nothing happens; the next onResume sets resumed and calls this again,
        // which then recreates. isDirty is cleared first, so a second call before teardown does
        // not recreate twice.
        if (shouldRecreateOnLocaleChange() && resumed && isDirty) {
            Log.d(TAG, "recreating activity (activity=" + javaClass.simpleName + ", isResumed=" + resumed + ", isDirty=" + isDirty + ")")
            isDirty = false
            recreate()
        }
        else {
            Log.d(TAG, "not recreating activity (activity=" + javaClass.simpleName + ", isResumed=" + resumed + ", isDirty=" + isDirty + ")")
        }
    }

    /**
     * Returns true only for a non-null intent with the "strings_changed" action; any other case
     * returns false, and the receiver logs it as unhandled.
     */
    private fun doHandleIntent(context: Context?, intent: Intent?): Boolean {
        if (intent != null && intent.action == "strings_changed") {
            isDirty = true
            recreateIfNeeded()
            return true
        }

        return false
    }

    private inner class IntentReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(TAG, "received intent (activity=" + this@BaseAppCompatActivity.javaClass.simpleName + " action=" + (if (intent != null) intent.action else "null") + ")")
            if (!doHandleIntent(context, intent)) {
                Log.w(TAG, "unhandled intent (activity=" + this@BaseAppCompatActivity.javaClass.simpleName + " action=" + (if (intent != null) intent.action else "null") + ")")
            }
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // Every resource lookup of the activity goes through the context wrapped by LocaleHelper;
        // a null base is passed on unchanged.
        super.attachBaseContext(if (newBase != null) LocaleHelper.createLocalizedContext(newBase) else null)
    }

    override fun onDestroy() {
        Log.d(TAG, "destroying activity (activity=" + javaClass.simpleName + ")")

        unregisterReceiver(stringsChangedReceiver)
        super.onDestroy()
    }

    override fun onPause() {
        Log.d(TAG, "pausing activity (activity=" + javaClass.simpleName + ")")

        // Cleared before super.onPause, so a broadcast that arrives from here on only marks the
        // activity dirty.
        resumed = false
        super.onPause()

    }

    override fun onResume() {
        Log.d(TAG, "resuming activity (activity=" + javaClass.simpleName + ")")

        super.onResume()
        // Set after super.onResume, then any change left pending while paused is applied.
        resumed = true
        recreateIfNeeded()
    }
}
