/*
 * Shows media items in a swipeable pager and runs playback and purchase from each item's detail
 * controls. onCreate builds the pager and two image fetchers, reads the item link, pagination link
 * and start index from the intent extras, and calls loadMedia. Results come back through
 * onAsyncHALContentTaskDone, keyed by task ID: 0 fills the pager with a page of items, 1 adds a
 * single item, and 4 or the voucher-submit ID handle a purchase reply. The PIN and voucher dialogs
 * post a PurchaseIntentForm through sendPurchaseForm, which keeps the dialog in the companion
 * field so the reply handler can dismiss it when the server answers 201.
 */
package fi.lanrovia.hbx.api.client.ui.details

import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatEditText
import androidx.viewpager.widget.ViewPager

import com.google.android.displaybitmaps.util.ImageFetcher
import com.google.common.base.Strings
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.theoryinpractise.halbuilder.api.RepresentationException

import fi.lanrovia.alcom.R
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.data.adapters.MediaCollectionPagerAdapter
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.datastructures.forms.PurchaseIntentForm
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.PostFormAsyncHalContentTask
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity

import java.net.HttpURLConnection

/**
 * Receives the detail fragment's button clicks through MediaDetailControlsCallbacks, and receives
 * HAL task results through the DataAccessActivity override below.
 */
class MovieDetailActivity : DataAccessActivity(), MediaDetailFragment.MediaDetailControlsCallbacks {

    /**
     * Created in onCreate. Every use goes through a safe call, so the result handlers do nothing
     * to it while it is still null.
     */
    var pagerAdapter: MediaCollectionPagerAdapter? = null
    /**
     * Assigned in onCreate to an anonymous ViewPager subclass. Reading it before onCreate throws,
     * and onMediaControlsClick reads its current page.
     */
    lateinit var viewPager: ViewPager
    var containerFrame: ViewGroup? = null

    /**
     * Width comes from a dimension resource; height is derived from it in onCreate, and both size
     * the thumbnail image fetcher.
     */
    var thumbnailWidth: Int = 0
    var thumbnailHeight: Int = 0

    /**
     * Page index selected after the pagination load (task 0) fills the pager. It comes from
     * ARG_ITEM_ID and stays 0 when the extra is absent.
     */
    var mediaItemId: Int = 0
    /**
     * Both links are kept so that a purchase reply can reload the same content through loadMedia.
     */
    var mediaItemLink: String? = null
    var mediaItemPaginationLink: String? = null

    /**
     * Set in onPause and cleared in onResume.
     */
    var paused = false


