package fi.lanrovia.hbx.api.client.util

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.view.Menu
import androidx.appcompat.widget.SearchView
import fi.lanrovia.hbx.api.client.R

object SearchUtil {
    /**
     * Shows the search action when VOD search is enabled and sends its queries to this activity as
     * ACTION_SEARCH intents.
     */
    fun SetupSearch(activity: Activity, menu: Menu) {
        val item = menu.findItem(R.id.action_search) ?: return
        item.isVisible = activity.resources.getBoolean(R.bool.enable_vod_search)
        val searchManager = activity.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        getSearchActionView(activity, menu).setSearchableInfo(searchManager.getSearchableInfo(activity.componentName))
    }

    fun getSearchActionView(activity: Activity, menu: Menu): SearchView =
        menu.findItem(R.id.action_search).actionView as SearchView
}
