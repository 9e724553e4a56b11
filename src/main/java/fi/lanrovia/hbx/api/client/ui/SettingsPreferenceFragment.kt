/*
 * Builds a settings screen from an XML preference resource and a property map passed in through
 * setProperties, which has to be called before the view is created. If the map is empty, nothing
 * is added to the screen. onCreateView reads the default SharedPreferences and writes property
 * values into matching preference summaries. It also adds a language list, extra list entries and
 * info rows such as the app version, plus the server URL in developer mode. A SharedPreferences
 * listener, registered between onStart and onStop, applies a new language and relaunches the app.
 */
package fi.lanrovia.hbx.api.client.ui

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.LocaleHelper
import fi.lanrovia.hbx.api.hal.data.StringService
import io.jsonwebtoken.lang.Strings
import java.util.Locale

class SettingsPreferenceFragment : PreferenceFragmentCompat() {
    companion object {
        private val tag = SettingsPreferenceFragment::class.java.simpleName
    }

    /**
     * Created in onCreateView and reused by onStart/onStop, so it is null before the first view is
     * created.
     */
    private var preferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    /**
     * Info-row titles mapped to their summary text; the title also serves as the preference key.
     */
    private var infoItems = mapOf<String, String?>()
    /**
     * Values come only from setProperties. Keys are either existing preference keys or names whose
     * list values become added preferences.
     */
    private var properties = mapOf<String, Any>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        val activity = requireActivity()
        val sharedPreferences: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(activity)

        // Reacts only to the language key; changes to any other key are ignored.
        preferenceChangeListener = object: SharedPreferences.OnSharedPreferenceChangeListener {
            override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
                when (key) {
                    "SETTING_LANGUAGE_VALUE" -> {
                        // A missing or null language value leaves the locale unchanged and skips
                        // the relaunch.
                        prefs.getString(key, null)?.let {
                            LocaleHelper.currentLocale = Locale(it)

                            val context = requireActivity()
                            val packageManager = context.packageManager
                            val intent = packageManager.getLaunchIntentForPackage(activity.packageName)
                            // Restart the app so the new language is applied everywhere
                            if (intent != null) {
                                // CLEAR_TASK together with NEW_TASK ends the current task's
                                // activities, so every screen is rebuilt under the new locale.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                startActivity(intent)
                            }
                        }
                        Log.i(tag, "onSharedPreferenceChanged: ")
                    }
                }
            }
        }

        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener)

        Log.i(tag, "onCreateView: $sharedPreferences")

        // This flag only decides whether the server URL row is added below.
        val developer_mode = sharedPreferences.getBoolean("DEVELOPER_VALUE", false)


        if (properties.isNotEmpty()) {
            // The stored choice wins. Otherwise the profile's "profileLanguage" property is used,
            // which may still be null.
            val profileLanguage = sharedPreferences.getString("SETTING_LANGUAGE_VALUE", getProfileLanguage()) ?: getProfileLanguage()

                properties.keys.forEach {
                    Log.i(tag,it)
                    val value = properties.get(it)
                    // A key that already exists in the XML gets its property value as the summary.
                    // Non-list values without a matching preference are skipped.
                    if (findPreference<Preference>(it) != null) {
                        findPreference<Preference>(it)?.summary = value as String?
                    } else if (value is ArrayList<*>) {
                        if ( value.isNotEmpty() &&  value[0] is String ) {
                            val languages = (properties[it] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                            val preferenceTitle = StringService.getText(activity, R.string.userprofile_language)
                            // Each entry shows the language in its own tongue, then in the default
                            // locale. For example, "fi" with an English default gives "Suomi (
                            // Finnish )".
                            val entries = languages.mapNotNull { lang ->
                                try {
                                    val locale = Locale(lang)
                                    Strings.capitalize(locale.getDisplayLanguage(locale)) + " ( " + Strings.capitalize(locale.getDisplayLanguage()) + " )"
                                } catch (e: NullPointerException) {
                                    Log.e(tag, "Trying to find local threw a NullPointerException " + e)
                                    null
                                }
                            }
                            val entryValues = languages

                            // The theme wrapper makes the added preference use the same style as
                            // the others.
                            val listPreference = ListPreference( ContextThemeWrapper(requireContext(), R.style.FlavorAppTheme) )
                            listPreference.apply {
                                isIconSpaceReserved = false
                                key = "SETTING_LANGUAGE_VALUE"
                                setDefaultValue(getProfileLanguage())
                                // A single language offers no choice, so the list is shown
                                // disabled.
                                isEnabled = entries.size >= 2
                                title = preferenceTitle
                                this.value = profileLanguage
                                this.entries = entries.toTypedArray()
                                this.entryValues = entryValues.toTypedArray()
                                // "%s" makes ListPreference show the currently selected entry as
                                // its summary.
                                summary = "%s"
                            }
                            // Prevents a second language list if the XML or an earlier pass
                            // already added this key.
                            if (findPreference<Preference>("SETTING_LANGUAGE_VALUE") == null) {
                                preferenceScreen.addPreference(listPreference)
                            }
                        } else {
                            // The property name becomes both key and title, and the settings label
                            // is the summary.
                            val title = activity.getString(R.string.android_action_settings)
                            val preference = createPreference(it, title)
                            preferenceScreen.addPreference(preference)
                        }
                    }
                }
                // Replaced on each view creation, so rows don't pile up across view recreations.
                infoItems = mapOf(
                    StringService.getText(activity, R.string.app_version) to "20.01-release-build2020030316"
                )
                if (developer_mode) {
                    infoItems +=  mapOf(
                        StringService.getText(activity, R.string.general_server) to HttpClientHelper.getServiceUrl(activity)
                    )
                }

                // The localized title is the key, so an existing row with the same title is not
                // added again.
                infoItems.keys.forEach {
                    val value = infoItems[it] as String
                    val preference = createPreference(it, value)
                    if (findPreference<Preference>(it) == null) {
                        preferenceScreen.addPreference(preference)
                    }
                }

        }
        return view
    }

    /**
     * Null when the property is absent; the cast fails if the property is present but not a
     * String.
     */
    fun getProfileLanguage(): String? {
        return properties["profileLanguage"] as String?
    }

    /**
     * The key doubles as the visible title, and the value becomes the summary.
     */
    fun createPreference(key: String, value: String): Preference {
        return Preference(ContextThemeWrapper(requireContext(), R.style.FlavorAppTheme)).apply {
            isIconSpaceReserved = false
            this.key = key
            this.title = key
            summary = value
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_preference, rootKey)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Re-registers the listener created in onCreateView; before that it is null.
        PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    override fun onStop() {
        // Unregistering while stopped means a language change made elsewhere is not acted on until
        // the next start.
        PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
        super.onStop()
    }

    /**
     * Anything that is not a Map clears the properties to an empty map.
     */
    @Suppress("UNCHECKED_CAST")
    fun setProperties(properties: Any) {
        // Keep only the entries with a String key and a non-null value
        this.properties = if (properties is Map<*, *>) {
            if (properties.all { it.key is String && it.value is Any }) {
                // When every entry already passes, the given map instance is kept as is rather
                // than copied.
                properties as Map<String, Any>
            } else {
                Log.w("asMapOfType", "Type check failed, filtering map content")
                // LinkedHashMap keeps the source iteration order, which is the order preferences
                // are added.
                val filtered = LinkedHashMap<String, Any>()
                for ((entryKey, entryValue) in properties) {
                    if (entryKey is String && entryValue is Any) {
                        filtered[entryKey] = entryValue
                    }
                }
                filtered
            }
        } else {
            emptyMap()
        }
    }
}
