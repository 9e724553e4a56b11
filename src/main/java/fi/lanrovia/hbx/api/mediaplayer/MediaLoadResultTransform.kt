/*
 * Reacts to the result of a remote media load on a Cast client. On success it logs the custom data
 * and posts an action to the UI thread that unregisters the status callback registered before the
 * load. On failure it logs the readable status code and hands the status to the default handling.
 */
package fi.lanrovia.hbx.api.mediaplayer

import android.util.Log

import com.google.android.gms.cast.CastStatusCodes
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.ResultTransform
import com.google.android.gms.common.api.Status

import org.jetbrains.anko.runOnUiThread

class MediaLoadResultTransform(
        val delegate: PlaybackStarterDelegate,
        val client: RemoteMediaClient,
        val callback: RemoteMediaClient.Callback
) : ResultTransform<RemoteMediaClient.MediaChannelResult, Result>() {

    override fun onSuccess(mediaChannelResult: RemoteMediaClient.MediaChannelResult)
            : PendingResult<Result>? {
        Log.v(PlaybackStarterDelegate.TAG, "Load succeeded: ${mediaChannelResult.customData}")
        delegate.mContext.runOnUiThread(UnregisterCallbackAction(this))
        // Returning null means no further pending result is chained after a successful load.
        return null
    }

    override fun onFailure(status: Status): Status {
        Log.w(PlaybackStarterDelegate.TAG, "Load failed: " + CastStatusCodes.getStatusCodeString(status.statusCode))
        return super.onFailure(status)
    }
}
