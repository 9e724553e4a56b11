package fi.lanrovia.hbx.api.client.ui.epg

import android.os.Bundle

/**
 * The now/next guide (menu "currentNextEpg"): the programme guide in its on-now mode, one column.
 */
class OnNowActivity : TabloidEpgActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        intent.putExtra(ARG_ON_NOW, true)
        super.onCreate(savedInstanceState)
    }
}
