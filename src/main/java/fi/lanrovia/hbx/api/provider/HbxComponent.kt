/*
 * Holds one component's display name, image link, widget kind, enabled flag, ordering index and
 * string settings. It is built either from a string resource or from a HAL representation, whose
 * lowercased name picks the widget kind. It passes between Android components as a Parcelable, and
 * the parcel constructor reads fields in the same positional order that writeToParcel writes them.
 * createWidget turns the kind into a matching list or pager fragment that receives this object.
 * Settings can be changed with setSetting and exported as a Bundle.
 */
package fi.lanrovia.hbx.api.provider

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.ui.widgets.ChannelListComponent
import fi.lanrovia.hbx.api.client.ui.widgets.ComponentFragmentBase
import fi.lanrovia.hbx.api.client.ui.widgets.MovieListComponent
import fi.lanrovia.hbx.api.client.ui.widgets.ProgramListFragment
import fi.lanrovia.hbx.api.client.ui.widgets.PromoViewPagerComponent
import fi.lanrovia.hbx.api.client.ui.widgets.RadioListComponent
import fi.lanrovia.hbx.api.client.ui.widgets.RecordingsListComponent
import fi.lanrovia.hbx.api.client.ui.widgets.SeriesListComponent

/**
 * Parcel field order (nameResource, name, identifier, imageUrl, type ordinal, enabled byte,
 * settings, index) must match the private constructor exactly, because reads are positional.
 */
class HbxComponent : HbxItem, Parcelable {

    val nameResource : Int
    val name: String
    val imageUrl: String?
    var type: eWidget?
        private set
    val enabled: Boolean
    var index: Int = 0

    val identifier: String

