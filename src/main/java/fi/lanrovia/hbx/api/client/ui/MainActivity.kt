/*
 * Concrete startup activity that clears the title before MainActivityBase handles each intent.
 */
package fi.lanrovia.hbx.api.client.ui

import android.content.Intent

class MainActivity : MainActivityBase() {
    override fun handleIntent(intent: Intent) {
        title = ""
        super.handleIntent(intent)
    }
}