    /**
     * Watch and trailer act on the media of the page now shown, not on the media argument; buying
     * uses the argument. Nothing happens when the current page has no media.
     */
    override fun onMediaControlsClick(v: View, media: Media) {
        val itemMedia: Media? = pagerAdapter?.getItemMedia(viewPager.currentItem)
        val vodMedia = itemMedia as VodMedia?

        if(vodMedia != null) {
            if(v.id == R.id.button_watch) {
                // The second argument is the task ID under which the playback starter reports its
                // result.
                getPlaybackStarter().createPlaybackIntent(vodMedia, fi.lanrovia.hbx.api.client.R.id.async_task_create_playback_session)
            } else if(v.id == R.id.button_watch_trailer) {
                getPlaybackStarter().createTrailerPlaybackIntent(vodMedia, fi.lanrovia.hbx.api.client.R.id.async_task_create_trailer_playback_session)
            } else if(v.id == R.id.button_buy) {
                //media is the one that defines what we are purchasing
                if (media is VodMedia) {
                    // Task ID 2 is not one of the IDs that onAsyncHALContentTaskDone handles here.
                    // The href is null when the media has no purchase form link.
                    PurchaseFormHalContentTask(
                            this,
                            media,
                            getContext(),
                            2
                    ).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            if (media.purchaseFormLink != null)
                                media.purchaseFormLink?.href
                            else
                                null
                    )
                } else {
                    // Only VodMedia can be purchased; any other type is logged and ignored.
                    Log.w(TAG, "Invalid object type: ${media.javaClass}")
                }
            }
        }
    }

    /**
     * Show dialog for entering voucher code used for buying vod
     */
    fun showVoucherDialog(media: VodMedia, c: PurchaseIntentForm) {
        // The dialog's message shows the formatted price of the first product, so the media must
        // have at least one product.
        val builder = AlertDialog.Builder(this, R.style.AuraAlertDialog)
        builder.setTitle(StringService.getText(this, R.string.title_voucher_dialog))
        builder.setMessage(StringService.getText(this, R.string.title_sub_voucher_dialog) + "\n" + media.getProducts().get(0).formattedPrice)

        val input = AppCompatEditText(ContextThemeWrapper(this, R.style.AuraAlertDialog))
        input.inputType = InputType.TYPE_CLASS_TEXT
        input.hint = getString(R.string.title_voucher_dialog)
        builder.setView(input)
        // The positive button gets no listener here. Its click handler is attached after show(),
        // which keeps the dialog open when input is rejected.
        builder.setPositiveButton(StringService.getText(this, R.string.general_rent_vod), null)
        builder.setNegativeButton(StringService.getText(this, R.string.general_cancel), DialogInterface.OnClickListener { dialog: DialogInterface, _: Int ->
            dialog.cancel()
        })

        val alertDialog = builder.show()
        // Looks up the framework custom-view container to pad the input horizontally. It is
        // skipped if the view is not found.
        val textView = alertDialog.findViewById<View>(android.R.id.custom)
        if (textView != null) {
            textView.setPadding(
                    resources.getDimensionPixelSize(R.dimen.alert_dialog_text_padding),
                    0,
                    resources.getDimensionPixelSize(R.dimen.alert_dialog_text_padding),
                    0)
        }

        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val s: String = input.getText().toString()

            // Empty input only shows a centered toast and leaves the dialog open for another try.
            if (Strings.isNullOrEmpty(s)) {
                val toast = Toast.makeText(
                        this,
                        StringService.getText(this.getContext(), R.string.error_invalid_voucher_code),
                        Toast.LENGTH_SHORT
                )
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            } else {
                c.setVoucherCode(s)
                // Always selects product 0, the same product whose price the message shows.
                c.selectedProduct = 0
                // Sent under the voucher-submit task ID, which the result handler maps to the
                // invalid-voucher error text.
                sendPurchaseForm(
                        alertDialog,
                        c,
                        R.id.async_task_purchase_form_submit
                )
            }
        }
    }


    /**
     * Show dialog for entering cc pin code used for buying vod
     */
    fun showNumberDialog(media: VodMedia, c: PurchaseIntentForm) {
        val builder = AlertDialog.Builder(this, R.style.AuraAlertDialog)
        builder.setTitle(StringService.getText(this, R.string.title_pin_dialog))
        builder.setMessage(StringService.getText(this, R.string.title_sub_purchase_dialog) + "\n" + media.getProducts().get(0).formattedPrice)

        val input = AppCompatEditText(ContextThemeWrapper(this, R.style.AuraAlertDialogInput))
        // The numeric password variation masks the PIN as it is typed.
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        input.hint = getString(R.string.title_pin_dialog)
        builder.setView(input)
        builder.setPositiveButton(StringService.getText(this, R.string.general_rent_vod), null)
        builder.setNegativeButton(StringService.getText(this, R.string.general_cancel), DialogInterface.OnClickListener { dialog: DialogInterface, _: Int ->
            dialog.cancel()
        })

        // The voucher button appears only when the form offers one. It closes this dialog and
        // opens the voucher dialog with the same form.
        if (c.hasVoucher()) {
            builder.setNeutralButton(StringService.getText(this, R.string.general_use_voucher), DialogInterface.OnClickListener { dialog: DialogInterface, _: Int ->
                dialog.cancel()
                showVoucherDialog(media, c)
            })
        }

        val alertDialog = builder.show()
        // Unlike the voucher dialog, this looks up the container by the app's R.id.custom rather
        // than android.R.id.custom.
        val textView = alertDialog.findViewById<View>(R.id.custom)
        if (textView != null) {
            textView.setPadding(
                    resources.getDimensionPixelSize(R.dimen.alert_dialog_text_padding),
                    0,
                    resources.getDimensionPixelSize(R.dimen.alert_dialog_text_padding),
                    0)
        }

        // Same flow as the voucher dialog. Here the lock code is set, and the form is sent under
        // task ID 4, which the result handler maps to the wrong-PIN error text.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val s: String = input.getText().toString()

            if (Strings.isNullOrEmpty(s)) {
                val toast = Toast.makeText(
                        this,
                        StringService.getText(this.getContext(), R.string.error_wrong_pin_code),
                        Toast.LENGTH_SHORT
                )
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            } else {
                c.setLockCode(s)
                c.selectedProduct = 0
                sendPurchaseForm(
                        alertDialog,
                        c,
                        4
                )
            }
        }
    }

    /**
     * Posts the form on the thread pool, then stores the dialog in the companion field. The reply
     * arrives asynchronously through onAsyncHALContentTaskDone, which dismisses the stored dialog
     * only on HTTP 201.
     */
    fun sendPurchaseForm(
            dialog: DialogInterface,
            form: PurchaseIntentForm,
            taskID: Int
    ) {
        PostFormAsyncHalContentTask(
                this as Context,
                taskID
        ).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                form
        )
        mPurchaseDialog = dialog
    }

    /**
     * The pagination link wins. With it, the whole page of items is loaded as task 0, and the
     * single-item link is used as task 1 only when no pagination link exists. If both are null,
     * nothing is loaded.
     */
    fun loadMedia(link: String?, paginationLink: String?) {
        if(paginationLink != null) {
            AsyncHALContentTask(this as Context, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, paginationLink)
        } else if(link != null) {
            AsyncHALContentTask(this as Context, 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link)
        }
    }

    /**
     * Left empty; data loading starts from onCreate through loadMedia instead.
     */
    override fun initData() {
    }

    /**
     * Returns false when nothing was handled (no representation, or the activity is finishing or
     * destroyed). Otherwise it returns true, including for task IDs it does not branch on.
     */
    override fun onAsyncHALContentTaskDone(
            taskID: Int,
            result: ReadableRepresentationAdapter?,
            resultingRR: ReadableRepresentation?
    ): Boolean {
        super.onAsyncHALContentTaskDone(taskID, result, resultingRR)
        // A refused purchase answers no resource: its error body (message, logref) is read instead.
        val resultingRR = resultingRR ?: if (taskID == 4 || taskID == R.id.async_task_purchase_form_submit) getTaskObjectForId(taskID)?.mHalReader?.errorResponseRR else null

        // Skipping here avoids touching views and fragments of an activity that is going away.
        if(resultingRR == null || isFinishing || isDestroyed) {
            return false
        }

        if(taskID == 0) {
            val mi: MediaQueryFilter = MediaQueryFilter(resultingRR)
            // A query with a group term returns buckets; otherwise it returns plain media items,
            // so the relation name is chosen to match.
            if(mi.hasTerm("group")) {
                pagerAdapter?.setMediaItems(resultingRR.getResourcesByRel(getString(R.string.xrtv_media_bucket)))
            } else {
                pagerAdapter?.setMediaItems(resultingRR.getResourcesByRel(getString(R.string.xrtv_media_item)))
            }
            pagerAdapter?.notifyDataSetChanged()
            // Selects the page index passed in the extras; for example, an ARG_ITEM_ID of 3 opens
            // the fourth item of the loaded page.
            viewPager.setCurrentItem(this.mediaItemId)
        } else if(taskID == 1) {
            pagerAdapter?.let {
                // The single item is placed at the adapter's current count, that is, after any
                // items it already holds.
                it.setInitialObject(HalObjectInstantiator.getObjectFromReadableRepresentation(resultingRR) as Media, it.count)
                it.notifyDataSetChanged()
            }
        } else if(taskID == 4 || taskID == R.id.async_task_purchase_form_submit) {
            val t: AsyncHALContentTaskBase<*>? = getTaskObjectForId(taskID)
            var lastStatusCode: Int? = t?.lastResponseCode

            // This default is always replaced, because only IDs 4 and voucher-submit reach this
            // branch.
            var errorMessage = getString(R.string.login_invalid_username_or_password)
            if(4 == taskID) {
                errorMessage = getString(R.string.error_wrong_pin_code)
            } else if(R.id.async_task_purchase_form_submit == taskID) {
                errorMessage = getString(R.string.error_invalid_voucher_code)
            }
            // 201 Created means the purchase went through, so the stored PIN or voucher dialog is
            // closed.
            if(lastStatusCode != null && lastStatusCode == HttpURLConnection.HTTP_CREATED) {
                mPurchaseDialog?.dismiss()
            } else if(lastStatusCode != null && lastStatusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                // A 400 reply shows the server's message as a toast. If reading a field throws
                // RepresentationException, only a log line is written and no toast appears.
                try {
                    var value: Any? = resultingRR.getValue("logref")
                    val errorCode: String? = value as? String
                    value = resultingRR.getValue("message")
                    val serverMessage = value as String
                    val message = "Authenticate failed: $errorCode"
                    Toast.makeText(this, serverMessage, Toast.LENGTH_LONG).show()
                } catch(e: RepresentationException) {
                    Log.w(TAG, "Representation exception: ${e.message}")
                }
            } else {
                // Other failures toast the server message when it can be read, and otherwise the
                // task-specific default chosen above.
                try {
                    var value: Any? = resultingRR.getValue("logref")
                    val errorCode: String? = value as? String
                    value = resultingRR.getValue("message")
                    errorMessage = value as String
                    val message = "Authenticate failed: $errorCode"
                } catch(e: RepresentationException) {
                    Log.w(TAG, "Representation exception: ${e.message}")
                }
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
            }
            //in case pin code for vod purchases was entered, reload media info
            loadMedia(mediaItemLink, mediaItemPaginationLink)
        }
        return true
    }

    /**
     * Snapshot of the last configuration. Diffing against it finds which settings changed since
     * then.
     */
    var lastConfiguration: Configuration? = null

    override fun onConfigurationChanged(newConfig: Configuration) {
        val changedFlags = newConfig.diff(lastConfiguration)

        super.onConfigurationChanged(newConfig)

        // Only an orientation change updates the snapshot and refreshes the pager pages; other
        // changes leave both alone.
        if((changedFlags and ActivityInfo.CONFIG_ORIENTATION) != 0) {
            lastConfiguration = Configuration(newConfig)
            pagerAdapter?.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // When the resource says the details are not a full-screen activity, a touch outside the
        // window finishes it.
        if(!resources.getBoolean(R.bool.detail_dialog_as_full_activity)) {
            this.setFinishOnTouchOutside(true)
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_media_detail)

        // A copy is stored, so later diffs compare against this state rather than a shared object.
        lastConfiguration = Configuration(resources.configuration)

        containerFrame = findViewById<View>(R.id.container_frame) as ViewGroup

        thumbnailWidth = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_width)
        // Keeps a 4:5 thumbnail ratio; for example, a width of 200 px gives a height of 250 px.
        thumbnailHeight = (thumbnailWidth * 1.25f).toInt()
        mImageFetcher = ImageFetcherHelper.getImageFetcher(this, thumbnailWidth, thumbnailHeight)
        // The backdrop fetcher starts at size 0×0; the pager's onMeasure sets its width once the
        // pages are measured.
        mBackdropImageFetcher = ImageFetcherHelper.getImageFetcher(
                this,
                0,
                0
        )
        pagerAdapter = MediaCollectionPagerAdapter(
                supportFragmentManager,
                this,
                null,
                mImageFetcher,
                mBackdropImageFetcher
        )
        // Pager sized to its tallest child; the widest child sets the backdrop image width
        viewPager = object: ViewPager(this) {
            // Each child is measured with an unspecified height to find the tallest one. The pager
            // is then measured at exactly that height. For example, pages 400 and 520 px tall give
            // a 520 px pager.
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                var height = 0
                var width = 0
                for(i in 0 until childCount) {
                    val child: View = getChildAt(i)
                    child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                    val h = child.measuredHeight
                    if(h > height) {
                        height = h
                    }
                    val w = child.measuredWidth
                    if(w > width) {
                        width = w
                    }
                }

                // The height is passed as 0, and only the widest page's width is given to the
                // backdrop fetcher.
                mBackdropImageFetcher.setImageSize(width, 0)

                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
            }
        }

        // The fixed ID gives the pager a stable identity, since the pager is built in code rather
        // than inflated from a layout.
        viewPager.id = R.id.pager
        viewPager.adapter = pagerAdapter
        viewPager.currentItem = 0
        containerFrame?.addView(viewPager)

        val extras = intent.extras
        // Without extras, nothing is loaded and the pager stays empty.
        if(extras != null) {
            mediaItemPaginationLink = extras.getString(ARG_ITEM_PAGINATION_LINK)
            mediaItemLink = extras.getString(ARG_ITEM_LINK)
            mediaItemId = extras.getInt(ARG_ITEM_ID)
            var totalCount = extras.getInt(ARG_ITEM_TOTAL_COUNT)

            loadMedia(mediaItemLink, mediaItemPaginationLink)
        }

        val actionBar: ActionBar? = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            // Up navigation reports a cancelled result to the caller before finishing.
            setResult(RESULT_CANCELED);

            finish()
            true
        }

        else -> super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()

        paused = true
    }

    override fun onResume() {
        super.onResume()

        // Clears the pause flag on return to the foreground.
        if(paused == true) {
            paused = false
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    companion object {
        val TAG: String = MovieDetailActivity::class.java.simpleName
        const val ARG_ITEM_ID: String = "media_item_id"
        const val ARG_ITEM_LINK: String = "media_item_link"
        const val ARG_ITEM_PAGINATION_LINK: String = "media_item_pagination_link"
        const val ARG_ITEM_TOTAL_COUNT: String = "media_item_total_count"

        /**
         * Held in the companion object, so it is shared across all instances and outlives any
         * single activity. sendPurchaseForm sets it and the 201 branch dismisses it.
         */
        var mPurchaseDialog: DialogInterface? = null
    }

    /**
     * Assigned in onCreate. The pager's onMeasure needs this fetcher, so measuring must not happen
     * before onCreate runs.
     */
    internal lateinit var mBackdropImageFetcher: ImageFetcher
    internal lateinit var mImageFetcher: ImageFetcher

}
