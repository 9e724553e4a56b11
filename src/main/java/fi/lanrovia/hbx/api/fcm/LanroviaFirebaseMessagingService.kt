/*
 * Handles Firebase Cloud Messaging events: it sends each new registration token to the server, and
 * incoming messages may start media playback or show a notification. Token registration runs in
 * two steps. onNewToken stores the token and posts a device lookup to the main thread. The
 * finished lookup arrives in onAsyncHALContentTaskDone, and if the device representation has a
 * notification-token link, the token is sent there as JSON in a PUT. Data messages with a
 * play-media action pass their content link to a playback delegate, which onCreate picks based on
 * whether the device is a TV.
 */
package fi.lanrovia.hbx.api.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.alcom.R
import fi.lanrovia.hbx.api.client.tv.AndroidTvPlaybackStarterDelegate
import fi.lanrovia.hbx.api.client.ui.MainActivity
import fi.lanrovia.hbx.api.client.util.AndroidTvUtil
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.hal.HalReader
import fi.lanrovia.hbx.api.hal.JsonHelper
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.mediaplayer.PlaybackStarterDelegate
import fi.lanrovia.hbx.api.mediaplayer.PlaybackStarterDelegateBase
import java.io.IOException
import java.util.TreeMap

class LanroviaFirebaseMessagingService : FirebaseMessagingService(), AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks
{
    companion object
    {
        val TAG: String = LanroviaFirebaseMessagingService::class.java.name

        private val MAPPER = ObjectMapper()
    }

    // Holds the latest registration token. It stays null until onNewToken runs, and
    // sendRegistrationToServer does nothing while it is null.
    private var token: String? = null

    // Set in onCreate; until then the safe call below skips play-media messages.
    private var playbackStarterDelegate: PlaybackStarterDelegateBase? = null

    // for interface AsyncHALContentTaskBaseCallbacks
    override val callbackContext: Context
        get() = applicationContext

    // not needed
    override fun registerOnFinishedListener(asyncTask: AsyncHALContentTaskBase<*>)
    {
    }

