/*
 * Reads a device entry's id, device id, optional name and push-intent link from its
 * representation. Both name getters fall back to the device id when no name was given, and name
 * also cuts the raw name at semicolons.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

class DeviceResource(deviceResource: ReadableRepresentation) : HalResource() {
    private val deviceId:String
    private val resourceId:String
    private val rawName:String?
    val pushLink:Link?

    init {
        deviceId = deviceResource.getValue("deviceId") as String
        resourceId = deviceResource.getValue("id") as String
        rawName = deviceResource.getValue("name", null) as String?
        pushLink = deviceResource.getLinkByRel("xrtv:push-intent")
    }

    val deviceName: String
        get() = rawName ?: deviceId

    val id: String
        get() = this.resourceId

    val name: String
        get() {
            // For example, "Tv;Room;" splits into "Tv", "Room" and "", is cut after "Room", and
            // gives "Tv". A name made only of semicolons gives deviceId.
            rawName ?: return deviceId
            val split = rawName.split(";")
            val indexOfLast = split.indexOfLast { s -> s.isNotEmpty() }
            val takeUpToIndex = when (indexOfLast) {
                -1 -> listOf()
                else -> split.take(indexOfLast + 1)
            }
            return takeUpToIndex.toTypedArray().firstOrNull() ?: deviceId
        }


    companion object {
        const val PROFILE_STRING = ""
    }
}
