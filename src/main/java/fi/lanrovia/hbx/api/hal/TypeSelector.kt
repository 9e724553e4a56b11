/*
 * Subclasses map a link's profile to a class and list handled profiles.
 */
package fi.lanrovia.hbx.api.hal

import com.theoryinpractise.halbuilder.api.Link

abstract class TypeSelector {
    internal abstract fun getClassType(profile: Link): Class<*>?
    internal abstract fun getClassTypes(): Array<String>
}
