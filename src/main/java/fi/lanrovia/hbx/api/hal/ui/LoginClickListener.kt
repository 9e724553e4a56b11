/*
 * Routes clicks on the login screen to LoginActivity, using the id given at construction. The logo
 * action also requires the clicked view's own id to match, and unknown ids throw.
 */
package fi.lanrovia.hbx.api.hal.ui

import android.view.View

import fi.lanrovia.alcom.R

/**
 * Clicklistener for login screen
 */
class LoginClickListener(private val kind: Int, private val activity: LoginActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            R.id.sign_in_button -> (activity).attemptLogin()
            R.id.change_server_url -> (activity).openServicePreferences()
            R.id.login_logo -> if (view.getId() == R.id.login_logo) {
                (activity).onLogoTap()
            }
            else -> throw NullPointerException()
        }
    }
}
