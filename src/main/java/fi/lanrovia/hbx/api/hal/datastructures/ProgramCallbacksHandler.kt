package fi.lanrovia.hbx.api.hal.datastructures

import android.view.View

class ProgramCallbacksHandler {
    /**
     * Actions on a programme or recording row: play it, open its details, open a bucket.
     */
    interface ProgramCallbacks {
        fun onItemPlay(item: Media)
        fun onItemDetailsSelected(parentView: View, item: Media)
        fun onOpenBucket(bucket: MediaBucket<*>)
    }
}
