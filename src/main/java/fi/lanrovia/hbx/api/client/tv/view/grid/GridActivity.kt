/*
 * Hosts one grid fragment chosen by the mode extra, defaulting to the channel grid when that extra
 * is absent or is not a Mode. It copies the title and only the extras that the chosen fragment
 * reads into a new arguments bundle. It then adds the fragment to the container on first creation.
 */
package fi.lanrovia.hbx.api.client.tv.view.grid

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.google.common.base.Optional
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity

class GridActivity : TVDataAccessActivity() {

    enum class Mode {
        CHANNEL, VOD, RECORDING, CATEGORY, PROVIDER, PROGRAM
    }

    override fun initData() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_grid)

        // Guava Optional wraps the possibly null extras, so a launch without extras falls back to
        // CHANNEL.
        val extras = Optional.fromNullable(intent.extras)
        var mode = GridActivity.Mode.CHANNEL

        if (extras.isPresent) {
            val modeExtra = extras.get().get(GridActivity.KEY_MODE)

            // The extra must be stored as a Mode instance, which is a serializable enum; a string
            // or any other type is ignored and CHANNEL stays.
            if (modeExtra is GridActivity.Mode) {
                mode = modeExtra
            }
        }

        val args = Bundle()
        // Every mode gets the title; a missing extra is stored as null.
        args.putString(GridActivity.KEY_TITLE, intent.getStringExtra(GridActivity.KEY_TITLE))
        val fragment: Fragment = when (mode) {
            GridActivity.Mode.CHANNEL -> {
                // The flag defaults to false, which makes ChannelGridFragment show the unfiltered
                // list.
                args.putBoolean(
                        GridActivity.KEY_FILTERED_CHANNEL_LIST, intent.getBooleanExtra(
                        GridActivity.KEY_FILTERED_CHANNEL_LIST, false))
                ChannelGridFragment()
            }
            GridActivity.Mode.VOD -> {
                // VOD is the only mode that also forwards the unlock form link.
                args.putSerializable(
                        GridActivity.KEY_FILTER_CONTEXT, intent.getSerializableExtra(
                        GridActivity.KEY_FILTER_CONTEXT))
                args.putString(GridActivity.KEY_BUCKET_LINK, intent.getStringExtra(GridActivity.KEY_BUCKET_LINK))
                args.putString(GridActivity.KEY_UNLOCK_FORM_LINK,
                        intent.getStringExtra(GridActivity.KEY_UNLOCK_FORM_LINK))
                VodGridFragment()
            }
            GridActivity.Mode.RECORDING -> {
                args.putString(GridActivity.KEY_BUCKET_LINK, intent.getStringExtra(GridActivity.KEY_BUCKET_LINK))
                args.putSerializable(
                        GridActivity.KEY_FILTER_CONTEXT, intent.getSerializableExtra(
                        GridActivity.KEY_FILTER_CONTEXT))
                RecordingGridFragment()
            }
            GridActivity.Mode.PROGRAM -> {
                args.putString(GridActivity.KEY_BUCKET_LINK, intent.getStringExtra(GridActivity.KEY_BUCKET_LINK))
                args.putSerializable(
                        GridActivity.KEY_FILTER_CONTEXT, intent.getSerializableExtra(
                        GridActivity.KEY_FILTER_CONTEXT))
                ProgramGridFragment()
            }
            GridActivity.Mode.CATEGORY -> {
                // Category and provider grids receive only the filter context besides the title.
                args.putSerializable(
                        GridActivity.KEY_FILTER_CONTEXT, intent.getSerializableExtra(
                        GridActivity.KEY_FILTER_CONTEXT))
                CategoryGridFragment()
            }
            GridActivity.Mode.PROVIDER -> {
                args.putSerializable(
                        GridActivity.KEY_FILTER_CONTEXT, intent.getSerializableExtra(
                        GridActivity.KEY_FILTER_CONTEXT))
                ProviderGridFragment()
            }
            else -> throw IllegalArgumentException("Unsupported mode: $mode")
        }

        fragment.arguments = args
        // On recreation the fragment manager restores the earlier fragment with its arguments, so
        // the one built above is not added and no duplicate appears.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.grid_fragment_container, fragment)
                    .commit()
            // Runs the add at once, so the fragment exists when onCreate returns.
            supportFragmentManager.executePendingTransactions()
        }
    }

    companion object {

        const val KEY_MODE = "mode"
        const val KEY_TITLE = "title"
        const val KEY_BUCKET_LINK = "bucketLink"
        const val KEY_FILTER_CONTEXT = "filterContext"
        const val KEY_UNLOCK_FORM_LINK = "unlockFormLink"
        /**
         * Same string as ChannelGridFragment.KEY_FILTERED_CHANNEL_LIST; the value is copied under
         * this key into the fragment arguments.
         */
        const val KEY_FILTERED_CHANNEL_LIST = "useFilteredChannelList"
    }
}
