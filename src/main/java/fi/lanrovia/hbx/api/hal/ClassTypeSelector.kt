/*
 * Maps HAL profile strings to the classes that should be built from a resource. The companion's
 * init block fills a static table that pairs each profile with its class. A parallel list keeps
 * each profile once, in the order it was first registered. getClassType reads the table for a
 * link, and getClassTypes exposes the list. Both read the same companion state, so every instance
 * sees the same entries.
 */
package fi.lanrovia.hbx.api.hal

import com.theoryinpractise.halbuilder.api.Link

import fi.lanrovia.hbx.api.hal.datastructures.Access
import fi.lanrovia.hbx.api.hal.datastructures.CatchupGrant
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.DeviceResource
import fi.lanrovia.hbx.api.hal.datastructures.ImageMedia
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory
import fi.lanrovia.hbx.api.hal.datastructures.MediaProvider
import fi.lanrovia.hbx.api.hal.datastructures.Product
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.ScreenShotMedia
import fi.lanrovia.hbx.api.hal.datastructures.StarRating
import fi.lanrovia.hbx.api.hal.datastructures.Subscription
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.provider.HbxComponent
import fi.lanrovia.hbx.api.provider.HbxMenuItem

class ClassTypeSelector : TypeSelector() {

    /**
     * The key is the link's profile, or its href when the profile is null. A key that was never
     * registered yields null, which callers must treat as an unknown type.
     */
    override fun getClassType(profile: Link): Class<*>? {
        val profileStr = profile.getProfile() ?: profile.getHref()
        val classType = classTypesByProfile[profileStr]

        return classType
    }

    /**
     * Each call copies the registered profiles into a new array in first-registration order, with
     * no duplicates even when a profile was registered twice.
     */
    override fun getClassTypes(): Array<String> {
        return profileUrls.toTypedArray()
    }

    companion object {

        /**
         * Every distinct registered profile, in first-registration order; only register adds to
         * it.
         */
        val profileUrls: ArrayList<String> = ArrayList()

        /**
         * Profile-to-class table. Several profiles share one class; for example, all eight Access
         * profile constants resolve to Access.
         */
        val classTypesByProfile: HashMap<String, Class<*>> = HashMap()

        /**
         * This runs once, when the companion is first used, so the tables are full before any
         * lookup through getClassType.
         */
        init {
            register("http://xrtv.hbx.fi/a/profiles/media/channel/", ChannelMedia::class.java)
            register("http://xrtv.hbx.fi/a/profiles/media/provider/", MediaProvider::class.java)
            register("http://xrtv.hbx.fi/a/profiles/media/category/", MediaCategory::class.java)
            register("http://xrtv.hbx.fi/a/profiles/media/program/", ProgramMedia::class.java)
            register("http://xrtv.hbx.fi/a/profiles/media/recording/", RecordingProgramMedia::class.java)
            register("http://xrtv.hbx.fi/a/profiles/media/vod/", VodMedia::class.java)
            register("", DeviceResource::class.java)

            register(ImageMedia.PROFILE_STRING_COVER, ImageMedia::class.java)
            register(ImageMedia.PROFILE_STRING_POSTER, ImageMedia::class.java)
            register(ImageMedia.PROFILE_STRING_BACKDROP, ImageMedia::class.java)
            register("http://api.hbx.fi/a/xrtv/profiles/rating/star/", StarRating::class.java)

            // The same media classes are registered again under a second profile prefix, so links
            // using either prefix resolve to the same type.
            register("http://api.hbx.fi/a/xrtv/profiles/media/channel/", ChannelMedia::class.java)
            register("http://api.hbx.fi/a/xrtv/profiles/media/provider/", MediaProvider::class.java)
            register("http://api.hbx.fi/a/xrtv/profiles/media/category/", MediaCategory::class.java)
            register("http://api.hbx.fi/a/xrtv/profiles/media/program/", ProgramMedia::class.java)
            register("http://api.hbx.fi/a/xrtv/profiles/media/recording/", RecordingProgramMedia::class.java)
            register("http://api.hbx.fi/a/xrtv/profiles/media/vod/", VodMedia::class.java)

            register(ImageMedia.PROFILE_STRING_COVER_V2, ImageMedia::class.java)
            register(ImageMedia.PROFILE_STRING_POSTER_V2, ImageMedia::class.java)
            register(CatchupGrant.PROFILE_STRING, CatchupGrant::class.java)
            register(ScreenShotMedia.PROFILE_STRING_SCREENSHOT, ScreenShotMedia::class.java)

            register("http://api.hbx.fi/a/xrtv/profiles/bucket/group/", MediaBucket::class.java)

            register(Access.PROFILE_STRING_CONDITIONAL, Access::class.java)
            register(Access.PROFILE_STRING_GENERIC, Access::class.java)
            register(Access.PROFILE_STRING_CATCHUP, Access::class.java)
            register(Access.PROFILE_STRING_STARTOVER, Access::class.java)
            register(Access.PROFILE_STRING_PAUSE_LVE_TV, Access::class.java)
            register(Access.PROFILE_STRING_RECORD_AUTO, Access::class.java)
            register(Access.PROFILE_STRING_SERVICE, Access::class.java)
            register(Access.PROFILE_STRING_RECORD, Access::class.java)

            register("http://api.hbx.fi/a/xrtv/profiles/product/ondemand/", Product::class.java)
            // Two different schedule profiles both resolve to Subscription.
            register("http://api.hbx.fi/a/xrtv/profiles/subscription/schedule/", Subscription::class.java)
            register("http://api.hbx.fi/a/xrtv/profiles/auto_recorded/schedule/", Subscription::class.java)

            register("http://api.hbx.fi/a/xrtv/profiles/menu/node/", HbxMenuItem::class.java)
            register("http://api.hbx.fi/a/xrtv/profiles/component/widget/", HbxComponent::class.java)
        }

        /**
         * Registering a profile that is already present replaces its class in the table but leaves
         * the list unchanged, so the profile keeps its original position. The contains check makes
         * each call a linear scan of the list.
         */
        fun register(profile: String, classType: Class<*>) {
            classTypesByProfile.put(profile, classType)
            if (!profileUrls.contains(profile)) profileUrls.add(profile)
        }
    }
}
