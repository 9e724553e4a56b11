package fi.lanrovia.hbx.api.mediaplayer.datastructures

/**
 * The seek window of a playback session, in ms; mMaxIsEnd is false when the maximum is not the media end.
 */
class SeekLimits(var mMinPos: Int, var mMaxPos: Int, var mMaxIsEnd: Boolean)