    /**
     * Holds only String-to-String pairs, because both constructors drop other entries;
     * getSettingsMap returns this same map, so later setSetting calls show through it.
     */
    private val settingsValues = HashMap<String, String>()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(nameResource)
        dest.writeString(name)
        dest.writeString(identifier)
        dest.writeString(imageUrl)
        type?.let { dest.writeInt(it.ordinal) }
        dest.writeByte((if (enabled) 1 else 0).toByte())
        // The HashMap is written as a Serializable, so the reader gets back an untyped object and
        // must check each entry's types.
        dest.writeSerializable(settingsValues)
        dest.writeInt(index)
    }

    @SuppressWarnings("unchecked")
    private constructor(parcel: Parcel) {
        nameResource = (parcel.readInt())
        name = parcel.readString() ?: ""
        identifier = parcel.readString() ?: ""
        // Index is parcelled last. It is read back after the settings.
        parseIndex(identifier)
        imageUrl = parcel.readString()
        // fromOrdinal indexes the enum array directly, so an ordinal outside 0..7 throws instead
        // of becoming COMPONENT_INVALID.
        type = eWidget.fromOrdinal(parcel.readInt())
        enabled = parcel.readByte() != 0.toByte()

        val settings = parcel.readSerializable()
        val tmpMap: HashMap<String, String> = hashMapOf()
        // Entries with a non-String key or value trigger one warning and are skipped, so bad
        // content gives a smaller map rather than a later cast failure.
        if (settings is Map<*,*>) {
            if (!settings.all { (k, v) -> k is String && v is String }) {
                Log.w("asMapOfType", "Type check failed, filtering map content")
            }
            for ((k, v) in settings) {
                if (k is String && v is String) {
                    tmpMap[k] = v;
                }
            }
        }

        settingsValues.clear()
        settingsValues.putAll(tmpMap)
        index = parcel.readInt()
    }

    /**
     * Leaves name and identifier empty so that getName uses the string resource, and takes the
     * index as given rather than parsing it.
     */
    constructor(stringResource: Int, link: String?, id: eWidget, enabled: Boolean, index: Int) {
        nameResource = stringResource
        name = ""
        imageUrl = link
        type = id;
        this.enabled = enabled;
        identifier = ""
        this.index =  index
    }

    constructor(menuItemRR: ReadableRepresentation) {
        // -1 tells getName to return name instead of looking up a resource.
        nameResource = -1

        val images = menuItemRR.getResourcesByRel("xrtv:image")

        // Only the first image's src is used; with no xrtv:image resources the link is an empty
        // string, not null.
        imageUrl = if (images != null && images.isNotEmpty()) images[0].getValue("src") as String else ""
        // Lowercasing lets "Movies" and "MOVIES" both reach fromName as "movies"; a missing name
        // fails the String cast.
        name = (menuItemRR.getValue("name") as String).toLowerCase()

        val settings: Any? = menuItemRR.getValue("settings")
        if (settings is Map<*,*>) {
            if (!settings.all { (k, v) -> k is String && v is String }) {
                Log.w("asMapOfType", "Type check failed, filtering map content")
            }
            for ((k, v) in settings) {
                if (k is String && v is String) {
                    settingsValues[k] = v;
                }
            }
        }
        // The identifier must be present as a String or the cast throws; parseIndex then derives
        // the index from it.
        identifier = menuItemRR.getValue("identifier") as String
        parseIndex(identifier)
        type = fromName(name);
        enabled = true;
    }

    // The index is made of the digits found in the identifier
    fun parseIndex(sIdentifier: String) {
        // For example, "widget-12" keeps "12" and gives 12, while "promo" leaves an empty string
        // that fails to parse and gives 0, as does a digit run too long for Int.
        index = try {
            Integer.parseInt(sIdentifier.replace("[\\D]".toRegex(), ""))
        } catch (e: NumberFormatException) {
            0
        };
    }

    /**
     * Returns null for COMPONENT_INVALID; each recognised kind gets a new fragment linked back to
     * this component.
     */
    fun createWidget(): ComponentFragmentBase? {
        var widget: ComponentFragmentBase? = null;

        when (type) {
            HbxComponent.eWidget.COMPONENT_PROMO -> {
                widget = PromoViewPagerComponent()
                widget.setComponent(this)
            }
            HbxComponent.eWidget.COMPONENT_TV_CHANNELS -> {
                widget = ChannelListComponent()
                widget.setComponent(this)
            }
            HbxComponent.eWidget.COMPONENT_MOVIES -> {
                widget = MovieListComponent()
                widget.setComponent(this)
            }
            HbxComponent.eWidget.COMPONENT_RECORDINGS -> {
                widget = RecordingsListComponent()
                widget.setComponent(this)
            }
            HbxComponent.eWidget.COMPONENT_PROGRAMS -> {
                widget = ProgramListFragment()
                widget.setComponent(this)
            }
            HbxComponent.eWidget.COMPONENT_SERIES -> {
                widget = SeriesListComponent()
                widget.setComponent(this)
            }
            HbxComponent.eWidget.COMPONENT_RADIO_CHANNELS -> {
                widget = RadioListComponent()
                widget.setComponent(this)
            }
            else -> {
            }
        }

        return widget
    }

    fun getName(context: Context): String {
        // A resource id of -1 marks a server-defined item, so its name is returned without using
        // the context.
        return if(nameResource == -1) {name} else {context.getString(nameResource)}
    }

    /**
     * Copies the current settings into a new Bundle, so later setSetting calls do not change a
     * Bundle that was already handed out.
     */
    fun getSettingsBundle() : Bundle {
        val bundle = Bundle();
        for ((k, v) in settingsValues) {
            bundle.putString(k, v);
        }
        return bundle
    }

    fun getSettingsMap(): Map<String, String> {
        return settingsValues
    }

    fun setSetting(key: String, value: String) {
        settingsValues[key] = value;
    }

    enum class eWidget {
        COMPONENT_PROMO,
        COMPONENT_MOVIES,
        COMPONENT_SERIES,
        COMPONENT_RECORDINGS,
        COMPONENT_TV_CHANNELS,
        COMPONENT_RADIO_CHANNELS,
        COMPONENT_PROGRAMS,
        COMPONENT_INVALID;

        companion object {
            /**
             * Cached because values() allocates a new array on every call.
             */
            private val allValues = values()
            fun fromOrdinal(ordinal: Int) : eWidget { return allValues[ordinal] }
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<HbxComponent> = object : Parcelable.Creator<HbxComponent> {
            override fun createFromParcel(parcelIn: Parcel): HbxComponent = HbxComponent(parcelIn)
            override fun newArray(size: Int): Array<HbxComponent?> = arrayOfNulls(size)
        }

        /**
         * Expects an already lowercased name; any other name is logged under TAG and mapped to
         * COMPONENT_INVALID.
         */
        fun fromName(sName: String) : eWidget {
            when (sName) {
                "channels"   -> return eWidget.COMPONENT_TV_CHANNELS
                "movies"     -> return eWidget.COMPONENT_MOVIES
                "series"     -> return eWidget.COMPONENT_SERIES
                "recordings" -> return eWidget.COMPONENT_RECORDINGS
                "programs"   -> return eWidget.COMPONENT_PROGRAMS
                "promo"      -> return eWidget.COMPONENT_PROMO
                "radio"      -> return eWidget.COMPONENT_RADIO_CHANNELS
                else -> {
                    Log.w(TAG, "Invalid menu item: $sName")
                    return eWidget.COMPONENT_INVALID
                }
            }
        }

        const val PROFILE_STRING                 = "http://api.provider.example/a/xrtv/profiles/component/widget/";
        @JvmField val TAG: String                = HbxComponent::class.java.simpleName
    }
}
