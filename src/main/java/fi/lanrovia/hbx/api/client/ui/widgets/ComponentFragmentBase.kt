package fi.lanrovia.hbx.api.client.ui.widgets

import android.view.View
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment
import fi.lanrovia.hbx.api.provider.HbxComponent

/**
 * A widget of a component screen: the server component it shows and its inflated view.
 */
abstract class ComponentFragmentBase : DataAccessFragment() {
    lateinit var mView: View
    var mComponent: HbxComponent? = null

    fun setComponent(component: HbxComponent) {
        mComponent = component
    }
}
