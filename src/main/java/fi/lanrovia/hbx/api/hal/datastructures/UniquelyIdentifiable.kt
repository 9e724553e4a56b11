/*
 * Declares one method that returns a Long identifier for the item.
 */
package fi.lanrovia.hbx.api.hal.datastructures

interface UniquelyIdentifiable {
    fun uniqueIdentifier(): Long
}
