/*
 * Shows program media items as leanback image cards. onCreateViewHolder builds and colours each
 * card and sizes its main image, and it hands the card to a ProgramViewHolder. Binding passes the
 * item to that holder, and unbinding passes null. The holder writes the title and a channel, date
 * and time line, asks the image selector for an image, and loads it with Glide, adding a width
 * parameter to the URI. When there is no item, or the selector finds no image, the holder cancels
 * any Glide load and clears the image.
 */
package fi.lanrovia.hbx.api.client.tv.presenter

import android.annotation.TargetApi
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.google.common.base.Optional
import com.google.common.base.Preconditions
import com.google.common.collect.ImmutableList
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ProgramPresenter : Presenter {

    /**
     * Every holder this presenter creates shares this selector. Its apply result may be null, and
     * the holder checks for that.
     */
    val imageSelector: ImageSelector<Any?>

    constructor() : super() {
        imageSelector = OrderedImageSelector(ImmutableList.of(MediaImageSelector(), ProgramChannelImageSelector()))
    }

    constructor(imageSelector: ImageSelector<Any?>) : super() {
        // A null selector fails here at construction instead of at the first bind.
        this.imageSelector = Preconditions.checkNotNull(imageSelector)
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val cardView = ImageCardView(parent.context)
        val cardBgColor = ContextCompat.getColor(parent.context, R.color.tv_card_background)
        
        with (cardView) {
            setBackgroundColor(cardBgColor)
            // The !! throws if the card layout has no info_field view. Painting it and the card
            // the same colour keeps the whole card one tone.
            findViewById<View>(R.id.info_field)!!.setBackgroundColor(cardBgColor)
            mainImageView.setBackgroundColor(ContextCompat.getColor(parent.context, R.color.tv_program_card_background))
            // The same width dimension is passed to the holder as imageWidth, so the requested
            // image width matches the card's image width.
            setMainImageDimensions(parent.resources.getDimensionPixelSize(R.dimen.tv_program_card_width),
                    parent.resources.getDimensionPixelSize(R.dimen.tv_program_card_height))
        }

        return ProgramViewHolder(cardView, imageSelector,
            parent.resources.getDimensionPixelSize(R.dimen.tv_program_card_width))
    }

    /**
     * Both casts throw ClassCastException if the adapter supplies an item that is not a
     * ProgramMedia.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        (viewHolder as ProgramViewHolder).setProgramMedia(item as ProgramMedia)
    }

    /**
     * Binding null resets the text, badge and image, so a recycled card shows nothing from its
     * last item.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder as ProgramViewHolder).setProgramMedia(null)
    }

    companion object {
        val TAG: String = ProgramPresenter::class.java.simpleName
    }

    class ProgramViewHolder(val cardView: ImageCardView, val imageSelector: ImageSelector<Any?>, val imageWidth: Int): Presenter.ViewHolder(cardView), KoinComponent {
        /**
         * Koin resolves the holder lazily, on first access.
         */
        val channelMediaHolder by inject<ChannelMediaHolder>()

        /**
         * Absent before the first bind and after each unbind.
         */
        private var programMedia: Optional<ProgramMedia> = Optional.absent()
        fun getProgramMedia():Optional<ProgramMedia> = programMedia

        fun setProgramMedia(programMediaNullable: ProgramMedia?) {
            val resources = cardView.resources
            programMedia = Optional.fromNullable(programMediaNullable)
            if (programMedia.isPresent) {
                val media = programMedia.get()
                // A null channel drops the title prefix, so the text becomes "<date> <time>"
                // instead of "<channel> <date> <time>".
                val channel = channelMediaHolder.getChannelById(media.channelId)
                val contentText = StringBuilder()
                    .append(if (channel != null) channel.title + " " else "")
                    .append(DateFormatHelper.getDateFormat().print(media.mStartTime))
                    .append(" ")
                    .append(DateFormatHelper.getTimeFormat(cardView.context).print(media.mStartTime))
                    .toString()

                cardView.titleText = media.title
                cardView.contentText = contentText
                val imageInfo = imageSelector.apply(media)
                if (imageInfo != null) {
                    // Only CENTER_INSIDE images get logo padding. Every other scale type gets zero
                    // padding, which also removes padding left over from an earlier bind of this
                    // recycled view.
                    if (imageInfo.scaleType == ImageView.ScaleType.CENTER_INSIDE) {
                        cardView.mainImageView.setPadding(
                                resources.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingLeft),
                                resources.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingTop),
                                resources.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingRight),
                                resources.getDimensionPixelSize(R.dimen.tv_channel_logo_paddingBottom))
                    } else {
                        cardView.mainImageView.setPadding(0, 0, 0, 0)
                    }
                    val mainImageView = cardView.mainImageView
                    mainImageView.scaleType = imageInfo.scaleType
                    // With imageWidth 313, width=313 is added to the URI after any query it
                    // already has.
                    val uri = imageInfo.uri.buildUpon()
                        .appendQueryParameter("width", imageWidth.toString())
                        .build()
                    Glide.with(cardView.context)
                        .load(uri)
                        .into(cardView.mainImageView)
                    // Returning here skips the clearing below, which runs only on unbind or when
                    // the selector returns null.
                    return
                }
            } else {
                cardView.titleText = ""
                cardView.contentText = ""
                cardView.badgeImage = null
            }
            // Clearing the request stops a slower earlier load from filling this recycled card
            // later.
            Glide.clear(cardView.mainImageView)
            cardView.mainImage = null
        }
    }
}
