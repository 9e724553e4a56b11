/*
 * Lets the user choose how to stop or remove one program's recordings, with one row for each
 * recording location. onCreateView must run first because it sets rootView and the list's layout
 * manager. bindMedia then turns the program's favorite subscriptions into RecordingTargetOption
 * rows, and the options list it builds is handed to the adapter. postUpdates later reads each
 * row's selection and starts the matching form or delete requests. It then awaits every reply to
 * show a toast, drop the cached recording and refresh the program data.
 */
package fi.lanrovia.hbx.api.client.ui.details

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.RecordingRemoveOptionsAdapter
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.Subscription
import fi.lanrovia.hbx.api.hal.tasks.HalAPI
import fi.lanrovia.view.ServerTextView
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Registered in onCreateView as the click listener of both the cancel and save buttons.
 */
class RecordingRemoveOptionsFragment : RecordingOptionsFragment(), View.OnClickListener {
    private lateinit var rootView : View
    /**
     * Empty until bindMedia runs, so posting before binding starts no requests.
     */
    private var options : List<RecordingTargetOption> = mutableListOf()

    /**
     * Kept so onDestroyView can cancel the posting coroutine.
     */
    private var postJob: Job? = null

    @ExperimentalCoroutinesApi
    override fun postUpdates() {
        // Runs on the main thread without holding it: each request suspends until it has
        // completed, so the flags below see all results.
        postJob = GlobalScope.launch(Dispatchers.Main + CoroutineName("Posting updates")) {

            // Every request is started inside the loop without waiting, and the replies are
            // awaited afterwards in the order they were added.
            val jobs = mutableListOf<Deferred<Any>>()
            // The number passed with each request is a per-kind base plus the row's position: 0
            // record, 100 subscribe, 200 favorite delete, 300 continuous delete, 400 remove. For
            // example, row 2 set to RECORD with a continuous subscription passes 302 and then 2.
            options.forEachIndexed { index, option ->
                when (option.selection) {
                    RecordingTargetOption.Selection.SUBSCRIBE -> {
                        val message = "Subscribe: ${option.target}"
                        Log.v(TAG, message)

                        // A subscription option and a subscribe form are both required; if either
                        // is null, this row sends nothing.
                        option.subscriptionOption?.let { subscriptionOption ->
                            option.subscribeForm?.let { subscribeForm ->
                                subscribeForm.selectedOption = subscriptionOption
                                jobs.add(sendFormAsync(subscribeForm, 100 + index))
                            }
                        }
                    }

                    RecordingTargetOption.Selection.RECORD -> {
                        val message = "Record: ${option.target}"
                        Log.v(TAG, message)

                        // The continuous subscription's resource is deleted alongside sending the
                        // record form, and the two run concurrently.
                        option.continuousSubscription?.resourceLink?.let { link ->
                            jobs.add(deleteRecordingAsync(link, 300 + index))
                        }
                        option.recordingOption?.let { recordingOption ->
                            option.recordForm?.let { recordForm ->
                                recordForm.selectedOption = recordingOption
                                jobs.add(sendFormAsync(recordForm, 0 + index))
                            }
                        }
                    }

                    RecordingTargetOption.Selection.DO_NOT_RECORD -> {
                        val message = "Do not record: ${option.target}"
                        Log.v(TAG, message)

                        // The favorite and continuous checks are independent, so a row that has
                        // both subscriptions gets two delete requests.
                        if (option.isFavoriteRecording) {
                            Log.v(TAG, "Action: Stop recording. Resource link: ${option.favoriteSubscription?.resourceLink}, Recording link: ${option.favoriteSubscription?.recordingLink}")
                            option.favoriteSubscription?.resourceLink?.let { link ->
                                jobs.add(deleteRecordingAsync(link, 200 + index))
                            }
                        }
                        if (option.isContinuousRecording) {
                            Log.v(TAG, "Action: Stop subscription. Resource link: ${option.continuousSubscription?.resourceLink}, Recording link: ${option.continuousSubscription?.recordingLink}")
                            option.continuousSubscription?.resourceLink?.let { link ->
                                jobs.add(deleteRecordingAsync(link, 300 + index))
                            }
                        }
                    }

                    RecordingTargetOption.Selection.REMOVE_RECORDING -> {
                        val message = "Remove favorite recording: ${option.target}"
                        Log.v(TAG, message)

                        // Removal touches only the favorite subscription; a continuous one on the
                        // same row is left alone.
                        if (option.isFavoriteRecording) {
                            Log.v(TAG, "Action: Remove. Resource link: ${option.favoriteSubscription?.resourceLink}, Recording link: ${option.favoriteSubscription?.recordingLink}")
                            option.favoriteSubscription?.resourceLink?.let { link ->
                                jobs.add(deleteRecordingAsync(link, 400 + index))
                            }
                        }
                    }

                    else -> {}
                }
            }

            // Both flags start false, so with no requests neither is set.
            var hasFailure = false

            var hasSuccess = false

            // join suspends until the request finishes, so getCompleted does not throw here. The
            // cast throws if the result is not HalAPI.QueryData.
            jobs.forEach { job ->
                job.join()
                val queryData = job.getCompleted() as HalAPI.QueryData
                val code = queryData.halReader.responseCode
                Log.v(TAG, "$job, Response code: $code")
                val message = handleResponse(queryData)
                // Codes 200 through 204 count as success and anything else as failure. For
                // example, replies 204 and 500 set both flags, so the recording leaves the cache
                // but the screen stays open.
                if (code in 200..204) {
                    hasSuccess = true
                }
                if (code < 200 || code > 204) {
                    hasFailure = true
                }
                requireActivity().runOnUiThread {
                    Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
                }
            }

            // One successful reply is enough to drop the recording from channelMediaHolder, keyed
            // by channel and program start time.
            if (hasSuccess) {
                channelMediaHolder.removeRecording(
                    channelId = program.channelId,
                    programStart = program.mStartTime
                )
            }

            // Skipped when the fragment has no activity, so neither the refresh nor the back
            // navigation happens.
            activity?.let { context ->
                EPGService.runFetchProgramData(
                    context = context,
                    self = program.resourceHref
                )

                // Navigates back only when no reply failed; with no requests at all it also
                // navigates back.
                if (!hasFailure) {
                    requireActivity().runOnUiThread {
                        context.onBackPressed()
                    }
                }
            }
        }
    }

