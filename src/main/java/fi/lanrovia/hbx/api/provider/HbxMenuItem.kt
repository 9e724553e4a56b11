/*
 * Models one main-menu entry and resolves which activity it opens and with what arguments. An
 * entry is either built from a string resource with a fixed activity, or parsed from a HAL menu
 * node, whose first unmapped component sets the menu type, identifier and settings while
 * class-mapped components are instantiated into a component list. The menu type is turned into an
 * activity class name through getActivityClassName. getName and getSettingsBundle then give the
 * label and the launch arguments, drawing on whichever fields the constructor used filled in.
 */
package fi.lanrovia.hbx.api.provider

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.common.base.Strings
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.ui.ComponentActivity
import fi.lanrovia.hbx.api.client.ui.HomeActivity
import fi.lanrovia.hbx.api.client.ui.RadioActivity
import fi.lanrovia.hbx.api.client.ui.RecordingsListActivity
import fi.lanrovia.hbx.api.client.ui.SettingsPreferenceActivity
import fi.lanrovia.hbx.api.client.ui.SubscriptionActivity
import fi.lanrovia.hbx.api.client.ui.VideoActivity
import fi.lanrovia.hbx.api.client.ui.VoiceControlActivity
import fi.lanrovia.hbx.api.client.ui.epg.CatchupActivity
import fi.lanrovia.hbx.api.client.ui.epg.OnNowActivity
import fi.lanrovia.hbx.api.client.ui.epg.ReTVActivity
import fi.lanrovia.hbx.api.client.ui.epg.TabloidEpgActivity
import fi.lanrovia.hbx.api.client.ui.vod.MovieActivity
import fi.lanrovia.hbx.api.client.ui.vod.SeriesActivity
import fi.lanrovia.hbx.api.hal.ClassTypeSelector
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.ui.LoginActivity
import fi.lanrovia.hbx.api.provider.HbxMenuItem.MainMenuType.*

class HbxMenuItem : HbxItem {

    // Holds -1 for entries parsed from a representation, which makes getName use fallbackName
    // instead of a resource lookup.
    private val nameResource: Int
    private val fallbackName: String
    private val defaultIdentifier: String

    // Stays null for a parsed node whose components all map to a class type, because only an
    // unmapped component assigns it.
    var identifier: String? = null
        private set
    val imageLink: String
    // Null in the same case as identifier, which makes getActivityClassName return an empty
    // string.
    var type: MainMenuType? = null
        private set
    val isEnabled: Boolean
    // Empty string when no activity is resolved, such as for nodes with no components or types
    // without an implemented activity.
    val linkActivity: String?
    private var settings: Map<String, String>? = HashMap<String, String>()


    // Filled only by the representation constructor, and only with objects that come out as
    // HbxComponent instances.
    private val components = ArrayList<HbxComponent>()

    // MENU_INVALID marks unknown type strings and nodes with no components, and it is the only
    // value that falls to the else branch of getActivityClassName.
    enum class MainMenuType {
        MENU_CUSTOMER,
        MENU_FAVORITE,
        MENU_MOVIES,
        MENU_MOVIES_BY_CATEGORY,
        MENU_RECORDINGS,
        MENU_RADIO,
        MENU_SERVICES,
        MENU_TV,
        MENU_HOME,
        MENU_COMPONENT,
        MENU_EPG,
        MENU_CATCHUP,
        MENU_INFO,
        MENU_PROGRAM,
        MENU_RETV,
        MENU_SETTINGS,
        SIGN_IN,
        MENU_SERIES,
        MENU_VOICE_COMMAND,
        MENU_CURRENT_NEXT, 
        USER,
        SIGN_OUT,
        SUBSCRIPTIONS,
        MENU_INVALID,
        MENU_PROGRAMS
    }

