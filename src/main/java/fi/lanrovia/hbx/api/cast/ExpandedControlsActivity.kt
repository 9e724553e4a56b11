/*
 * Cast expanded controller screen that inflates its own menu and wires the media route button into
 * the media_route_menu_item entry, always returning true so the menu is shown.
 */
package fi.lanrovia.hbx.api.cast

import android.view.Menu

import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity

import fi.lanrovia.alcom.R

class ExpandedControlsActivity : ExpandedControllerActivity() {

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.expanded_controller, menu)
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item)

        return true
    }

}
