/*
 * Shows details for a recording, using the same presenter layout as the program screen but with a
 * recording description presenter. Data loads through the recording loader, keyed "recording".
 * setupRecording creates the overview row on first load. It then orders the image selectors by the
 * intent's USE_CHANNEL_LOGO flag and loads the chosen image with Glide, centre-cropped. On success
 * it sets the overview image view's scale type and padding before putting the bitmap on the row.
 * Every image outcome ends by starting the entrance transition.
 */
package fi.lanrovia.hbx.api.client.tv.view.details

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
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
import fi.lanrovia.hbx.api.client.tv.presenter.ImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.MediaImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.OrderedImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramChannelImageSelector
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramLogoPresenter
import fi.lanrovia.hbx.api.client.tv.presenter.RecordingDescriptionPresenter

class RecordingDetailsFragment : ProgramDetailsFragment() {

    companion object {
        /**
         * Intent extra key. When it is true, the channel logo selector is tried before the media
         * image selector.
         */
        const val USE_CHANNEL_LOGO = "useChannelLogo"
    }

    override fun createPresenter(): FullWidthDetailsOverviewRowPresenter {
        return FullWidthDetailsOverviewRowPresenter(
            RecordingDescriptionPresenter(requireContext()),
            ProgramLogoPresenter(
                resources.getDimensionPixelSize(R.dimen.tv_program_card_width),
                resources.getDimensionPixelSize(R.dimen.tv_program_card_height)
            )
        ).apply {
            backgroundColor = ContextCompat.getColor(requireActivity(), R.color.tv_details_background)
            actionsBackgroundColor = ContextCompat.getColor(requireActivity(), R.color.tv_details_actions_background)
            initialState = FullWidthDetailsOverviewRowPresenter.STATE_HALF
        }
    }

    override fun initData() {
        val activity = requireActivity()
        // The link is read from the intent under "mediaItem" but handed to the loader under
        // "recording".
        val recording = activity.intent.getStringExtra("mediaItem")
        if (recording != null) {
            val args = Bundle().apply {
                putString("recording", recording)
            }

            // This uses LOADER_ID_RECORDING, so the program loader from the parent class is never
            // started here.
            LoaderManager.getInstance(this).restartLoader(LOADER_ID_RECORDING, args, this)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun reloadData() {
        val recordingMedia = recordingMedia
        if (recordingMedia != null) {
            val args = Bundle().apply {
                // A reload uses the loaded recording's own link; the !! throws if it has no
                // resource link.
                putString("recording", recordingMedia.resourceLink!!.href)
            }

            LoaderManager.getInstance(this).restartLoader(LOADER_ID_RECORDING, args, this)
        }
    }

    override fun setupRecording() {
        // Nothing is built until recordingMedia has loaded. On later loads the existing row is
        // reused.
        if (recordingMedia == null) return

        if (row == null) {
            row = DetailsOverviewRow(recordingMedia)
        }

        // super runs after the row exists and before the image is chosen, so the image callbacks
        // below always have a row to fill.
        super.setupRecording()
        val activity = requireActivity()

        // The host activity intent decides whether the channel logo or the program image is preferred.
        val intent = activity.intent
        val first: ImageSelector<*>
        val last: ImageSelector<*>

        // Missing extras and a missing key both count as false, so the media image is preferred by
        // default.
        if (intent.extras?.getBoolean(USE_CHANNEL_LOGO, false) == true) {
            first = ProgramChannelImageSelector()
            last = MediaImageSelector()
        } else {
            first = MediaImageSelector()
            last = ProgramChannelImageSelector()
        }

        val imageSelector = OrderedImageSelector(
            ImmutableList.of(
                first, last
            )
        )

        // A null result means neither selector found an image, and the run branch shows the
        // recording placeholder.
        val info = imageSelector.apply(recordingMedia)
        info?.let {
            // Unlike the program screen, the full card width is requested for every scale type. A
            // logo gets no three-quarter reduction.
            val width = resources.getDimensionPixelSize(R.dimen.tv_program_card_width)
            val uri = info.uri.buildUpon()
                .appendQueryParameter("width", Integer.toString(width))
                .build()

            // The placeholder shows while loading, and dontAnimate skips Glide's transition when
            // the bitmap arrives.
            Glide.with(activity)
                .load(uri.toString())
                .asBitmap()
                .centerCrop()
                .dontAnimate()
                .error(R.drawable.tv_recording_placeholder)
                .placeholder(R.drawable.tv_recording_placeholder)
                .into(object : SimpleTarget<Bitmap>() {
                    // A failed load still starts the entrance transition, after the placeholder is
                    // set on the row.
                    override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                        val img = row
                        img?.imageDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.tv_recording_placeholder)
                        startEntranceTransition()
                    }

                    override fun onResourceReady(
                        resource: Bitmap?,
                        glideAnimation: GlideAnimation<in Bitmap>?
                    ) {
                        // This is null once the fragment's view is gone; then only the row is
                        // updated.
                        val frame = view?.let { it.findViewById<View>(R.id.details_overview_image) as ImageView }
                        if (frame != null) {
                            // The view's scale type follows the selector's choice for this image.
                            frame.scaleType = info.scaleType
                            if (info.scaleType === ImageView.ScaleType.CENTER_INSIDE) {
                                // CENTER_INSIDE images get the channel logo padding on all four
                                // sides.
                                frame.setPadding(
                                    resources.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingLeft),
                                    resources.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingTop),
                                    resources.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingRight),
                                    resources.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingBottom)
                                )
                            } else {
                                // Ensure no padding is set if not channel logo.
                                frame.setPadding(0, 0, 0, 0)
                            }
                        }

                        val img = row
                        // The bitmap goes on the row only after the view's scale type and padding
                        // are set.
                        img?.setImageBitmap(requireContext(), resource)
                        startEntranceTransition()
                    }
                })
        } ?: run {
            // row?. means a missing row is skipped here, while the transition still starts.
            row?.imageDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.tv_recording_placeholder)
            startEntranceTransition()
        }
    }
}
