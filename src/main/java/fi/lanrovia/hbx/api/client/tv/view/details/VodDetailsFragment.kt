/*
 * Shows one VOD title. Loader 0 reads the "mediaItem" path from the activity's extras, and
 * onLoadFinished builds a single overview row with Watch and Trailer buttons for the links the
 * title has. The poster is fetched with Glide. The entrance transition prepared in onCreate starts
 * when the poster is set, when it fails, or when there is none. Button presses go to onAction,
 * which starts playback of the title or its trailer.
 */
package fi.lanrovia.hbx.api.client.tv.view.details

import android.graphics.Bitmap
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.OnActionClickedListener
import androidx.leanback.widget.SparseArrayObjectAdapter
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.AndroidTvPlaybackStarterDelegate
import fi.lanrovia.hbx.api.client.tv.presenter.VodLogoPresenter
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.loader.HalRequest
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.transform.HalResourceTransformFactory

/**
 * Details of a VOD title from the "mediaItem" extra: poster, title, year, director and description,
 * with the actions watch and trailer when the title has those links.
 */
class VodDetailsFragment : AbstractDetailsFragment(), LoaderManager.LoaderCallbacks<HalResponse> {

    /**
     * Lazy because the background colour needs the activity, which is only there once onCreate
     * runs.
     */
    private val rowsAdapter by lazy {
        ArrayObjectAdapter(FullWidthDetailsOverviewRowPresenter(DescriptionPresenter(), VodLogoPresenter()).apply {
            backgroundColor = ContextCompat.getColor(requireActivity(), R.color.tv_details_background)
            initialState = FullWidthDetailsOverviewRowPresenter.STATE_HALF
            onActionClickedListener = OnActionClickedListener { action -> onAction(action.id.toInt()) }
        })
    }
    /**
     * Null until the first load, so onAction ignores presses before then.
     */
    private var vod: VodMedia? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prepareEntranceTransition()
        adapter = rowsAdapter
        // The extras may be null, in which case the request path is null.
        LoaderManager.getInstance(this).initLoader(0, requireActivity().intent.extras, this)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<HalResponse> = HalRequest.builder<Any>()
        .path(args?.getString("mediaItem"))
        .transform(HalResourceTransformFactory(requireActivity()).getTransformForClass(VodMedia::class.java))
        .build().toLoader(activity)

    override fun onLoadFinished(loader: Loader<HalResponse>, data: HalResponse?) {
        // An empty response leaves the screen unchanged.
        val vod = data?.body?.orNull() as VodMedia? ?: return
        this.vod = vod
        val row = DetailsOverviewRow(vod)
        row.actionsAdapter = SparseArrayObjectAdapter().apply {
            // SparseArrayObjectAdapter orders items by key, so Watch (1) comes before Trailer (2);
            // a title with neither link gets no buttons.
            if (vod.playbackLink != null) set(ACTION_PLAY, Action(ACTION_PLAY.toLong(), text(R.string.button_watch)))
            if (vod.trailerLink != null) set(ACTION_TRAILER, Action(ACTION_TRAILER.toLong(), text(R.string.button_watch_trailer)))
        }
        // Clearing first makes a repeated delivery replace the row instead of adding a second one.
        rowsAdapter.clear()
        rowsAdapter.add(row)
        val poster = vod.posterHref
        if (poster == null) {
            // No poster to wait for, so the transition starts right away.
            startEntranceTransition()
            return
        }
        Glide.with(requireContext()).load(poster).asBitmap().into(object : SimpleTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
                // The row's image is set before the transition starts, so the screen enters with
                // the poster in place.
                row.setImageBitmap(context, resource)
                startEntranceTransition()
            }

            override fun onLoadFailed(e: Exception?, errorDrawable: android.graphics.drawable.Drawable?) {
                // A failed poster still lets the screen enter, without an image.
                startEntranceTransition()
            }
        })
    }

    override fun onLoaderReset(loader: Loader<HalResponse>) {}

    private fun onAction(id: Int) {
        val vod = vod ?: return
        val starter = AndroidTvPlaybackStarterDelegate(requireActivity())
        when (id) {
            ACTION_PLAY -> starter.createPlaybackIntent(vod, R.id.async_task_create_playback_session)
            ACTION_TRAILER -> starter.createTrailerPlaybackIntent(vod, R.id.async_task_create_trailer_playback_session)
        }
    }

    private fun text(id: Int) = StringService.getText(activity, id)

    private class DescriptionPresenter : AbstractDetailsDescriptionPresenter() {
        override fun onBindDescription(vh: ViewHolder, item: Any) {
            val vod = item as VodMedia
            vh.title.text = vod.title
            // Year and director joined by one space, leaving out whichever is null; with both null
            // the subtitle is empty.
            vh.subtitle.text = listOfNotNull(vod.yearString, vod.director).joinToString(" ")
            vh.body.text = vod.getShortDescription(true)
        }
    }

    companion object {
        const val ACTION_PLAY = 1
        const val ACTION_TRAILER = 2
    }
}
