/*
 * Drives a HAL-backed media grid through a chain of loaders before paging starts. When the
 * arguments carry an unlock form link, it first fetches an AuthIntentForm, asks for a PIN in a
 * dialog and posts the filled form. Only a 200 reply moves on to the media loader; a cancelled
 * dialog or any other reply finishes the activity. The media loader opens the service root,
 * follows the media link and keeps the query form link in mediaQueryLink for subclasses that build
 * page requests. A PaginatedQueryFragment then supplies the adapter and loads pages, and the first
 * loaded page starts the entrance transition.
 */
package fi.lanrovia.hbx.api.client.tv.view.grid

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.tv.view.dialog.PinDialogFragment
import fi.lanrovia.hbx.api.client.tv.view.main.PaginatedQueryFragment
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.HalReader
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.forms.AuthIntentForm
import fi.lanrovia.hbx.api.hal.loader.HalLoader
import fi.lanrovia.hbx.api.hal.loader.HalRequest
import fi.lanrovia.hbx.api.hal.loader.HalResponse
import fi.lanrovia.hbx.api.hal.transform.GenericTransformFactory
import fi.lanrovia.hbx.api.hal.transform.Transform

/**
 * Grid fragment that looks up the media query link from HAL, optionally
 * after unlocking with a PIN code, and pages the query results through
 * a [PaginatedQueryFragment].
 */
