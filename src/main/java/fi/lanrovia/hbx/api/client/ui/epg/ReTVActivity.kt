package fi.lanrovia.hbx.api.client.ui.epg

/**
 * The re-TV guide (menu "retv"): the programme guide over the re-TV channels and categories
 * (mode 2).
 */
class ReTVActivity : TabloidEpgActivity() {
    override val mMode: Int = 2
}
