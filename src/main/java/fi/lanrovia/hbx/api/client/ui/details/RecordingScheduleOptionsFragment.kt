/*
 * Builds a list of recording targets for one program and sends the user's choices for them to the
 * server. bindMedia merges the record form options, the subscribe form options and the existing
 * favorite and continuous subscriptions into one target per location href. It stores the result in
 * targetList, which both the adapter and postUpdates read. mFragment is only assigned in
 * onCreateView, so binding and posting must come after it. postUpdates queues delete and form
 * requests and checks each response in order. It flags failed rows, refreshes the program data and
 * closes the fragment only if every request succeeded.
 */
package fi.lanrovia.hbx.api.client.ui.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.RecordingScheduleOptionsAdapter
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import fi.lanrovia.hbx.api.hal.datastructures.Subscription
import fi.lanrovia.hbx.api.hal.datastructures.forms.IntentForm
import fi.lanrovia.hbx.api.hal.tasks.HalAPI
import fi.lanrovia.view.ServerTextView

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Options for recording and scheduling.
 */
class RecordingScheduleOptionsFragment : RecordingOptionsFragment(), View.OnClickListener {

    /**
     * Root view inflated in onCreateView; bindMedia, getView and postUpdates all look up their
     * views through it.
     */
    private lateinit var mFragment: View

    /**
     * Sorted targets shown by the adapter; a target's position here is the part of its task id
     * below 100 in postUpdates.
     */
    private var targetList: List<RecordingTargetOption> = mutableListOf()

    override fun bindMedia(media: ProgramMedia) {
        mFragment.findViewById<TextView>(R.id.media_title)!!.text = media.title
        mFragment.findViewById<TextView>(R.id.media_description)!!.text = media.description

        // Targets keyed by location href; whichever source first adds an href decides that
        // target's label and type.
        val map = mutableMapOf<String?, RecordingTargetOption>()

        // The filter runs against the map before any put, so two options with the same href both
        // pass and the later one replaces the earlier target.
        media.recordForm?.options?.let { opts ->

            opts.filter { !map.containsKey(it.href) }.forEach {

                it.href?.let { href ->

                    map.put(href, RecordingTargetOption(media, getTranslatedNetworkTarget(it.label), it.type))
                }
            }
            // Attaches the record form and its option to matching targets; with duplicate hrefs
            // the last option wins.
            opts.forEach {

                map.get(it.href)?.let { target ->

                    target.recordForm = media.recordForm
                    target.recordingOption = it
                }
            }
        }

        // Targets already created from the record form keep their label and type and only gain the
        // subscribe form and option here.
        media.subscribeForm?.options?.let { opts ->

            opts.filter { !map.containsKey(it.href) }.forEach {

                it.href?.let { href ->

                    map.put(href, RecordingTargetOption(media, getTranslatedNetworkTarget(it.label), it.type))
                }
            }
            opts.forEach {

                map[it.href]?.let { target ->

                    target.subscribeForm = media.subscribeForm
                    target.subscriptionOption = it
                }
            }
        }

        // Fill also the mapping from subscriptions if they do not exist already:

        (media.favoriteSubscriptions + media.continuousSubscriptions).filterNot {

            // Subscriptions without a record location are skipped, and a location already in the
            // map creates no new target.
            it.recordLocation == null || map.containsKey(it.recordLocation?.href)

        }.forEach { sub ->

            sub.recordLocation?.let { loc ->

                map.put(loc.href,
                        RecordingTargetOption(
                                media,
                                getTranslatedNetworkTarget(loc.title),
                                if ("network" == loc.title) {
                                    // The type comes from the location title: exactly "network"
                                    // gives NETWORK, any other title gives DEVICE.
                                    IntentForm.Option.Type.NETWORK
                                } else {
                                    IntentForm.Option.Type.DEVICE
                                }))
            }
        }

        (media.favoriteSubscriptions + media.continuousSubscriptions).forEach { sub ->

            when (sub.type) {

                // RECORDED attaches as the favorite and SCHEDULED as the continuous subscription;
                // if several of one type share an href, the last one is kept.
                Subscription.Type.RECORDED -> map[sub.recordLocation?.href]?.favoriteSubscription = sub
                Subscription.Type.SCHEDULED -> map[sub.recordLocation?.href]?.continuousSubscription = sub

                else -> {
                    // Unexpected subscription types are ignored
                }
            }
        }

        // Ordered by type first, then by the translated target label.
        targetList = map.values.toList().sortedWith(compareBy<RecordingTargetOption>({ it.type }, { it.target }))

        activity?.let { mctx ->

            val listView = mFragment.findViewById<RecyclerView>(R.id.lv_options)

            val mAdapter = RecordingScheduleOptionsAdapter(mctx, targetList)

            // Map the view with the adapter
            listView?.adapter = mAdapter

            // With exactly one target, the header names it, e.g. the device text followed by that
            // target's label.
            if (1 == targetList.size) {
                val key = targetList[0]
                mFragment.findViewById<ServerTextView>(R.id.schedule_to_target)?.text = "${StringService.getText(mctx, R.string.recording_schedule_target_device)} ${key.target}"
            }
        }

        mFragment.requestLayout()
    }

