/*
 * Keeps one process-wide current locale, starting from the system's first locale, and pushes each
 * change to the JVM default and to registered observers. Components wrap their Context through
 * createLocalizedContext so resources resolve in that locale. Observers sit in a weak map, so they
 * hear about later changes without the registry keeping them alive.
 */
package fi.lanrovia.hbx.api.client.util

import android.content.Context
import android.os.Build
import android.content.res.Resources
import android.util.Log
import java.util.Locale
import java.util.WeakHashMap

object LocaleHelper
{
    interface CurrentLocaleObserver
    {
        fun onCurrentLocaleChanged(currentLocale: Locale)
    }
    // Used as a weak set: the Boolean value carries nothing, and an observer whose other
    // references are gone drops out without a remove call.
    private val currentLocaleObservers = WeakHashMap<CurrentLocaleObserver, Boolean>()

    // statics
    val TAG: String = LocaleHelper::class.java.simpleName

    var currentLocale: Locale = getSystemLocale()
        set (value) {
            // Assigning an equal locale does nothing, so observers are notified only on a real
            // change.
            if (field == value) return

            Log.i(TAG, "Changing locale from $field to $value")

            field = value
            Locale.setDefault(value)

            for (observer in currentLocaleObservers.keys)
            {
                observer.onCurrentLocaleChanged(value)
            }
        }

    fun createLocalizedContext(context: Context): Context
    {
        var context = context
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            val configuration = context.resources.configuration
            configuration.setLocale(currentLocale)
            context = context.createConfigurationContext(configuration)
        } else {
            val resources = context.resources
            val configuration = resources.configuration
            configuration.locale = currentLocale
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
        return context
    }

    fun getSystemLocale(): Locale
    {
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            Resources.getSystem().configuration.locales.get(0)
        } else {
            Resources.getSystem().configuration.locale
        }
    }

    fun addCurrentLocaleObserver(observer: CurrentLocaleObserver)
    {
        currentLocaleObservers[observer] = true
    }

    fun removeCurrentLocaleObserver(observer: CurrentLocaleObserver)
    {
        currentLocaleObservers.remove(observer)
    }
}