    companion object {

        val TAG: String = HbxMenuItem::class.java.simpleName
        const val PROFILE_STRING = "http://api.example/a/xrtv/profiles/menu/node/"

        const val ARG_SETTINGS_BUNDLE_KEY = "activity_settings_array"
        const val ARG_ACTIVITY_NAME = "activity_name"
        const val ARG_ACTIVITY_IDENTIFIER = "activity_identifier"
        const val ARG_ACTIVITY_COMPONENTS = "activity_widgets"

        /**
         * Shared by every instance; a null class type for a component's link means the component
         * describes the menu entry itself rather than a widget.
         */
        private val classTypeSelector = ClassTypeSelector()


        /**
         * Matching is exact and case-sensitive, so "LiveTV" gives a warning and MENU_INVALID,
         * while "livetv" gives MENU_TV.
         */
        fun parseMenuType(s: String): MainMenuType {
            return when (s) {
                "home" -> MainMenuType.MENU_HOME
                "component" -> MainMenuType.MENU_COMPONENT
                "livetv" -> MainMenuType.MENU_TV
                "currentNextEpg" -> MainMenuType.MENU_CURRENT_NEXT
                "tabloidepg" -> MainMenuType.MENU_EPG
                "catchup" -> MainMenuType.MENU_CATCHUP
                "program" -> MainMenuType.MENU_PROGRAM
                "movies_by_category" -> MainMenuType.MENU_MOVIES_BY_CATEGORY
                "series" -> MainMenuType.MENU_SERIES
                "sign_out" -> MainMenuType.SIGN_OUT
                "sign_in" -> MainMenuType.SIGN_IN
                "subscriptions" -> MainMenuType.SUBSCRIPTIONS
                "movies" -> MainMenuType.MENU_MOVIES
                "radio" -> MainMenuType.MENU_RADIO
                "info" -> MainMenuType.MENU_INFO
                "user" -> MainMenuType.USER
                "recordings" -> MainMenuType.MENU_RECORDINGS
                "favorite" -> MainMenuType.MENU_FAVORITE
                "customer" -> MainMenuType.MENU_CUSTOMER
                "retv" -> MainMenuType.MENU_RETV
                "settings" -> MainMenuType.MENU_SETTINGS
                "voice_command" -> MainMenuType.MENU_VOICE_COMMAND
                "services" -> MainMenuType.MENU_SERVICES
                "programs" -> MainMenuType.MENU_PROGRAMS
                else -> {
                    Log.w(TAG, "Invalid menu item: $s")
                    MainMenuType.MENU_INVALID
                }
            }
        }
    }

    // Rejects zero or negative resource ids. An enabled item also needs a non-empty activity name,
    // while a disabled item may have an empty or null one.
    constructor(stringResource: Int, link: String, type: MainMenuType, enabled: Boolean, targetActivityString : String) {
        if (stringResource <= 0) {
            throw IllegalStateException("Menu item must have a valid string resource")
        }
        if (enabled && Strings.isNullOrEmpty(targetActivityString)) {
            throw IllegalStateException("Target activity string must point to an existing activity class")
        }

        this.nameResource = stringResource
        // Kept empty so getSettingsBundle leaves out ARG_ACTIVITY_NAME for resource-based items.
        this.fallbackName = ""
        this.defaultIdentifier = ""
        this.identifier = ""
        this.imageLink = link
        this.type = type

        this.isEnabled = enabled
        this.linkActivity = targetActivityString

    }