    /**
     * Fills the title and description, then builds one option per record location from the
     * favorite subscriptions of a RecordingProgramMedia; any other media yields no options.
     */
    override fun bindMedia(media: ProgramMedia) {
        rootView.findViewById<TextView>(R.id.media_title)!!.text = media.title
        rootView.findViewById<TextView>(R.id.media_description)!!.text = media.description

        // Keyed by the record location href, so subscriptions sharing a location land on the same
        // key.
        val optMap: MutableMap<String, RecordingTargetOption> = mutableMapOf()
        (media as? RecordingProgramMedia)?.favoriteSubscriptions?.forEach { subscription ->
            subscription.recordLocation?.let {
                val href = it.href
                val title = it.getTitle()
                optMap[href] = RecordingTargetOption(
                    program = media,
                    target = getTranslatedNetworkTarget(title)
                )
                // SCHEDULED subscriptions fill the option's continuous slot and RECORDED ones its
                // favorite slot; other types only log.
                when (subscription.type) {
                    Subscription.Type.SCHEDULED -> {
                        optMap[it.href]?.continuousSubscription = subscription
                    }

                    Subscription.Type.RECORDED -> {
                        optMap[it.href]?.favoriteSubscription = subscription
                    }

                    else -> Log.v(TAG, "Unexpected subscription type: ${subscription.type}")
                }
            }
        }

        // Sorted first by selection, then by start time.
        options = optMap.values.toList().sortedWith(compareBy(
            {
                it.selection
            },
            {
                it.startTime
            }
        ))

        // With zero options no adapter is set, so each later getView call runs bindMedia again.
        context?.let {
            if (options.size > 1) {
                val adapter = RecordingRemoveOptionsAdapter(it, options)
                rootView.findViewById<RecyclerView>(R.id.lv_options)?.adapter = adapter
            }
            else if (options.size == 1) {
                // A single target needs no list: name it in the header and remove from it directly
                with (options[0]) {
                    rootView.findViewById<ServerTextView>(R.id.remove_from_target)?.text = "${StringService.getText(it, R.string.recording_remove_target_device)} $target"
                    // The single row is preset to removal, so saving deletes its favorite
                    // recording without the user picking anything.
                    selection = RecordingTargetOption.Selection.REMOVE_RECORDING
                    // An empty adapter still counts as bound, which stops getView from binding
                    // again.
                    rootView.findViewById<RecyclerView>(R.id.lv_options)!!.adapter = RecordingRemoveOptionsAdapter(it, listOf())
                }
            }
        }

        rootView.requestLayout()
    }
    /**
     * The media is bound only while the list has no adapter. Before onCreateView, rootView is not
     * initialized and this throws.
     */
    override fun getView(): View? {
        if (rootView.findViewById<RecyclerView>(R.id.lv_options)?.adapter == null) {
            bindMedia(program)
        }
        return super.getView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Inflating through a clone of the inflater wrapped in the DetailActivity style gives this
        // layout that theme.
        val ctw = ContextThemeWrapper(activity, R.style.DetailActivity)
        // Inflate the layout for this fragment
        val inflaterCtw = inflater.cloneInContext(ctw)
        rootView = inflaterCtw.inflate(R.layout.fragment_remove_options, container, false)

        rootView.findViewById<ServerTextView>(R.id.bt_cancel)?.setOnClickListener(this)
        rootView.findViewById<ServerTextView>(R.id.bt_save)?.setOnClickListener(this)

        // The !! makes the fragment fail at once if the layout lacks the list.
        with(rootView.findViewById<RecyclerView>(R.id.lv_options)!!) {
            layoutManager = LinearLayoutManager(this@RecordingRemoveOptionsFragment.context).apply {
                orientation = LinearLayoutManager.VERTICAL
            }
            // The list does not take part in nested scrolling.
            isNestedScrollingEnabled = false
        }

        return rootView
    }

    override fun onDestroyView() {
        // Cancelling stops the posting coroutine at its next suspension, before it reaches
        // requireActivity or requireContext on a fragment whose view is gone.
        postJob?.cancel()
        super.onDestroyView()
    }

    companion object {
        val TAG : String = RecordingRemoveOptionsFragment::class.java.simpleName
        /**
         * Only a ProgramMedia is stored as program; for other Media the instance is returned
         * without a program.
         */
        fun newInstance(media: Media): RecordingRemoveOptionsFragment {
            val instance = RecordingRemoveOptionsFragment()
            media.let {
                if (it is ProgramMedia) {
                    instance.program = it
                }
            }
            return instance
        }
    }
}
