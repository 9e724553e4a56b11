package fi.lanrovia.hbx.api.client.ui.details

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.displaybitmaps.util.ImageFetcher

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment

/**
 * Base of the detail pages. A subclass inflates its layout into mFragment before calling
 * onCreateView here, which wires the media controls found in it to onClick; a control the
 * subclass does not handle goes to the host's MediaDetailControlsCallbacks with the current item.
 */
open class MediaDetailFragment : DataAccessFragment(), View.OnClickListener {

    interface MediaDetailControlsCallbacks {
        fun onMediaControlsClick(v: View, media: Media)
    }

    var mCurrentItem: Media? = null
    lateinit var mFragment: View
    var mMediaControlsHandler: MediaDetailControlsCallbacks? = null

    var mImageFetcher: ImageFetcher? = null
    var mSecondaryImageFetcher: ImageFetcher? = null

    /**
     * Sets the media of the page and the fetchers for its thumbnail and its wide image.
     */
    fun setImageFetcher(media: Media, imageFetcher: ImageFetcher?, secondaryImageFetcher: ImageFetcher?) {
        mCurrentItem = media
        mImageFetcher = imageFetcher
        mSecondaryImageFetcher = secondaryImageFetcher
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (mMediaControlsHandler == null) {
            mMediaControlsHandler = context as? MediaDetailControlsCallbacks
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        if (!this::mFragment.isInitialized) {
            return null
        }
        for (id in CONTROL_IDS) {
            mFragment.findViewById<View>(id)?.setOnClickListener(this)
        }
        return mFragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (mCurrentItem != null) {
            setViewData()
        }
    }

    /**
     * Fills the views from mCurrentItem; the subclasses know the fields of their media type.
     */
    open fun setViewData() {
    }

    override fun onClick(v: View) {
        val media = mCurrentItem ?: return
        mMediaControlsHandler?.onMediaControlsClick(v, media)
    }

    companion object {
        val CONTROL_IDS = intArrayOf(R.id.button_watch, R.id.button_recording_watch, R.id.button_watch_trailer,
                R.id.button_buy, R.id.button_add_channel, R.id.button_record, R.id.button_remove)
    }
}
