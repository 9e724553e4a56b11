/*
 * When invoked, unregisters the transform's status callback from its remote media client.
 */
package fi.lanrovia.hbx.api.mediaplayer

import android.content.Context

class UnregisterCallbackAction(
        val transform: MediaLoadResultTransform
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        transform.client.unregisterCallback(transform.callback)
    }
}
