package fi.lanrovia.hbx.api.client.ui.vod

import android.os.Bundle
import fi.lanrovia.hbx.api.hal.data.adapters.VodMediaRVAdapter
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket

/**
 * The items of a collection (a series, a season, a search): movies and further buckets. A bucket
 * tap goes to the collection listener; an answer that is a single bucket is forwarded to it at
 * once, marked as opened automatically.
 */
class MediaGroupGridFragment : MediaQueryGridFragment() {

    interface CollectionOnClickListener {
        fun onCollectionClick(bucket: MediaBucket<*>, autoOpened: Boolean)
    }

    companion object {
        fun newInstance(layout: Int, baseUrl: String, filter: MediaQueryFilter?): MediaGroupGridFragment = MediaGroupGridFragment().apply {
            mediaFilter = filter
            arguments = Bundle().apply {
                putInt(ARG_LAYOUT, layout)
                putString(ARG_MEDIA_BASE_URL, baseUrl)
            }
        }
    }

    private var collectionOnClickListener: CollectionOnClickListener? = null

    fun setCollectionOnClickListener(listener: CollectionOnClickListener?) {
        collectionOnClickListener = listener
    }

    override fun onFirstPage(adapter: VodMediaRVAdapter) {
        if (adapter.itemCount == 1) {
            (adapter.getItem(0) as? MediaBucket<*>)?.let { collectionOnClickListener?.onCollectionClick(it, true) }
        }
    }

    override fun onBucketClick(bucket: MediaBucket<*>) {
        collectionOnClickListener?.onCollectionClick(bucket, false)
    }
}
