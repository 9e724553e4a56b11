/*
 * Adds no behaviour to HalResource and only holds the profile URI that identifies catchup record
 * grants.
 */
package fi.lanrovia.hbx.api.hal.datastructures

/**
 * Catchup grant model class.
 */
class CatchupGrant : HalResource() {
    companion object {
        val PROFILE_STRING: String = "http://xrtv.provider.example/a/profiles/access/record/catchup"
    }
}
