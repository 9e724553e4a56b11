package fi.lanrovia.hbx.api.cast

import android.content.Context
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import fi.lanrovia.hbx.api.hal.datastructures.CastCredentials
import fi.lanrovia.hbx.api.hal.datastructures.Media

/**
 * The Cast description of a media item: the stream at href, its title and, for the receiver, the
 * media link and the cast token as custom data.
 */
fun CastableMedia.mapToMediaInfo(context: Context, href: String, credentials: CastCredentials?): MediaInfo {
    val media = this as Media
    val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
    media.title?.let { metadata.putString(MediaMetadata.KEY_TITLE, it) }
    media.shortDescription?.let { metadata.putString(MediaMetadata.KEY_SUBTITLE, it) }
    return MediaInfo.Builder(href)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType("application/x-mpegurl")
            .setMetadata(metadata)
            .setCustomData(media.getCCCustomData(credentials))
            .build()
}
