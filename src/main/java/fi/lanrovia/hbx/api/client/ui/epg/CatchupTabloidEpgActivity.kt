/*
 * Runs TabloidEpgActivity with its mMode value overridden to 1.
 */
package fi.lanrovia.hbx.api.client.ui.epg

class CatchupTabloidEpgActivity: TabloidEpgActivity() {
    override val mMode: Int = 1
}