    // for interface AsyncHALContentTaskBaseCallbacks
    override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, resultingRR: ReadableRepresentation?): Boolean
    {
        // A missing representation makes the callback return false; every non-null result returns
        // true, whether or not the task ID matched.
        if (resultingRR == null)
        {
            /*
             * TODO: should handle error...
             */
            return false
        }

        when (taskID)
        {
            R.id.async_task_get_device ->
            {
                // The token is sent only when the device representation has the notification-token
                // link; otherwise the chain stops here.
                if (resultingRR.getLinkByRel(getString(R.string.xrtv_notification_token)) != null)
                {
                    sendRegistrationToServer(resultingRR)
                }
            }
            R.id.async_task_put_device_token ->
            {
                Log.d(TAG, "Device token updated successfully")
            }
        }

        return true
    }

    /**
     * Sends the current token to the notification token link of the device
     */
    private fun sendRegistrationToServer(deviceRR: ReadableRepresentation)
    {
        token?.let { t ->
            val putDeviceToken = object: AsyncHALContentTaskBase<String>(this@LanroviaFirebaseMessagingService as Context, R.id.async_task_put_device_token)
            {
                override fun doInBackground(vararg params: String): Void?
                {
                    super.doInBackground(*params)
                    Log.d(LanroviaFirebaseMessagingService.TAG, "doInBackground")
                    // A new HalReader is made on each run, and the PUT happens only when exactly
                    // two params arrive: the link href first and the JSON body second, matching
                    // the executeOnExecutor call below.
                    mHalReader = HalReader(context, "xrtv")
                    if (params.size == 2)
                    {
                        taskRR = mHalReader.putHal(params[0], params[1])
                        lastResponseCode = mHalReader.responseCode
                        Log.d(LanroviaFirebaseMessagingService.TAG, "Registered FCM token with server")
                    }
                    return null
                }
            }

            // A sorted map with one entry serialises to a JSON object such as {"token":"abc"} for
            // the token abc.
            val deviceTokenMap = TreeMap<String, String>()
            deviceTokenMap["token"] = t
            val mapper = JsonHelper.getObjectMapper()
            try
            {
                val json = mapper.writeValueAsString(deviceTokenMap)
                Log.d(TAG, "Sending token to server")
                // The link is looked up again here; onAsyncHALContentTaskDone checked that it
                // exists before calling this method.
                putDeviceToken.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deviceRR.getLinkByRel(getString(R.string.xrtv_notification_token)).href, json)
            }
            catch (e: JsonProcessingException)
            {
                Log.e(TAG, e.message, e)
            }
        }
    }

    // for interface AsyncHALContentTaskBaseCallbacks
    override fun onAsyncHALContentTaskCanceled(taskID: Int)
    {
        Log.d(TAG, "FCM task was cancelled: $taskID")
    }

    // for interface AsyncHALContentTaskBaseCallbacks
    override fun onPreExecuteAsyncHALContentTask(taskID: Int)
    {
    }

    /**
     * Fires when a new push message is received (and app is running)
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage)
    {
        Log.d(TAG, "From: " + remoteMessage.from!!)

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty())
        {
            if (remoteMessage.data.containsKey("data"))
            {
                Log.d(TAG, "Message data payload: " + remoteMessage.data)

                try
                {
                    // The data entry is itself a JSON string, parsed into a generic map; malformed
                    // JSON ends up in the IOException handler.
                    var dataMap: Map<*, *> = MAPPER.readValue(remoteMessage.data["data"], Map::class.java)

                    // keep only String to String entries
                    if (!dataMap.all { it.key is String && it.value is String })
                    {
                        Log.w("asMapOfType", "Type check failed, filtering map content")
                        dataMap = dataMap.filter { it.key is String && it.value is String }
                    }

                    // After the filter every key and value is a String, so this unchecked cast
                    // holds; for {"action":"play-media","n":1} only the action entry survives.
                    @Suppress("UNCHECKED_CAST")
                    val messageDataMap = dataMap as Map<String, String>

                    val messageAction = messageDataMap["action"]
                    val messageContentLink = messageDataMap["content"]

                    // Only the play-media action does anything; the content value becomes the href
                    // of a Link with rel content.
                    if (messageAction != null && messageAction == "play-media")
                    {
                        playbackStarterDelegate?.createPlaybackIntent(Link(null, "content", messageContentLink))
                    }
                }
                catch (e: IOException)
                {
                    Log.w(TAG, "Failed to read data", e)
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null)
        {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.notification!!.body)
        }

        if (remoteMessage.notification != null)
        {
            val messageBody = remoteMessage.notification!!.body

            // Tapping the notification opens MainActivity and clears any activities above an
            // existing instance; FLAG_ONE_SHOT lets the PendingIntent fire only once.
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // This channel ID string must match the one given to the channel created below.
            val notificationBuilder = NotificationCompat.Builder(this, "Remote message!")
                    .setSmallIcon(R.drawable.icon_device)
                    .setContentTitle("GCM Message")
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Notification channels exist only from Android O; creating a channel with an existing
            // ID does not add a duplicate, so this can run on every message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                notificationManager.createNotificationChannel(NotificationChannel("Remote message!",
                        getString(R.string.push_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT))
            }

            // Because the ID is always 0, each new notification replaces the previous one instead
            // of stacking.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
        }
    }

    override fun onCreate()
    {
        super.onCreate()

        // TV devices get the TV-specific delegate; other devices get the general delegate with a
        // dummy callback handler, since this service does not handle its task callbacks.
        playbackStarterDelegate = if(AndroidTvUtil.isTVDevice(applicationContext)) AndroidTvPlaybackStarterDelegate(applicationContext) else PlaybackStarterDelegate(applicationContext, AsyncHALContentTaskBase.DummyAsyncHALContentTaskCallbackHandler(applicationContext))
    }

    /**
     * Called when a new FCM registration token is generated
     */
    override fun onNewToken(token: String)
    {
        super.onNewToken(token)

        this.token = token

        // FirebaseMessagingService calls onNewToken on a background thread, so the lookup task is
        // started from the main looper instead.
        Handler(Looper.getMainLooper()).post { registerNotificationToken() }
    }

    private fun registerNotificationToken()
    {
        Log.d(TAG, "Refreshed token")
        // Fetches the device resource from the service URL, tagged with async_task_get_device, the
        // ID that onAsyncHALContentTaskDone answers by sending the token.
        AsyncHALContentTask(this as Context, R.id.async_task_get_device).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HttpClientHelper.getServiceUrl(this), "device")
    }
}

// EOF