    override fun getView(): View? {

        // targetList and the adapter are built from program only while the list has no adapter.
        if (mFragment.findViewById<RecyclerView>(R.id.lv_options)?.adapter == null) {
            bindMedia(program)
        }

        return super.getView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Layouts are inflated with the DetailActivity theme; the view returned by super is
        // discarded in favour of mFragment.
        val layoutInflater = inflater.cloneInContext(ContextThemeWrapper(activity, R.style.DetailActivity))
        super.onCreateView(layoutInflater, container, savedInstanceState)

        mFragment = layoutInflater.inflate(R.layout.fragment_schedule_options, container, false)

        mFragment.findViewById<ServerTextView>(R.id.bt_cancel)?.setOnClickListener(this)
        mFragment.findViewById<ServerTextView>(R.id.bt_save)?.setOnClickListener(this)

        // Nested scrolling is turned off so the list moves with its scrolling parent instead of
        // scrolling on its own.
        mFragment.findViewById<RecyclerView>(R.id.lv_options)!!.layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        mFragment.findViewById<RecyclerView>(R.id.lv_options)!!.apply { isNestedScrollingEnabled = false }

        return mFragment
    }

    override fun onDestroyView() {
        // Cancels the save coroutine at its next suspension point, so pending joins stop before
        // the view is gone.
        postJob?.cancel()
        super.onDestroyView()
    }

    /**
     * Set by postUpdates so onDestroyView can cancel a save still in progress.
     */
    private var postJob: Job? = null

    @ExperimentalCoroutinesApi
    override fun postUpdates() {

        // Runs on the main thread without holding it: each task below suspends until it is joined.
        postJob = GlobalScope.launch(Dispatchers.Main) {

            // Responses are handled in the order the tasks were added here, not in the order they
            // finish.
            val tasks = mutableListOf<Deferred<HalAPI.QueryData>>()

            // The task id encodes the action in the hundreds and the target index below 100
            targetList.forEachIndexed { index, t ->

                when (t.selection) {

                    // Deletes the favorite subscription (action 2) and the continuous subscription
                    // (action 3), each only when flagged and when it has a resource link. Target 3
                    // would get ids 203 and 303.
                    RecordingTargetOption.Selection.DO_NOT_RECORD -> {
                        if (t.isFavoriteRecording) {

                            t.favoriteSubscription?.let {

                                val href = it.resourceLink ?: return@let
                                val taskIndex = index + (100 * 2)

                                tasks.add(deleteRecordingAsync(href, taskIndex))
                            }
                        }

                        if (t.isContinuousRecording) {

                            t.continuousSubscription?.let {

                                val href = it.resourceLink ?: return@let
                                val taskIndex = index + (100 * 3)

                                tasks.add(deleteRecordingAsync(href, taskIndex))
                            }
                        }
                    }
                    // Deletes only the favorite subscription, as action 4.
                    RecordingTargetOption.Selection.REMOVE_RECORDING -> {
                        if (t.isFavoriteRecording) {

                            t.favoriteSubscription?.let {

                                val href = it.resourceLink ?: return@let
                                val taskIndex = index + (100 * 4)

                                tasks.add(deleteRecordingAsync(href, taskIndex))
                            }
                        }
                    }
                    // First removes any continuous subscription (action 3), then sends the record
                    // form with this target's option (action 0). Both requests are queued.
                    RecordingTargetOption.Selection.RECORD -> {
                        t.continuousSubscription?.resourceLink?.let {

                            val taskIndex = index + (100 * 3)
                            tasks.add(deleteRecordingAsync(it, taskIndex))
                        }

                        t.recordingOption?.let { option ->

                            t.recordForm?.let {
                                it.selectedOption = option
                                val taskIndex = index + (100 * 0)
                                tasks.add(sendFormAsync(it, taskIndex))
                            }
                        }
                    }
                    // Sends the subscribe form with this target's option as action 1; nothing is
                    // sent if either the option or the form is missing.
                    RecordingTargetOption.Selection.SUBSCRIBE -> {
                        t.subscriptionOption?.let { opt ->

                            t.subscribeForm?.let {
                                it.selectedOption = opt
                                val taskIndex = index + (100 * 1)
                                tasks.add(sendFormAsync(it, taskIndex))
                            }
                        }
                    }
                    else -> {
                        // Do nothing
                    }
                }
            }
            // Set once any response fails; it decides below whether the fragment closes.
            var error = false

            for (item in tasks) {

                // join waits without throwing; getCompleted then returns the result, or rethrows
                // if the deferred failed, and is the experimental call the annotation covers.
                item.join()

                val res = item.getCompleted()
                val code = res.halReader.responseCode

                // Every response goes through handleResponse, but its message is only used for
                // failures.
                val errorMessage = handleResponse(res)

                // Only codes 200 to 204 inclusive count as success, so 201 passes while 302 or 404
                // fails.
                if (200 > code || 204 < code) {

                    error = true

                    // The remainder recovers the row: task id 403 marks targetList[3].
                    targetList[res.taskId % 100].error = errorMessage

                    mFragment.findViewById<RecyclerView>(R.id.lv_options)?.adapter?.notifyDataSetChanged()
                }

                requireActivity().runOnUiThread {

                    if (200 > code || 204 < code) {
                        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
                    }
                }
            }

            activity?.let {

                // Program data is fetched again whether or not any request failed.
                EPGService.runFetchProgramData(it, program.resourceHref)

                // On failure the fragment stays open, so the flagged rows and toasts remain
                // visible.
                if (!error) {
                    requireActivity().runOnUiThread {
                        popOut()
                    }
                }
            }
        }
    }

    companion object {
        val TAG = RecordingScheduleOptionsFragment::class.java.simpleName

        /**
         * Media that is not ProgramMedia leaves program unset, and that is the value getView later
         * binds.
         */
        fun newInstance(media: Media) = RecordingScheduleOptionsFragment().apply {
            (media as? ProgramMedia)?.let { this.program = it }
        }
    }
}
