/*
 * Runs a foreground Android service that loads channel categories, channels and program guide data
 * from a HAL media server into the injected ChannelMediaHolder. Callers send Intents built by the
 * companion helpers. onStartCommand reads the command ordinal and either defers the Intent into
 * the holder's intentQueue, while related tasks run or the channel list is missing, or starts an
 * AsyncTask query or a coroutine. Each finished task reports to onAsyncHALContentTaskDone, which
 * either follows a paging link or calls runNextInQueue to merge and re-send the next queued
 * Intent. Running work is tracked in asyncTasks and jobs, and the service stops itself once the
 * queue, tasks and jobs are all idle, or when a channel or category load fails.
 */
package fi.lanrovia.hbx.api.hal.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.AsyncTask
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.alcom.R
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.data.EPGService.ServiceCommand.*
import fi.lanrovia.hbx.api.hal.data.filter.ChannelListTerm
import fi.lanrovia.hbx.api.hal.data.filter.ChannelTypeTerm
import fi.lanrovia.hbx.api.hal.data.filter.Logic
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.MediaUsageTerm
import fi.lanrovia.hbx.api.hal.data.filter.OngoingLimitTerm
import fi.lanrovia.hbx.api.hal.data.filter.OngoingTerm
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.HalAPI
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.koin.android.ext.android.inject
import java.util.LinkedList
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max

/**
 * Implements the task callback interface so that the HAL tasks this service creates report
 * registration, completion and cancellation back to it.
 */
class EPGService : Service(), AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks {

    /**
     * Holds the HAL tasks registered through registerOnFinishedListener, with finished ones pruned
     * on each registration. A task counts as running while its status is not FINISHED.
     */
    private lateinit var asyncTasks: CopyOnWriteArrayList<AsyncHALContentTaskBase<*>>

    /**
     * Holds the coroutines launched by UPDATE_PROGRAMS. Each job removes itself on completion, so
     * runNextInQueue can tell whether fetched data is still being processed.
     */
    private lateinit var jobs: CopyOnWriteArrayList<Job>

