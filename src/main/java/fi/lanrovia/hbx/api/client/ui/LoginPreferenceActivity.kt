package fi.lanrovia.hbx.api.client.ui

import android.preference.PreferenceActivity
import fi.lanrovia.hbx.api.app.ServicePreferences

/**
 * The service settings reachable from the sign-in screen: shows ServicePreferences, the only
 * fragment it accepts.
 */
class LoginPreferenceActivity : PreferenceActivity() {
    override fun isValidFragment(fragmentName: String?) = fragmentName == ServicePreferences::class.java.name
}
