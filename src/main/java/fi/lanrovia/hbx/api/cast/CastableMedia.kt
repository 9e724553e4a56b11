package fi.lanrovia.hbx.api.cast

/**
 * Media that can be cast: the href the receiver plays and whether it needs a playback session.
 */
interface CastableMedia {
    val castHref: String?
    val isCastAvailable: Boolean
    fun requiresSession(): Boolean
}