    /**
     * Entry point for every command Intent, including those re-sent by runNextInQueue. The order
     * of checks matters: foreground promotion, then the optional media options query, then
     * deferral while tasks run or the channel list is missing, and only then dispatch.
     * START_NOT_STICKY is returned in every path, so a killed service is not restarted just to
     * receive a null Intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        val CHANNEL_ID = "fi.lanrovia.alcom"

        // startForeground runs on every start and before the null check, because every start goes
        // through ContextCompat.startForegroundService, which requires the service to enter the
        // foreground promptly. Older platforms get a bare Notification under id 3.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startForeground(3, Notification())
        } else {
            // IMPORTANCE_NONE keeps the channel silent. Creating a channel whose id already exists
            // does not add a second channel, so repeating this on each command keeps a single
            // channel.
            val channel = NotificationChannel(CHANNEL_ID, "Epg service", NotificationManager.IMPORTANCE_NONE)
            channel.setLightColor(Color.BLUE)
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            val manager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)


            val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            builder.setOngoing(true)
            builder.setContentTitle("Fetching epgin background")
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            builder.setCategory(NotificationCompat.CATEGORY_SERVICE)
            startForeground(4, builder.build())
        }

        if (intent == null) {
            return START_NOT_STICKY
        }
        // A missing command extra maps to NOTHING. The checks that follow compare commands by enum
        // ordinal. For example, FETCH_CHANNELS (7) is greater than CLEAR_PROGRAMS (4), so it also
        // triggers the media options query while multipleEnabled is null and no task in taskIds is
        // unfinished; CLEAR (3) does not.
        val command = ServiceCommand.fromOrdinal(intent.getIntExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.NOTHING.ordinal))
        // Fetch media list if not already fetched
        if (command > CLEAR_PROGRAMS && multipleEnabled == null && !anyTaskRunning(taskIds)) {
            // Fetch media data
            AsyncHALContentTask(this as Context, R.id.async_task_media_data).executeOnExecutor(
                AsyncTask.SERIAL_EXECUTOR,
                    HttpClientHelper.getServiceUrl(this),
                    getString(R.string.hal_media)
            )
        }
        // CLEAR and every later command wait in the queue while a tracked task is unfinished.
        // NOTHING and CANCEL always pass, so polling and cancellation keep working. Appending with
        // add means that, once the channel list is loaded, runNextInQueue takes this Intent before
        // older ones because it polls from the tail.
        if (command > CANCEL && anyTaskRunning(taskIds)) {
            channelMediaHolder.intentQueue.add(intent)
            return START_NOT_STICKY
        }
        // Commands from UPDATE_PROGRAMS onward need the channel list. If no channel-related task
        // is already loading it, categories and channels are requested. Either way the Intent goes
        // to the head of the queue, which runNextInQueue reads first while the list is still
        // missing.
        if (command > FETCH_DEVICE_CHANNELS && !channelMediaHolder.isChannelListLoaded()) {
            if (!anyTaskRunning(listOf(R.id.async_task_media_data, R.id.async_task_program_data_forward, R.id.async_task_channel_data, R.id.async_task_channel_device_data))) {
                Log.w(logTag, "Loading channel list")
                fetchChannelCategories()
                fetchChannels()
            }
            channelMediaHolder.intentQueue.addFirst(intent)
            return START_NOT_STICKY
        }
        // Each command gets a fresh filter. Each branch adds its own terms, and then
        // startProgramFetch sets the profile, page limit and view.
        val filter = MediaQueryFilter()
        when (command) {
            // NOTHING is the polling tick sent by runNothing; it only advances the queue.
            NOTHING -> runNextInQueue()
            FETCH_CHANNEL_CATEGORIES -> {
                fetchChannelCategories()
                // If a category query is now unfinished, its completion callback advances the
                // queue. Otherwise nothing new was started and the queue advances here.
                if (!isTaskRunning(R.id.async_task_channel_category_data)) runNextInQueue()
            }
            FETCH_CHANNELS -> {
                // When channels are missing, the queue advances later from the task callbacks
                // instead of here.
                if (!channelMediaHolder.isChannelListLoaded()) {
                    fetchChannelCategories()
                    fetchChannels()
                } else {
                    runNextInQueue()
                }
            }
            UPDATE_PROGRAMS -> {
                if (intent.hasExtra(EPG_SERVICE_PARAMETER_PROGRAMS_LINK)) {
                    // Combine command objects to reduce requests
                    var programLinks: Collection<String>? = intent.getStringArrayListExtra(EPG_SERVICE_PARAMETER_PROGRAMS_LINK)

                    // Pending UPDATE_PROGRAMS Intents are folded into this one. Their links are
                    // joined with union, which also drops duplicates, and each folded Intent is
                    // removed from the queue so it is not fetched again. For example, links [a, b]
                    // here and [b, c] queued give [a, b, c].
                    for (queuedIntent in channelMediaHolder.intentQueue) {
                        if (UPDATE_PROGRAMS.ordinal == queuedIntent.getIntExtra(EPG_SERVICE_PARAMETER_COMMAND, NOTHING.ordinal)) {
                            programLinks = (programLinks
                                ?: listOf<String>()).union(
                                queuedIntent.getStringArrayListExtra(EPG_SERVICE_PARAMETER_PROGRAMS_LINK) ?: listOf()
                            )
                            // The merged list is written back into this Intent after each fold.
                            intent.putStringArrayListExtra(EPG_SERVICE_PARAMETER_PROGRAMS_LINK, ArrayList(programLinks))

                            channelMediaHolder.intentQueue.remove(queuedIntent)
                        }
                    }
                    val programLinkList = programLinks ?: listOf()

                    // The links are fetched one after another on a GlobalScope coroutine rather
                    // than through a registered AsyncTask. runNextInQueue therefore sees this work
                    // only through jobs.
                    val job = GlobalScope.launch {
                        for (programLink in programLinkList) {
                            // getHal is called with the refresh task id. A null representation is
                            // treated as a resource removed on the server and is only logged.
                            val programRR = HalAPI.getHal(this@EPGService, arrayOf(programLink), R.id.async_task_refresh_program_data).responseRR
                            if (programRR != null) {
                                channelMediaHolder.addOrUpdatePrograms(programRR)
                            } else {
                                // No response: the media is assumed to have been removed from the server
                                Log.d(logTag, "Resource deleted on server: $programLink")

                            }
                        }
                        // All programs from the links are committed together with PARTIAL cache
                        // state. Only then does the coroutine start the next queued command.
                        channelMediaHolder.commitBulkProgramAdditions(ChannelMediaHolder.CacheState.PARTIAL)

                        runNextInQueue()
                    }
                    // The job is added before invokeOnCompletion is attached, so the handler
                    // always finds it to remove. A job that has already finished runs the handler
                    // immediately.
                    jobs.add(job)
                    job.invokeOnCompletion {
                        jobs.remove(job)
                    }
                }
            }
            CLEAR_PROGRAMS -> {
                // Drops program data only; channels and categories stay loaded.
                channelMediaHolder.clearEPG()
                runNextInQueue()
            }
            CLEAR -> {
                // Empties the queue and cancels running tasks and jobs before the holder is
                // cleared, then advances the now empty queue.
                cancelAll()
                channelMediaHolder.clear()
                runNextInQueue()
            }
            CANCEL -> {
                cancelAll()
                runNextInQueue()
            }
            FETCH_PROGRAMS_FOR_NOW -> {
                // With a channel list, only channel ids that the holder knows are used; unknown
                // ids are dropped.
                val targetChannels = if (intent.hasExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST)) {
                    val stringArrayListExtra = intent.getStringArrayListExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST)
                    val channels = (stringArrayListExtra ?: listOf<String>()).toList()

                    val channelObjects: ArrayList<ChannelMedia?>

                    // Without a date, a channel is skipped when its program container reports no
                    // EPG on the server, or when its currentProgramNotFoundTimeStamp is within the
                    // last EPG_FETCH_TIMEOUT_MINUTES. For example, a stamp of 10:02 checked at
                    // 10:05 is not before 10:00, so the channel is skipped. Checked at 10:08, the
                    // same channel is included and stamped with the current time.
                    if (!intent.hasExtra(EPG_SERVICE_PARAMETER_DATE)) {
                        val now = DateTime()
                        channelObjects = ArrayList<ChannelMedia?>().also { list ->
                            // Fetch again in five minutes if not found
                            val backThenNow: DateTime = DateTime(now).minusMinutes(EPG_FETCH_TIMEOUT_MINUTES)
                            channels?.let {
                                for (c in channels) {
                                    val channelMediaById = channelMediaHolder.getChannelById(c)
                                    if (channelMediaById != null) {
                                        if (channelMediaHolder.getProgramContainerByChannelId(c).hasNoEPGServerSide) {
                                            continue
                                        }
                                        val timeStamp = channelMediaById.currentProgramNotFoundTimeStamp
                                        if (timeStamp == null || timeStamp.isBefore(backThenNow)) {
                                            channelMediaById.setCurrentProgramSearchTimeStamp(now)
                                            list.add(channelMediaById)
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Force fetch
                        val holder = channelMediaHolder
                        // A date extra forces the fetch: every known channel in the list is
                        // included, regardless of EPG flags or timestamps.
                        channelObjects = ArrayList<ChannelMedia?>(channels.size).also { list ->
                            channels.forEach { c ->
                                val channelMediaById = holder.getChannelById(c)
                                if (channelMediaById != null) {
                                    list.add(channelMediaById)
                                }
                            }
                        }
                    }

                    // If no channels to fetch, abort
                    if (channelObjects.isEmpty()) {
                        // No channel qualified, so this command ends and the next queued Intent is
                        // started.
                        runNextInQueue()
                        return START_NOT_STICKY
                    }
                    channelObjects
                } else {
                    // Without a channel list, every channel in the holder is considered. The same
                    // no-EPG flag and five-minute rule apply, read from the ChannelMedia itself.
                    val channelMediaList = channelMediaHolder.getChannelMediaList()
                    val now = DateTime()

                    val backThenNow = DateTime(now).minusMinutes(EPG_FETCH_TIMEOUT_MINUTES)
                    ArrayList<ChannelMedia?>().also { channelObjectList ->
                        for (channelMedia in channelMediaList) {
                            if (channelMedia.hasNoEPGServerSide) {
                                continue
                            }
                            val timeStamp = channelMedia.currentProgramNotFoundTimeStamp
                            if (timeStamp == null || timeStamp.isBefore(backThenNow)) {
                                channelMedia.setCurrentProgramSearchTimeStamp(now)
                                channelObjectList.add(channelMedia)
                            }
                        }
                    }
                }
                // The selected channels become the filter's channel terms. hasTerms then decides
                // whether a query starts; if it returns false the queue just advances.
                filter.setChannelObjectListFilter(targetChannels)

                if (filter.hasTerms()) {
                    // With a date extra, the query asks for programs ongoing at that instant
                    // (epoch milliseconds); otherwise it asks for programs ongoing now.
                    val getCurrentProgram: OngoingTerm = if (intent.hasExtra(EPG_SERVICE_PARAMETER_DATE)) {
                        OngoingTerm.of(DateTime(intent.getLongExtra(EPG_SERVICE_PARAMETER_DATE, 0)))
                    } else {
                        OngoingTerm.now()
                    }
                    filter.addTerm(getCurrentProgram)

                    // Default value
                    val limit = intent.getIntExtra(EPG_SERVICE_PARAMETER_LIMIT, 2)

                    // Add offset
                    val offset = intent.getIntExtra(EPG_SERVICE_PARAMETER_OFFSET, 0)
                    // The limit defaults to 2 and the offset to 0, and both are clamped. For
                    // example, a limit of 0 becomes 1 and an offset of -3 becomes 0.
                    filter.addTerm(OngoingLimitTerm.of(max(1, limit), max(0, offset)))

                    // The partial task id makes ProgramDataTask commit results with PARTIAL cache
                    // state.
                    startProgramFetch(filter, R.id.async_task_program_data_partial)
                } else {
                    runNextInQueue()
                }
            }
            FETCH_PROGRAMS_FOR_TODAY -> {
                filter.setTodayFilter()

                val datetime = DateTime()
                // Only channels without EPG for today are requested, and selectChannelsNeedingEpg
                // marks each of them LOADING.
                val channels = selectChannelsNeedingEpg(datetime, channelMediaHolder.getChannelMediaList())

                if (!channels.isEmpty()) {
                    filter.setChannelObjectListFilter(channels)
                    startProgramFetch(
                        filter,
                        R.id.async_task_program_data_forward
                    )
                } else {
                    runNextInQueue()
                }

            }
            FETCH_PROGRAMS_FOR_DATE -> {
                if (intent.hasExtra(EPG_SERVICE_PARAMETER_DATE)) {
                    // The date extra is epoch milliseconds. A missing date throws
                    // IllegalStateException instead of fetching.
                    val datetime = DateTime(intent.getLongExtra(EPG_SERVICE_PARAMETER_DATE, 0))
                    filter.setDayFilter(datetime)

                    val channels = selectChannelsNeedingEpg(datetime, channelMediaHolder.getChannelMediaList())
                    if (!channels.isEmpty()) {
                        filter.setChannelObjectListFilter(channels)
                        startProgramFetch(
                            filter,
                            R.id.async_task_program_data_forward
                        )
                    } else {
                        runNextInQueue()
                    }
                } else {
                    throw IllegalStateException("Missing parameter :$EPG_SERVICE_PARAMETER_DATE")
                }
            }
            FETCH_PROGRAMS_FOR_TWO_WEEKS -> {
                // The holder keeps a record of command ordinals that have run, so the two-week
                // fetch starts only while this ordinal is not recorded; later requests just
                // advance the queue. No channel list is set on this filter.
                if (!channelMediaHolder.taskIsRun(command.ordinal)) {
                    filter.setTwoWeekFilter()
                    startProgramFetch(
                        filter,
                        R.id.async_task_program_data_forward
                    )
                    channelMediaHolder.addTaskRun(command.ordinal)
                } else {
                    runNextInQueue()
                }
            }
            FETCH_PROGRAMS_FOR_DATE_AND_CHANNEL_LIST -> {
                // Both the date and the channel list extras are required; a missing one throws
                // IllegalStateException.
                if (!intent.hasExtra(EPG_SERVICE_PARAMETER_DATE)) {
                    throw IllegalStateException("Missing parameter: $EPG_SERVICE_PARAMETER_DATE")
                }
                if (!intent.hasExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST)) {
                    throw IllegalStateException("Missing parameter: $EPG_SERVICE_PARAMETER_CHANNEL_LIST")
                }
                else {
                    val datetime = DateTime(intent.getLongExtra(EPG_SERVICE_PARAMETER_DATE, 0))
                    val channelList = intent.getStringArrayListExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST) ?: listOf()
                    // A stored date of 0 ms skips the fetch and advances the queue.
                    if (datetime.millis != 0L) {
                        // Channel ids unknown to the holder are dropped before the per-day EPG
                        // check.
                        val channels = selectChannelsNeedingEpg(datetime, channelList.map { channelMediaHolder.getChannelById(it) }.filterNotNull())
                        if (!channels.isEmpty()) {
                            filter.setDayFilter(datetime)
                            filter.setChannelObjectListFilter(channels)
                            startProgramFetch(
                                filter,
                                R.id.async_task_program_data_forward
                            )
                        } else {
                            runNextInQueue()
                        }
                    } else {
                        runNextInQueue()
                    }
                }
            }
            else -> {
                // Reached by NOTIFY_DATA_SET_CHANGED, FETCH_MEDIA_LINK, FETCH_DEVICE_CHANNELS,
                // FETCH_PROGRAMS_FOR_INTERVAL and LOAD_PREVIOUS_PROGRAMS, which are only logged.
                Log.e(logTag, "Command not implemented: $command")
                runNextInQueue()
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Returns the channels that have no EPG for the day containing datetime, and marks each of
     * them LOADING for that day. The day key is the start of day in datetime's zone, so 07:00 and
     * 18:30 on the same day give the same key. The LOADING marks stay until
     * clearEpgCacheStateLoading runs as the service stops while idle.
     */
    private fun selectChannelsNeedingEpg(datetime: DateTime, channelList: List<ChannelMedia>): LinkedList<ChannelMedia> {
        val datetimeMidnight = datetime.withTimeAtStartOfDay()

        val channels = LinkedList<ChannelMedia>()
        channelList.forEach { channel ->
            if (!channelMediaHolder.channelHasEpgForDate(channel, datetimeMidnight)) {
                channelMediaHolder.setEPGCacheState(channel, datetimeMidnight, ChannelMediaHolder.CacheState.LOADING)
                channels.add(channel)
            }
        }
        return channels
    }

