package fi.lanrovia.hbx.api.client.tv.view.details

import android.graphics.Bitmap
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.presenter.VodLogoPresenter
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.loader.HalRequest
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.transform.HalResourceTransformFactory

/**
 * Details of a VOD title from the "mediaItem" extra: poster, title, year, director and description.
 */
class VodDetailsFragment : AbstractDetailsFragment(), LoaderManager.LoaderCallbacks<HalResponse> {

    private val rowsAdapter by lazy {
        ArrayObjectAdapter(FullWidthDetailsOverviewRowPresenter(DescriptionPresenter(), VodLogoPresenter()).apply {
            backgroundColor = ContextCompat.getColor(requireActivity(), R.color.tv_details_background)
            initialState = FullWidthDetailsOverviewRowPresenter.STATE_HALF
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prepareEntranceTransition()
        adapter = rowsAdapter
        LoaderManager.getInstance(this).initLoader(0, requireActivity().intent.extras, this)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<HalResponse> = HalRequest.builder<Any>()
        .path(args?.getString("mediaItem"))
        .transform(HalResourceTransformFactory(requireActivity()).getTransformForClass(VodMedia::class.java))
        .build().toLoader(activity)

    override fun onLoadFinished(loader: Loader<HalResponse>, data: HalResponse?) {
        val vod = data?.body?.orNull() as VodMedia? ?: return
        val row = DetailsOverviewRow(vod)
        rowsAdapter.clear()
        rowsAdapter.add(row)
        val poster = vod.posterHref
        if (poster == null) {
            startEntranceTransition()
            return
        }
        Glide.with(requireContext()).load(poster).asBitmap().into(object : SimpleTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
                row.setImageBitmap(context, resource)
                startEntranceTransition()
            }

            override fun onLoadFailed(e: Exception?, errorDrawable: android.graphics.drawable.Drawable?) {
                startEntranceTransition()
            }
        })
    }

    override fun onLoaderReset(loader: Loader<HalResponse>) {}

    private class DescriptionPresenter : AbstractDetailsDescriptionPresenter() {
        override fun onBindDescription(vh: ViewHolder, item: Any) {
            val vod = item as VodMedia
            vh.title.text = vod.title
            vh.subtitle.text = listOfNotNull(vod.yearString, vod.director).joinToString(" ")
            vh.body.text = vod.getShortDescription(true)
        }
    }
}
