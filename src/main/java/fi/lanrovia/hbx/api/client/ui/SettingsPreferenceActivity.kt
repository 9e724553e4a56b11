/*
 * Once the activity is created and a user is signed in, one HAL fetch with task ID 1 starts. Its
 * callback hands the fetched resource's properties to a new settings fragment, which replaces the
 * activity's content.
 */
package fi.lanrovia.hbx.api.client.ui

import android.content.Context
import android.os.Bundle
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity

/**
 * The settings screen: fetches the signed-in user's "me" resource and shows its values, the
 * language choice among them, through SettingsPreferenceFragment.
 */
class SettingsPreferenceActivity : DataAccessActivity() {

    override fun initData() {
        // Task ID 1 is what onAsyncHALContentTaskDone matches to recognise this result.
        AsyncHALContentTask(this as Context, 1).execute(HttpClientHelper.getServiceUrl(this), getString(R.string.hal_me))
    }

    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, resultingRR: ReadableRepresentation?): Boolean {
        val ret = super.onAsyncHALContentTaskDone(taskID, result, resultingRR)
        // Nothing is shown when the base class returns false, another task reports, or no
        // representation came back.
        if (ret && taskID == 1 && resultingRR != null) {
            val fragment = SettingsPreferenceFragment()
            fragment.setProperties(resultingRR.properties)
            // commitAllowingStateLoss lets the replace go through even after the activity's state
            // was saved.
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitAllowingStateLoss()
        }
        return ret
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (isLoggedIn) {
            initData()
        }
    }

    override fun onResume() {
        super.onResume()
        currentScreenName = "Settings"
    }
}
