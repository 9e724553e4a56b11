/*
 * Shows details for a TV program. createPresenter builds a full-width overview presenter from
 * description and logo presenters, opening half-expanded. initData and reloadData start the
 * program loader with a "mediaItem" link, taken from the activity intent or from the loaded media,
 * with this fragment as the callbacks. setupProgram builds the overview row once programMedia has
 * loaded. setupChannel picks an image for that media, loads it with Glide and calls
 * startEntranceTransition whether the image succeeds, fails or is absent.
 */
package fi.lanrovia.hbx.api.client.tv.view.details

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.loader.app.LoaderManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.google.common.collect.ImmutableList
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.presenter.MediaImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.OrderedImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramChannelImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramDescriptionPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramLogoPresenter

open class ProgramDetailsFragment : AbstractProgramDetailsFragment() {

    override fun createPresenter(): FullWidthDetailsOverviewRowPresenter {
        val descriptionPresenter = ProgramDescriptionPresenter(activity)
        val logoPresenter = ProgramLogoPresenter(
            resources.getDimensionPixelSize(R.dimen.tv_program_card_width),
            resources.getDimensionPixelSize(R.dimen.tv_program_card_height)
        )
        return FullWidthDetailsOverviewRowPresenter(descriptionPresenter, logoPresenter).apply {
            backgroundColor = ContextCompat.getColor(requireActivity(), R.color.tv_details_background)
            actionsBackgroundColor = ContextCompat.getColor(requireActivity(), R.color.tv_details_actions_background)
            initialState = FullWidthDetailsOverviewRowPresenter.STATE_HALF
        }
    }

    override fun initData() {
        val activity = requireActivity()
        val mediaItem = activity.intent.getStringExtra("mediaItem")
        if (mediaItem != null) {
            val args = Bundle().apply {
                putString("mediaItem", mediaItem)
            }

            // restartLoader replaces any loader already running under LOADER_ID_PROGRAM. When the
            // intent lacks the extra, nothing is loaded.
            LoaderManager.getInstance(this).restartLoader(LOADER_ID_PROGRAM, args, this)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun reloadData() {
        val programMedia = programMedia
        if (programMedia != null) {
            val args = Bundle().apply {
                // A reload uses the loaded media's own link, not the intent extra; the !! throws
                // if the media has no resource link.
                putString("mediaItem", programMedia.resourceLink!!.href)
            }

            LoaderManager.getInstance(this).restartLoader(LOADER_ID_PROGRAM, args, this)
        }
    }

    override fun setupChannel() {
        super.setupChannel()

        // The list order sets the preference: the media image selector is listed before the
        // channel image selector.
        val imageSelector = OrderedImageSelector(
            ImmutableList.of(
                MediaImageSelector(),
                ProgramChannelImageSelector()
            )
        )

        // A null result means no image was found, and the run branch below shows the placeholder
        // instead.
        val info = imageSelector.apply(programMedia)
        info?.let {
            var width = resources.getDimensionPixelSize(R.dimen.tv_program_card_width)

            // Example: a 313 px card width becomes 234.75, and toInt truncates that to 234.
            if (info.scaleType === ImageView.ScaleType.CENTER_INSIDE) {
                // Logos shown inside the card are requested at three quarters of the card width.
                width = (width * 0.75).toInt()
            }

            // The chosen width travels as a width query parameter on the image URI.
            val uri = info.uri.buildUpon()
                .appendQueryParameter("width", Integer.toString(width))
                .build()

            // asBitmap delivers a Bitmap to the SimpleTarget below rather than into a view. The
            // target puts it on the overview row itself.
            Glide.with(requireContext())
                .load(uri.toString())
                .asBitmap()
                .fitCenter()
                .error(R.drawable.tv_program_placeholder)
                .into(object : SimpleTarget<Bitmap>() {
                    // On failure the row gets the placeholder drawable and the entrance transition
                    // still starts, so this path ends the same way as success.
                    override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                        val img = row
                        img?.imageDrawable =
                            ContextCompat.getDrawable(activity!!, R.drawable.tv_program_placeholder)
                        startEntranceTransition()
                    }

                    override fun onResourceReady(
                        resource: Bitmap?,
                        glideAnimation: GlideAnimation<in Bitmap>?
                    ) {
                        val img = row
                        img?.setImageBitmap(activity!!, resource)
                        startEntranceTransition()
                    }
                })
        } ?: run {
            // The !! assumes setupProgram has already created the row; this path sets the
            // placeholder directly.
            row!!.imageDrawable =
                ContextCompat.getDrawable(activity!!, R.drawable.tv_program_placeholder)
            startEntranceTransition()
        }
    }

    override fun setupProgram() {
        // Nothing is built until programMedia has loaded.
        if (programMedia == null) return

        // On a reload the existing row is kept, so it is only created on the first load.
        if (row == null) {
            row = DetailsOverviewRow(programMedia)
        }

        // super runs only after the row exists.
        super.setupProgram()
    }
}