abstract class PaginatedGridFragment : AbstractGridFragment(), LoaderManager.LoaderCallbacks<HalResponse>,
    PaginatedQueryFragment.Delegate {
    /**
     * Created once the query form link is known, and its adapter becomes the grid's adapter. It is
     * replaced on every media result and removed when the activity finishes.
     */
    private var queryFragment: PaginatedQueryFragment? = null
    /**
     * Set by the first onPageLoaded so the entrance transition is scheduled once per creation;
     * onCreate resets it.
     */
    private var pageLoaded = false
    /**
     * Query form link read from the media resource. It stays null when the resource has no such
     * link, and then no query fragment is created.
     */
    var mediaQueryLink: Link? = null
        private set
    var bucketLink: String? = null
        private set
    /**
     * When non-null, onCreate takes the PIN path and onDestroy clears elevated auth tokens.
     */
    private var unlockFormLink: String? = null
    /**
     * Fetched by the unlock form loader; the PIN is written into it before it is posted as the
     * unlock body.
     */
    private var authForm: AuthIntentForm? = null
    /**
     * Tied to the looper of the thread that constructs the fragment; it runs the exit, the PIN
     * prompt and the entrance transition.
     */
    private val handler = Handler()

    /**
     * Forwards to the query fragment, so it throws if called before a media result has attached
     * one.
     */
    fun invalidate() {
        queryFragment!!.invalidate()
    }

    override val maxItems: Int
        get() = -1
    override val pageSize: Int
        get() = 32

    /**
     * Receives the PIN dialog's result, because the dialog targets this fragment with REQUEST_PIN.
     * Any result other than RESULT_OK ends the activity, including a dismissed dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_PIN -> if (resultCode == Activity.RESULT_OK) {
                val lockCode = data!!.getStringExtra("pin")
                authForm!!.setLockCode(lockCode)
                // The unlock loader reads authForm when it is created, so the lock code must be
                // set before this call.
                LoaderManager.getInstance(this).initLoader(LOADER_ID_UNLOCK, null, this)
            } else {
                requireActivity().finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mediaQueryLink = null
        pageLoaded = false
        bucketLink = requireArguments().getString(KEY_BUCKET_LINK)
        unlockFormLink = requireArguments().getString(KEY_UNLOCK_FORM_LINK)
        // Without an unlock form the media loader starts at once; otherwise it waits for a
        // successful unlock.
        if (unlockFormLink == null) {
            LoaderManager.getInstance(this).initLoader(LOADER_ID_MEDIA, null, this)
        } else {
            LoaderManager.getInstance(this).initLoader(LOADER_ID_UNLOCK_FORM, null, this)
        }
    }

    /**
     * Builds the request for each of the three loader IDs; any other ID throws
     * IllegalArgumentException.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): HalLoader {
        return when (id) {
            LOADER_ID_MEDIA -> {
                // Fetches the service root and then follows the link named by the xrtv: prefix
                // plus the hal_media string, so the loader's result is the media resource, not the
                // root.
                HalRequest.builder<ReadableRepresentation>()
                    .path(HttpClientHelper.getServiceUrl(requireContext()))
                    .transform(Transform.TRANSFORM_NOOP)
                    .then(HalRequest.thenOpenLinkByName("xrtv:" + getString(R.string.hal_media)))
                    .build().toLoader(activity)
            }
            LOADER_ID_UNLOCK_FORM -> {
                HalRequest.builder<AuthIntentForm>()
                    .method(HalRequest.Method.GET)
                    .path(unlockFormLink)
                    .transform(GenericTransformFactory(requireActivity())
                        .getTransformForClass(AuthIntentForm::class.java))
                    .build().toLoader(activity)
            }
            LOADER_ID_UNLOCK -> {
                // The response body is left untransformed because only the response code is
                // checked.
                HalRequest.builder<ReadableRepresentation>()
                    .method(HalRequest.Method.POST)
                    .body(authForm)
                    .transform(Transform.TRANSFORM_NOOP)
                    .build().toLoader(activity)
            }
            else -> throw IllegalArgumentException("No loader with id " + id + " specified.")
        }
    }

    /**
     * Tokens gained through the PIN unlock are dropped when the fragment goes away, but only when
     * this instance used the unlock path.
     */
    override fun onDestroy() {
        if (unlockFormLink != null) {
            HalReader.clearElevatedAuthTokens()
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onLoadFinished(loader: Loader<HalResponse>, data: HalResponse?) {
        when (loader.id) {
            LOADER_ID_MEDIA -> {
                if (data != null && data.body.isPresent) {
                    val resource = data.body.get() as ReadableRepresentation
                    mediaQueryLink = resource.getLinkByRel(getString(R.string.xrtv_query_form))
                    // Any earlier query fragment is detached before a new one replaces it, so a
                    // repeated media result does not leave two attached.
                    queryFragment?.removeFrom(this)
                    if (mediaQueryLink != null) {
                        queryFragment = PaginatedQueryFragment()
                            .setDelegate(this)
                            .addTo(this)
                        adapter = queryFragment!!.adapter
                        queryFragment!!.load()
                    }
                } else {
                    // When no media resource arrives, the activity is closed after 500 ms.
                    handler.postDelayed(
                        DelayedAction(
                            DelayedAction.ACTION_EXIT,
                            this
                        ), 500
                    )
                }
            }
            LOADER_ID_UNLOCK_FORM -> {
                if (data != null && data.body.isPresent) {
                    authForm = data.body.get() as AuthIntentForm
                    // The prompt runs from a posted action and appears only if the fragment is
                    // resumed when it runs.
                    handler.post(
                        DelayedAction(
                            DelayedAction.ACTION_ASK_PIN,
                            this
                        )
                    )
                }
            }
            LOADER_ID_UNLOCK -> {
                // A null result is ignored; otherwise only HTTP 200 counts as a correct lock code.
                if (data == null) {
                    return
                } else if (data.responseCode == 200) {
                    LoaderManager.getInstance(this).initLoader(LOADER_ID_MEDIA, null, this)
                } else {
                    Toast.makeText(
                        activity,
                        StringService.getText(activity, R.string.error_wrong_lock_code), Toast.LENGTH_SHORT
                    ).show()
                    requireActivity().finish()
                }
            }
        }
    }

    override fun onLoaderReset(loader: Loader<HalResponse>) {}
    /**
     * Only the first page schedules the entrance transition, 500 ms later and only if the activity
     * is still alive.
     */
    override fun onPageLoaded(page: Int) {
        if (!pageLoaded) {
            handler.postDelayed({
                if (activity != null && !requireActivity().isFinishing && !requireActivity()
                        .isDestroyed
                ) {
                    startEntranceTransition()
                }
            }, 500)
        }
        pageLoaded = true
    }

    override fun onPause() {
        // The query fragment is detached only when the activity is finishing, not on an ordinary
        // pause.
        if (queryFragment != null && requireActivity().isFinishing) {
            queryFragment!!.removeFrom(this)
        }
        super.onPause()
    }

    /**
     * Helper to perform delayed actions
     */
    private class DelayedAction(private val kind: Int, private val fragment: PaginatedGridFragment) :
        Runnable {
        /**
         * Each action rechecks state when it runs, because it may fire after the activity has
         * gone. Exit finishes only a live activity, and the PIN prompt needs a resumed fragment.
         */
        override fun run() {
            when (kind) {
                ACTION_EXIT -> {
                    if (fragment.activity != null && !fragment.requireActivity()
                            .isFinishing && !fragment.requireActivity().isDestroyed
                    ) {
                        fragment.requireActivity().finish()
                    }
                }
                ACTION_ASK_PIN -> {
                    if (fragment.isResumed) {
                        showPinDialog(fragment)
                    }
                }
            }
        }

        companion object {
            const val ACTION_EXIT = 0
            const val ACTION_ASK_PIN = 1
        }

    }

    companion object {
        val TAG: String = PaginatedGridFragment::class.java.simpleName
        const val KEY_BUCKET_LINK = "bucketLink"
        const val KEY_UNLOCK_FORM_LINK = "unlockFormLink"
        private const val LOADER_ID_MEDIA = 0
        private const val LOADER_ID_UNLOCK_FORM = 1
        private const val LOADER_ID_UNLOCK = 2
        private const val REQUEST_PIN = 1
        /**
         * Dismisses any dialog already tagged pin_dialog so only one prompt shows. The new
         * dialog's result returns to onActivityResult under REQUEST_PIN.
         */
        private fun showPinDialog(fragment: PaginatedGridFragment) {
            var pinDialogFragment =
                fragment.fragmentManager!!.findFragmentByTag("pin_dialog") as DialogFragment?
            pinDialogFragment?.dismiss()
            pinDialogFragment = PinDialogFragment()
                .setTitle(StringService.getText(fragment.activity, R.string.title_lock_code_dialog))
                .setDescription(
                    StringService.getText(
                        fragment.activity,
                        R.string.title_sub_lock_code_dialog
                    )
                )
            pinDialogFragment!!.setTargetFragment(fragment, REQUEST_PIN)
            pinDialogFragment.show(fragment.fragmentManager!!, "pin_dialog")
        }
    }
}