    // Builds an entry from a menu node; it throws if "menu" or "name" is missing or not a string,
    // or if a component has neither a resource link nor a profile link.
    constructor(menuItemRR: ReadableRepresentation) {

        nameResource = -1
        fallbackName = menuItemRR.getValue("menu") as String
        val imageResources = menuItemRR.getResourcesByRel("xrtv:image")
        // Uses only the first image's src and falls back to an empty string when there are no
        // images.
        imageLink = if (imageResources != null && imageResources.isNotEmpty()) imageResources[0].getValue("src") as String else ""

        defaultIdentifier = menuItemRR.getValue("name") as String

        var activityClassName = ""
        val componentResources = menuItemRR.getResourcesByRel("xrtv:component")
        if (componentResources.size > 0) {
            for (componentRR in componentResources) {
                val componentLink = componentRR.resourceLink ?: componentRR.getLinkByRel("profile")
                ?: throw IllegalStateException("Profile link was null: $componentRR")
                // Each unmapped component overwrites type, identifier, settings and the activity
                // name, so the last such component in the node wins.
                if (classTypeSelector.getClassType(componentLink) == null) {
                    type = parseMenuType(componentRR.getValue("name") as String)
                    // Falls back to the node's own "name" when the component gives no identifier.
                    identifier = componentRR.getValue("identifier", defaultIdentifier) as String

                    identifier?.let {
                        // A local copy lets a home entry open ComponentActivity without changing
                        // the stored type. For example, name "home" with identifier "series" keeps
                        // type MENU_HOME but links ComponentActivity.
                        var type = this.type
                        if (type == MENU_HOME && listOf("movies", "series", "sarjat").contains(it)) {
                            type = MENU_COMPONENT
                        }

                        activityClassName = getActivityClassName(type)
                    }

                    val settingsObject = componentRR.getValue("settings")
                    if (settingsObject is Map<*, *>) {
                        // Keeps the whole map when every key and value is a String; otherwise only
                        // the String-to-String pairs survive.
                        if (settingsObject.all { it.key is String && it.value is String }) {
                            @Suppress("UNCHECKED_CAST")
                            settings = settingsObject as Map<String, String>
                        } else {
                            // Keep only the String to String entries
                            Log.w("asMapOfType", "Type check failed, filtering map content")
                            @Suppress("UNCHECKED_CAST")
                            settings = settingsObject.filter { it.key is String && it.value is String } as Map<String, String>
                        }
                    } else {
                        settings = emptyMap()
                    }
                } else {
                    // Class-mapped components are built as objects, and anything that is not an
                    // HbxComponent is dropped without a warning.
                    val componentObject = HalObjectInstantiator.getObjectFromReadableRepresentation(componentRR)
                    if (componentObject is HbxComponent) {
                        components.add(componentObject)
                    }
                }

            }
        } else {
            // With no components, activityClassName stays empty, so linkActivity is an empty
            // string.
            type = MENU_INVALID
            settings = HashMap<String, String>()
            identifier = defaultIdentifier
        }

        linkActivity = activityClassName

        // Parsed items are always enabled, regardless of whether an activity was resolved.
        isEnabled = true

    }

    // Returns an empty string for a null type, for MENU_INVALID, for SIGN_OUT and for types
    // without an implemented activity. MENU_EPG and MENU_PROGRAM both resolve to
    // TabloidEpgActivity.
    fun getActivityClassName(type: MainMenuType?): String {
        type?.let {
            return when (type) {
                MENU_CUSTOMER,
                MENU_FAVORITE,
                MENU_MOVIES,
                MENU_MOVIES_BY_CATEGORY -> MovieActivity::class.java.name
                MENU_RECORDINGS -> RecordingsListActivity::class.java.name
                MENU_RADIO -> RadioActivity::class.java.name
                MENU_SERVICES, MENU_INFO, USER, MENU_PROGRAMS -> {
                    Log.w(TAG, "No activity implemented for: $type")
                    ""
                }
                MENU_TV -> VideoActivity::class.java.name
                MENU_HOME -> HomeActivity::class.java.name
                MENU_COMPONENT -> ComponentActivity::class.java.name
                MENU_CURRENT_NEXT -> OnNowActivity::class.java.name
                MENU_EPG -> TabloidEpgActivity::class.java.name
                MENU_CATCHUP -> CatchupActivity::class.java.name
                MENU_PROGRAM -> TabloidEpgActivity::class.java.name
                MENU_RETV -> ReTVActivity::class.java.name
                MENU_SETTINGS -> SettingsPreferenceActivity::class.java.name
                MENU_SERIES -> SeriesActivity::class.java.name
                MENU_VOICE_COMMAND -> VoiceControlActivity::class.java.name
                SUBSCRIPTIONS -> SubscriptionActivity::class.java.name
                SIGN_OUT -> ""
                SIGN_IN -> LoginActivity::class.java.name
                else -> ""
            }
        }
        return ""
    }

    fun getName(context: Context): String {
        return if (nameResource == -1) fallbackName else context.getString(nameResource)
    }

    // Settings are copied first, so a setting keyed "activity_name" or "activity_identifier" is
    // overwritten by the values put afterwards. The identifier is put even when it is null.
    fun getSettingsBundle(): Bundle {
        val bundle = Bundle()
        settings?.forEach {
            bundle.putString(it.key, it.value)
        }
        if (!Strings.isNullOrEmpty(fallbackName)) {
            bundle.putString(ARG_ACTIVITY_NAME, fallbackName)
        }
        bundle.putString(ARG_ACTIVITY_IDENTIFIER, identifier)
        bundle.putParcelableArrayList(ARG_ACTIVITY_COMPONENTS, components)
        return bundle
    }
}
