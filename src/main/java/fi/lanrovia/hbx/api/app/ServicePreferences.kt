/*
 * Builds its preference screen in code, with a single text field stored under the server
 * preference key.
 */
package fi.lanrovia.hbx.api.app

import android.os.Bundle
import android.preference.EditTextPreference
import android.preference.PreferenceFragment
import fi.lanrovia.alcom.R

/**
 * Developer setting: the server URL the data layer talks to.
 */
class ServicePreferences : PreferenceFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferenceScreen = preferenceManager.createPreferenceScreen(activity).apply {
            addPreference(EditTextPreference(activity).apply {
                key = getString(R.string.server_preference_key)
                setTitle(R.string.server_preference_title)
                // The default is written only when nothing is stored yet under the key, so an
                // edited URL survives reopening the screen.
                setDefaultValue(getString(R.string.service_url))
            })
        }
    }
}