    /**
     * Called for every finished HAL task, and always returns false. A task whose page has a next
     * link hands the rest to a follow-up task with the same id and returns without advancing the
     * queue. The queue advances only when a chain ends or a task fails.
     */
    override fun onAsyncHALContentTaskDone(
        taskID: Int,
        result: ReadableRepresentationAdapter?,
        resultingRR: ReadableRepresentation?
    ): Boolean {
        // A null representation means the task failed. A failed media options, channel or category
        // load stops the service; any other failure just moves on to the next command.
        if (resultingRR == null) {
            Log.w(logTag, "HAL task failed: $taskID")
            if (listOf(R.id.async_task_media_data, R.id.async_task_channel_data,
                            R.id.async_task_channel_device_data, R.id.async_task_channel_category_data).contains(taskID)) {
                Log.w(logTag, "Category and channel load failed, stopping the service now!")
                stopSelf()
            } else {
                runNextInQueue()
            }
            return false
        }
        when (taskID) {
            R.id.async_task_channel_category_data -> {
                // Paging: the next page is loaded by a new task with the same id, and its
                // completion arrives here again.
                resultingRR.getLinkByRel(getString(R.string.hal_next))?.let { next ->
                    CategoryDataTask(taskID).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, next.href)
                    return false
                }
            }
            R.id.async_task_channel_data, R.id.async_task_channel_device_data -> {
                val next = resultingRR.getLinkByRel(getString(R.string.hal_next))
                // Listeners are notified after every page, so the channel list becomes visible
                // page by page.
                channelMediaHolder.notifyDataSetChanged()
                if (next != null) {
                    ChannelDataTask(taskID).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, next.href)
                    return false
                }
                // When the last page of the general channel query arrives, the device channel
                // query starts, unless it is already unfinished or the channel list is already
                // loaded. Execution then falls through to runNextInQueue.
                if (taskID == R.id.async_task_channel_data) {
                    if (!isTaskRunning(R.id.async_task_channel_device_data)) {
                        if (!channelMediaHolder.isChannelListLoaded()) {
                            with(ChannelDataTask(R.id.async_task_channel_device_data))
                            {
                                // The device query uses the partial view and up to 500 items per
                                // page. It requires TV channels and prefers personal-list
                                // channels. The resource flag picks either a player term for this
                                // device or listed channels.
                                this.setFilter(
                                        MediaQueryFilter().setView(MediaQueryFilter.MediaView.PARTIAL)
                                                .setLimit(500)
                                                .setProfile(MediaProfileTerm.CHANNEL)
                                                .addTerm(ChannelTypeTerm.TV, Logic.MUST)
                                                .addTerm(ChannelListTerm.PERSONAL, Logic.SHOULD)
                                                .apply {
                                                    if (!resources.getBoolean(R.bool.show_only_server_side_listed_channels))
                                                        this.setPlayerTerm("__this__", "should")
                                                    else
                                                        this.addTerm(ChannelListTerm.LISTED, Logic.SHOULD)
                                                }
                                )
                                this.executeOnExecutor(
                                        AsyncTask.SERIAL_EXECUTOR,
                                        HttpClientHelper.getMediaQueryUrl(this@EPGService)
                                )
                            }
                        }
                    }
                }
            }
            R.id.async_task_media_data -> {
                // Reads options[0].multiple from the media resource; the casts throw if the
                // response has another shape. The value lives in the companion, so it is shared
                // across the process and decides whether program queries also request recordings.
                val options = resultingRR.properties["options"] as java.util.ArrayList<*>
                val field = options.get(0) as Map<*, *>
                multipleEnabled = field.get("multiple") as Boolean
                if (multipleEnabled == null) {
                    multipleEnabled = false
                }
            }
            R.id.async_task_program_data_forward, R.id.async_task_program_data_partial -> {
                // Program queries page the same way, and the whole chain commits under the same
                // task id.
                resultingRR.getLinkByRel(getString(R.string.hal_next))?.let { next ->
                    ProgramDataTask(taskID).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, next.href)
                    return false
                }
            }
        }
        // Reached when a chain ends, including the media options query and the device channel
        // start above.
        runNextInQueue()
        return false
    }

    /**
     * Takes one Intent from the queue, folds matching queued Intents into it, and re-sends it so
     * it passes through onStartCommand's checks again. With an empty queue it either stops the
     * service or, while tasks or jobs are active, sends a NOTHING command that calls back here.
     * This forms a polling loop.
     */
    fun runNextInQueue() {
        val queue = channelMediaHolder.intentQueue

        // Prioritize channel list fetching
        val intent = if (!channelMediaHolder.isChannelListLoaded()) {
            // While the channel list is missing, the head is taken, where deferred commands were
            // pushed with addFirst. Once the list is loaded, the tail is taken, so the most
            // recently appended command runs first.
            queue.pollFirst()
        } else {
            queue.pollLast()
        }
        if (intent != null) {
            val command = ServiceCommand.fromOrdinal(intent.getIntExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.NOTHING.ordinal))
            when (command) {
                FETCH_PROGRAMS_FOR_NOW -> {
                    // Combine command objects to reduce requests
                    fetchCounter++
                    queue.forEach {
                        // Queued FETCH_PROGRAMS_FOR_NOW Intents with the same date extra (0 when
                        // absent on both) are merged. Their channel ids are appended to this
                        // Intent's list. If either Intent has no list, this Intent loses its list
                        // and targets all channels. Each merged Intent is removed from the queue
                        // and counted.
                        if (FETCH_PROGRAMS_FOR_NOW.ordinal == it.getIntExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.NOTHING.ordinal)) {
                            if (intent.getLongExtra(EPG_SERVICE_PARAMETER_DATE, 0) == it.getLongExtra(EPG_SERVICE_PARAMETER_DATE, 0)) {
                                val list = intent.getStringArrayListExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST)
                                val otherList = it.getStringArrayListExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST)

                                if (list != null && otherList != null) {
                                    list.addAll(otherList)
                                } else {
                                    // Remove channel list
                                    intent.removeExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST)// This should populate the EPG for all channels
                                }
                                queue.remove(it)
                                fetchCounter++
                            }
                        }
                    }

                    // fetchCounter counts this command and every merged one across calls, and
                    // resets when another command is taken. At 10 or more, the channel list is
                    // dropped so one query covers all channels. For example, a counter of 7, plus
                    // this Intent and two merged ones, reaches 10.
                    if (fetchCounter >= 10) {
                        intent.removeExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST)
                        fetchCounter = 0
                    }
                }
                FETCH_PROGRAMS_FOR_DATE_AND_CHANNEL_LIST -> {
                    queue.forEach {
                        // Date and channel-list fetches for the same date are merged the same way,
                        // but without the counter.
                        if (FETCH_PROGRAMS_FOR_DATE_AND_CHANNEL_LIST.ordinal == it.getIntExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.NOTHING.ordinal)) {
                            if (it.getLongExtra(EPG_SERVICE_PARAMETER_DATE, 0) == intent.getLongExtra(EPG_SERVICE_PARAMETER_DATE, 0)) {
                                val list = intent.getStringArrayListExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST)
                                val otherList = it.getStringArrayListExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST)

                                if (list != null && otherList != null) {
                                    list.addAll(otherList)
                                } else {
                                    Log.w(logTag, "Fetching all channels for date. This should not happen")
                                    intent.removeExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST)// This should populate the EPG for all channels
                                }
                                queue.remove(it)
                            }
                        }
                    }
                }
                else -> {
                    // Any other command ends a run of ongoing-program fetches.
                    fetchCounter = 0
                }
            }
            // The Intent is re-sent rather than handled inline, so foreground promotion and the
            // deferral rules apply again.
            startForegroundCommand(applicationContext, intent)
        } else {
            // The service stops only when nothing is queued, no registered task is unfinished and
            // every job has completed. The LOADING marks set by selectChannelsNeedingEpg are
            // cleared just before stopSelf.
            if (// If job queue is empty, ...
                    queue.isEmpty() &&
                    // if there are no running fetch data web requests, and...
                    !asyncTasks.any { it.status != AsyncTask.Status.FINISHED }

                    // if there are no running coroutines to process fetched data...
                    && jobs.all { it.isCompleted }
            ) {
                // Stop service
                channelMediaHolder.clearEpgCacheStateLoading()
                stopSelf()
            } else {
                // Work is still running, so queue a no-op command to check again later
                runNothing(this)
            }
        }
    }

    /**
     * Clears the queue before cancelling, so any cancellation callback that advances the queue
     * finds it empty.
     */
    private fun cancelAll() {
        channelMediaHolder.intentQueue.clear() // Empty queue

        // Cancel all requests
        asyncTasks.forEach {
            // cancel(true) may interrupt a task's background thread; ProgramDataTask checks
            // isCancelled so that partial results are discarded.
            it.cancel(true)
        }

        jobs.forEach {
            // Coroutine jobs are cancelled cooperatively.
            it.cancel()
        }
    }

    /**
     * Injected lazily through Koin. It holds the channels, programs, cache states, the record of
     * run commands and the intentQueue that every method here works on.
     */
    private val channelMediaHolder: ChannelMediaHolder by inject()

    /**
     * Counts FETCH_PROGRAMS_FOR_NOW Intents taken or merged since another command was taken;
     * runNextInQueue uses it.
     */
    private var fetchCounter = 0

    /**
     * Starts a program query unless a task with the same id is unfinished, in which case the
     * request is only logged. The filter gets the program profile, plus recordings when
     * multipleEnabled is true and there is no ongoing term, then a page limit of 300 and the
     * partial view. A null filter runs the query without terms.
     */
    private fun startProgramFetch(filter: MediaQueryFilter?, taskId: Int) {
        if (!isTaskRunning(taskId)) {
            with(ProgramDataTask(taskId)) {
                if (filter != null) {
                    filter.setProfile(MediaProfileTerm.PROGRAM)
                    if (multipleEnabled != null && multipleEnabled == true && filter.getTerm("ongoing") == null)
                            filter.addProfile(MediaProfileTerm.RECORDING)
                    filter.setLimit(300)
                            .setView(MediaQueryFilter.MediaView.PARTIAL)
                    this.setFilter(filter)
                } else {
                    Log.w(logTag, "Fetching all programs!")
                }
                this.executeOnExecutor(
                        AsyncTask.SERIAL_EXECUTOR,
                        HttpClientHelper.getMediaQueryUrl(this@EPGService)
                )
            }
        } else {
            Log.e(logTag, "Skipped task")
        }
    }

    private fun isTaskRunning(taskId: Int): Boolean {
        return anyTaskRunning(listOf(taskId))
    }

    /**
     * A task counts as running in any status other than FINISHED, including PENDING. So a task
     * still waiting on the serial executor already blocks a duplicate.
     */
    private fun anyTaskRunning(ids: List<Int>) : Boolean {
        asyncTasks.forEach { task ->
            if (ids.contains(task.taskID) && task.status != AsyncTask.Status.FINISHED) {
                return true
            }
        }
        return false
    }

    /**
     * Requests categories only when none are stored and no category task is unfinished. The query
     * asks for 50 items per page, uses the full view and the category profile, and prefers media
     * used by channels.
     */
    private fun fetchChannelCategories() {
        if (!isTaskRunning(R.id.async_task_channel_category_data)) {
            if (channelMediaHolder.getInternalChannelCategoryList().isEmpty()) {
                with(CategoryDataTask(R.id.async_task_channel_category_data))
                {
                    this.setFilter(
                        MediaQueryFilter()
                            .addTerm(MediaUsageTerm.CHANNEL, Logic.SHOULD)
                            .addTerm(MediaProfileTerm.CATEGORY)
                            .setView(MediaQueryFilter.MediaView.FULL)
                            .setLimit(50)
                    )
                    this.executeOnExecutor(
                            AsyncTask.SERIAL_EXECUTOR,
                            HttpClientHelper.getMediaQueryUrl(this@EPGService)
                    )
                }
            }
        }
    }

    /**
     * Requests TV channels in the full view, 300 per page, only while the channel map is not
     * loaded; when the resource flag is set, listed channels are preferred. Its completion starts
     * the device channel query in onAsyncHALContentTaskDone.
     */
    private fun fetchChannels() {
        if (!isTaskRunning(R.id.async_task_channel_data)) {
            if (!channelMediaHolder.isChannelMapLoaded()) {
                with(ChannelDataTask(R.id.async_task_channel_data))
                {
                    this.setFilter(
                            MediaQueryFilter()
                                    .setProfile(MediaProfileTerm.CHANNEL)
                                    .setLimit(300)
                                    .addTerm(ChannelTypeTerm.TV, Logic.MUST)
                                    .setView(MediaQueryFilter.MediaView.FULL).run {
                                        if (resources.getBoolean(R.bool.show_only_server_side_listed_channels))
                                            this.addTerm(ChannelListTerm.LISTED, Logic.SHOULD)
                                        else
                                            this
                                    }
                    )
                    this.executeOnExecutor(
                            AsyncTask.SERIAL_EXECUTOR,
                            HttpClientHelper.getMediaQueryUrl(this@EPGService)
                    )
                }
            }
        }
    }

    /**
     * The service is start-only; binding returns null.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Both lists are lateinit and are created here, before any onStartCommand uses them.
     */
    override fun onCreate() {
        super.onCreate()
        asyncTasks = CopyOnWriteArrayList<AsyncHALContentTaskBase<*>>()
        jobs = CopyOnWriteArrayList<Job>()
    }

    override fun onLowMemory() {
        super.onLowMemory()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
    }

    /**
     * The Context handed to the tasks through the callback interface.
     */
    override val callbackContext: Context
        get() = this

    override fun onPreExecuteAsyncHALContentTask(taskID: Int) {
    }

    /**
     * A cancelled task still advances the queue, so commands queued after cancellation keep
     * running.
     */
    override fun onAsyncHALContentTaskCanceled(taskID: Int) {
        runNextInQueue()
    }

    /**
     * Prunes finished tasks before adding the new one, so the list does not grow with every page.
     * Removing inside forEach works because CopyOnWriteArrayList iterates over a snapshot.
     */
    override fun registerOnFinishedListener(asyncTask: AsyncHALContentTaskBase<*>) {
        asyncTasks.forEach {
            if (it.status == AsyncTask.Status.FINISHED) {
                asyncTasks.remove(it)
            }
        }
        asyncTasks.add(asyncTask)
    }

    /**
     * Runs on the AsyncTask background thread. After super.doInBackground, it reads taskRR and
     * stores the page's media items as channel categories, unless cancelled.
     */
    private inner class CategoryDataTask(taskID: Int) : AsyncHALContentTask(this@EPGService as Context, taskID) {
        override fun doInBackground(vararg params: String): Void? {
            super.doInBackground(*params)
            if (!isCancelled) {
                this.taskRR?.run {
                    this.getResourcesByRel(getString(R.string.xrtv_media_item))?.run {
                        channelMediaHolder.addOrUpdateChannelCategories(this)
                    }
                }
            }
            return null
        }
    }

    /**
     * Items from the general channel query go to addChannelsToSet, and items from the device query
     * go to addChannels. Any other task id stores nothing.
     */
    private inner class ChannelDataTask(taskID: Int) : AsyncHALContentTask(this@EPGService as Context, taskID) {
        override fun doInBackground(vararg params: String): Void? {
            super.doInBackground(*params)
            if (!isCancelled) {

                this.taskRR?.run {
                    this.getResourcesByRel(getString(R.string.xrtv_media_item))?.let { list ->
                        when (taskID) {
                            R.id.async_task_channel_data -> {
                                channelMediaHolder.addChannelsToSet(list)
                            }
                            R.id.async_task_channel_device_data -> {
                                channelMediaHolder.addChannels(list)
                            }
                        }
                    }
                }
            }
            return null
        }
    }

    private inner class ProgramDataTask(taskID: Int) : AsyncHALContentTask(this@EPGService as Context, taskID) {

        /**
         * Adds the page's programs as a bulk addition and checks cancellation before and after. A
         * cancel after adding discards the pending additions instead of committing them. Partial
         * and refresh ids commit as PARTIAL; every other id, such as the forward fetches, commits
         * as LOADED.
         */
        override fun doInBackground(vararg params: String): Void? {
            super.doInBackground(*params)
            val holder = channelMediaHolder
            this.taskRR?.run {
                val mediaRR = this.getResourcesByRel(getString(R.string.xrtv_media_item))
                if (isCancelled) {
                    return null
                }
                holder.addOrUpdatePrograms(mediaRR)
                if (isCancelled) {
                    holder.clearBulkProgramAdditions()
                    return null
                }
                holder.commitBulkProgramAdditions(
                    when (taskID) {
                        R.id.async_task_program_data_partial, R.id.async_task_refresh_program_data -> ChannelMediaHolder.CacheState.PARTIAL
                        else -> ChannelMediaHolder.CacheState.LOADED
                    }
                )
            }
            return null
        }
    }


    companion object {
        /**
         * These Intent extra keys are shared by the helpers below and by onStartCommand; the date
         * extra holds epoch milliseconds.
         */
        const val EPG_SERVICE_PARAMETER_COMMAND = "command"
        const val EPG_SERVICE_PARAMETER_DATE = "date"
        const val EPG_SERVICE_PARAMETER_PROGRAMS_LINK = "self"
        const val EPG_SERVICE_PARAMETER_CHANNEL_LIST = "channel_list"

        const val EPG_SERVICE_PARAMETER_OFFSET = "offset"
        const val EPG_SERVICE_PARAMETER_LIMIT = "limit"

        /**
         * Minutes after a channel's last ongoing-program search before FETCH_PROGRAMS_FOR_NOW
         * without a date selects it again.
         */
        const val EPG_FETCH_TIMEOUT_MINUTES = 5

        /**
         * Holds the server's multiple option, null until the media options query succeeds. Being
         * in the companion, it lasts for the whole process.
         */
        var multipleEnabled : Boolean? = null

        private val logTag = EPGService::class.java.simpleName

        /**
         * These task ids block queued commands and the media options query in onStartCommand.
         */
        private val taskIds = listOf<Int>(R.id.async_task_media_data,
                R.id.async_task_program_data_forward,
                R.id.async_task_channel_data,
                R.id.async_task_channel_device_data,
                R.id.async_task_channel_category_data,
                R.id.async_task_channel_data_and_programs,
                R.id.async_task_refresh_program_data,
                R.id.async_task_program_data_partial)

        /**
         * runNextInQueue uses this to re-send a dequeued Intent.
         */
        fun startForegroundCommand(context: Context, intent: Intent) {
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Sends NOTHING, the polling tick used while work is still running.
         */
        fun runNothing(context: Context) {
            Intent(context, EPGService::class.java).also {
                it.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.NOTHING.ordinal)
                ContextCompat.startForegroundService(context, it)
            }
        }


        /**
         * CANCEL passes the deferral checks, so it takes effect even while tasks are running.
         */
        fun runCancelAllTasks(context: Context) {
            Intent(context, EPGService::class.java).also {
                it.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.CANCEL.ordinal)
                ContextCompat.startForegroundService(context, it)
            }
        }



        /**
         * CLEAR empties the queue, cancels work and clears all holder data.
         */
        fun runClearAllData(context: Context) {
            Intent(context, EPGService::class.java).also {
                it.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.CLEAR.ordinal)
                ContextCompat.startForegroundService(context, it)
            }
        }

        fun runClearAllProgramData(context: Context) {
            Intent(context, EPGService::class.java).also {
                it.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.CLEAR_PROGRAMS.ordinal)
                ContextCompat.startForegroundService(context, it)
            }
        }



        /**
         * Sends the channel ids and the date in milliseconds; onStartCommand requires both extras
         * for this command.
         */
        fun runFetchByChannelListAndTime(context: Context, channelList: List<ChannelMedia>, date: DateTime) {
            Intent(context, EPGService::class.java).also {
                it.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.FETCH_PROGRAMS_FOR_DATE_AND_CHANNEL_LIST.ordinal)
                it.putExtra(EPG_SERVICE_PARAMETER_DATE, date.millis)
                it.putExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST, ArrayList<String>(channelList.size).also {
                    for (c in channelList) {
                        it.add(c.channelId)
                    }
                })
                ContextCompat.startForegroundService(context, it)
            }
        }


        /**
         * Requests only the two-week program fetch; onStartCommand first loads the channel list if
         * it is missing.
         */
        fun runFetchChannelAndProgramData(context: Context) {
            Intent(context, EPGService::class.java).also {
                it.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.FETCH_PROGRAMS_FOR_TWO_WEEKS.ordinal)
                ContextCompat.startForegroundService(context, it)
            }
        }

        fun runFetchChannelData(context: Context) {
            Intent(context, EPGService::class.java).also {
                it.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.FETCH_CHANNELS.ordinal)
                ContextCompat.startForegroundService(context, it)
            }
        }

        /**
         * Validates before sending: an empty channel list, a negative offset or a limit below 1
         * only logs a warning. A null time leaves out the date extra, so the service uses the
         * current time and the five-minute rule.
         */
        fun runFetchOngoingPrograms(context: Context, channels: List<ChannelMedia>, time: DateTime?, offset: Int, limit: Int) {
             if (channels.isNotEmpty() && offset >= 0 && limit >= 1) {

                            Intent(context, EPGService::class.java).also {
                                it.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.FETCH_PROGRAMS_FOR_NOW.ordinal)

                                it.putExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST, ArrayList<String>(channels.size).also {
                                    for (c in channels) {
                                        it.add(c.channelId)
                                    }
                                })

                                if (time != null) {
                                    it.putExtra(EPG_SERVICE_PARAMETER_DATE, time.millis)
                                }

                                // Set offset
                                it.putExtra(EPG_SERVICE_PARAMETER_OFFSET, offset)
                                // Set limit
                                it.putExtra(EPG_SERVICE_PARAMETER_LIMIT, limit)
                                ContextCompat.startForegroundService(context, it)
                            }
             }
             else {
                 Log.w(logTag, "runFetchOngoingPrograms called with invalid arguments")
             }
        }

        /**
         * Wraps one program link in a list under the programs-link extra for UPDATE_PROGRAMS.
         */
        fun runFetchProgramData(context: Context, self: String) {
            Intent(context, EPGService::class.java).also {
                it.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.UPDATE_PROGRAMS.ordinal)
                it.putStringArrayListExtra(EPG_SERVICE_PARAMETER_PROGRAMS_LINK, ArrayList<String>(1).also {
                    it.add(self)
                })
                ContextCompat.startForegroundService(context, it)
            }
        }

        /**
         * Sends the ids as given, with no date, so the five-minute rule applies.
         */
        fun runFetchProgramsNowByChannelIdStringListData(context: Context, channelList: List<String>) {
            Intent(context, EPGService::class.java).also {
                it.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.FETCH_PROGRAMS_FOR_NOW.ordinal)
                it.putExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST, ArrayList<String>(channelList))
                ContextCompat.startForegroundService(context, it)
        }
        }

        /**
         * With a date, the service fetches for every listed known channel without the five-minute
         * check.
         */
        fun runFetchProgramsNowByChannelListData(context: Context, channelList: List<ChannelMedia>, time: DateTime) {
            Intent(context, EPGService::class.java).also {
                it.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.FETCH_PROGRAMS_FOR_NOW.ordinal)
                it.putExtra(EPG_SERVICE_PARAMETER_CHANNEL_LIST, ArrayList<String>(channelList.size).also {
                    for (c in channelList) {
                        it.add(c.channelId)
                    }
                })
                it.putExtra(EPG_SERVICE_PARAMETER_DATE, time.millis)
                ContextCompat.startForegroundService(context, it)
            }
        }

        /**
         * Defaults to no time, offset 0 and limit 2, the same values onStartCommand uses when
         * those extras are absent.
         */
        fun runFetchProgramsNowByChannelListData(context: Context, channelList: List<ChannelMedia>) {
            runFetchOngoingPrograms(context, channelList, null, 0, 2)
        }

        /**
         * Fetches all currently ongoing programs
         * */
        fun runFetchProgramsNowData(context: Context) {
            // With no channel list, every channel in the holder goes through the no-EPG flag and
            // the five-minute rule.
            Intent(context, EPGService::class.java).also {
                it.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.FETCH_PROGRAMS_FOR_NOW.ordinal)
                ContextCompat.startForegroundService(context, it)
            }
        }

        /**
         * Fetches whole day current programs
         * */
        fun runFetchProgramsTodayData(context: Context) {
            Intent(context, EPGService::class.java).also {
                it.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.FETCH_PROGRAMS_FOR_TODAY.ordinal)
                ContextCompat.startForegroundService(context, it)
            }
        }
        /**
         * Fetches program data for resource directly using link
         * @param resourceList List of links to program resources
         * */
        fun runFetchProgramData(context: Context, resourceList: ArrayList<String>) {
            // The list is sent as given, and queued Intents with this command are later merged
            // into the first one handled.
            Intent(context, EPGService::class.java).also {
                it.putExtra(EPG_SERVICE_PARAMETER_COMMAND, ServiceCommand.UPDATE_PROGRAMS.ordinal)
                it.putExtra(EPG_SERVICE_PARAMETER_PROGRAMS_LINK, resourceList)
                ContextCompat.startForegroundService(context, it)
            }
        }
    }

    /**
     * Commands travel as ordinals and onStartCommand compares them by ordinal. Inserting or
     * reordering constants therefore changes both what Intents in flight mean and which commands
     * are deferred.
     */
    enum class ServiceCommand {
        NOTHING,// 0
        NOTIFY_DATA_SET_CHANGED,// 1
        CANCEL,// Cancel all tasks // 2
        CLEAR,// Cancel all tasks and clear all data // 3
        CLEAR_PROGRAMS,// 4
        FETCH_MEDIA_LINK,// 5
        FETCH_CHANNEL_CATEGORIES,// 6
        FETCH_CHANNELS,// 7
        FETCH_DEVICE_CHANNELS,// 8
        UPDATE_PROGRAMS,// 9
        FETCH_PROGRAMS_FOR_NOW,// 10
        FETCH_PROGRAMS_FOR_TODAY,// 11
        FETCH_PROGRAMS_FOR_TWO_WEEKS,// 12
        FETCH_PROGRAMS_FOR_INTERVAL,// 13
        FETCH_PROGRAMS_FOR_DATE,// 14
        FETCH_PROGRAMS_FOR_DATE_AND_CHANNEL_LIST,// 15
        LOAD_PREVIOUS_PROGRAMS;// 16

        companion object {
            private val commandValues = ServiceCommand.values()
            /**
             * Indexes the cached values array; an ordinal outside 0..16 throws
             * ArrayIndexOutOfBoundsException.
             */
            fun fromOrdinal(ordinal: Int) : ServiceCommand{
                return commandValues[ordinal]
            }
        }
    }
}
