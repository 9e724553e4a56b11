/*
 * Fetches a JSON object of translated strings over HTTP with Volley, caches it in the default
 * shared preferences per language, and answers string lookups from it. Work arrives as intents
 * carrying a command ordinal and a locale, and onStartCommand routes them to fetch, load or store.
 * The companion holds the shared remoteStrings. setRemoteStrings replaces it and broadcasts
 * ACTION_STRINGS_CHANGED. loadFromPreference uses the cached JSON only when its stored source URL
 * matches the current one, and otherwise starts this service to fetch. getText and setText turn a
 * resource id into a lowercase key in remoteStrings and fall back to app resources.
 */
package fi.lanrovia.hbx.api.hal.data

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import fi.lanrovia.alcom.R
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.LocaleHelper
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class StringService : android.app.Service() {
    /**
     * Sent as the ordinal in the command int extra, so the enum order fixes what each number
     * means; NOTHING is the default when the extra is absent.
     */
    enum class ServiceCommand {
        NOTHING, FETCH_LOCALE, LOAD_LOCALE, STORE_LOCALE
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Promotes to foreground first, since startFetchService launches this service with
     * startForegroundService, which requires startForeground soon after start.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // create notification to keep service running
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later need a notification channel before a foreground notification can
            // be posted; IMPORTANCE_NONE keeps it out of the user's way.
            val CHANNEL_ID = "fi.lanrovia.alcom"
            val channel = NotificationChannel(CHANNEL_ID,
                    "Translation service",
                    NotificationManager.IMPORTANCE_NONE)

            channel.setLightColor(Color.BLUE)
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
            val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                    .setOngoing(true)
                    .setContentTitle("Fetching translations in background")
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build()
            startForeground(2, notification)
        } else {
            startForeground(1, Notification())
        }

        // execute fetching service
        if (intent != null) {
            val stringLang = intent.getStringExtra("locale")
            // Locale lowercases the language, so an extra of "EN" yields lang "en"; without the
            // extra, lang stays null.
            val locale = if (stringLang != null) Locale(stringLang) else null
            val lang = locale?.language
            if (intent.getIntExtra("command", ServiceCommand.NOTHING.ordinal) ==  ServiceCommand.FETCH_LOCALE.ordinal) {
                fetchRemoteStrings(lang)
            } else if (intent.getIntExtra("command", ServiceCommand.NOTHING.ordinal) == ServiceCommand.LOAD_LOCALE.ordinal) {
                // loadFromPreference returns true when cached strings parsed; otherwise they are
                // fetched, and the response listeners stop the service later.
                if (!loadFromPreference(baseContext,
                        lang)) {
                    fetchRemoteStrings(lang)
                } else {
                    stopSelf(startId)
                }
            } else if (intent.getIntExtra("command", ServiceCommand.NOTHING.ordinal) == ServiceCommand.STORE_LOCALE.ordinal) {
                // Stores whatever remoteStrings holds now; saveInPreference also stops the
                // service.
                saveInPreference(this, lang)
            }
        } else {
            Log.w(TAG, "String service was started without intent")
            stopSelf()
        }

        // The service is not restarted after being killed, so an interrupted fetch waits for the
        // next command.
        return Service.START_NOT_STICKY
    }

    private fun fetchRemoteStrings(lang: String?) {
        // A fresh queue per fetch, stopped in both listeners so its threads do not outlive the
        // request.
        val queue = Volley.newRequestQueue(this)
        val url = buildTranslationsUrl(this, lang)

        val request = object : JsonObjectRequest(Request.Method.GET,
                url, null,
                Response.Listener { response ->
                    setRemoteStrings(this, response)
                    // Caches the response that was just published under this language and records
                    // its URL as the source that loadFromPreference checks.
                    saveInPreference(this, lang)
                    queue.stop()
                    stopSelf()
                },
                Response.ErrorListener { error ->
                    Log.e(TAG, String.format("error fetching remote strings (lang=%s, url=%s)", lang, url), error)
                    // On error, the previous strings and the preference cache stay as they were.
                    queue.stop()
                    stopSelf()
                }) {
        }
        queue.add(request)
    }

    fun saveInPreference(context: Context, lang: String?) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Writes the JSON under a per-language key, e.g. strings_json_en, plus the URL it came
        // from; only one source URL is kept across all languages.
        sharedPreferences.edit()
                .putString("$PREFERENCE_STRINGS_JSON_PREFIX$lang", remoteStrings.toString())
                .putString(PREFERENCE_STRINGS_SOURCE, buildTranslationsUrl(context, lang))
                .apply()
        stopSelf()
    }


    // ----------------------------------------
    // Companion methods
    companion object {
        const val ACTION_STRINGS_CHANGED = "strings_changed"
        private const val PREFERENCE_STRINGS_JSON_PREFIX = "strings_json_" // strings_json_en'
        private const val PREFERENCE_STRINGS_SOURCE = "strings_source"
        private val TAG = StringService::class.java.simpleName
        /**
         * Refreshed from preferences on each loadFromPreference call.
         */
        var developerMode: Boolean = false
        /**
         * Shared by all lookups; it starts as an empty object, so before any load optString finds
         * no key and returns the app's own resource string.
         */
        var remoteStrings: JSONObject? = JSONObject()


        // ----------------------------------------
        // Utility methods
        fun buildTranslationsUrl(context: Context, lang: String?): String {
            // String concatenation turns a null lang into the text null, giving lang=null in the
            // query.
            return HttpClientHelper.getServerUrl(context) + "/hbx/translations.json?lang=" + lang
        }

        fun setRemoteStrings(context: Context, remoteStrings: JSONObject?) {
            // The broadcast tells receivers to re-read remoteStrings; a null value makes
            // getLocalizedString fall back to app resources.
            this.remoteStrings = remoteStrings
            val intent = Intent(ACTION_STRINGS_CHANGED)
            context.sendBroadcast(intent)
        }

        fun loadFromPreference(context: Context, locale: String?): Boolean {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            developerMode = sharedPreferences.getBoolean("DEVELOPER_VALUE", false)
            val savedUrl = sharedPreferences.getString(PREFERENCE_STRINGS_SOURCE, null)
            val url = buildTranslationsUrl(context, locale)
            // The cache counts only if the stored source URL equals the current URL. Since one
            // source is kept, a language's cached JSON is used only if it was the last one saved
            // for the same server.
            val loadedString = if (savedUrl == url) sharedPreferences.getString("$PREFERENCE_STRINGS_JSON_PREFIX$locale", null) else null
            if (loadedString != null && !loadedString.isEmpty()) {
                try {
                    setRemoteStrings(context, JSONObject(loadedString))
                } catch (e: JSONException) {
                    Log.e(TAG, String.format("failed to use cached remote strings (lang=%s, url=%s)", locale, url), e)
                    // Corrupt cached JSON leaves remoteStrings null, so this method returns false.
                    setRemoteStrings(context, null)//clear
                }
                // check for updated content on background
                val queue = Volley.newRequestQueue(context)
                val latestUrl = buildTranslationsUrl(context, locale)
                // The queue is never started, so its disk cache is initialized here before the
                // entry for this URL is read.
                queue.cache.initialize()
                val cache = queue.cache.get(latestUrl)
                queue.stop()
                // A refetch starts only when the cache holds an entry whose refresh time has
                // passed; with no entry, the stored strings stand.
                if (cache != null && cache.refreshNeeded()) {
                    startFetchService(context, locale)
                }
            } else {
                setRemoteStrings(context, null)//clear
                startFetchService(context, locale)
            }

            // True only when cached JSON parsed into remoteStrings.
            return remoteStrings != null
        }


        // ----------------------------------------
        // String handling
        private fun startFetchService(context: Context, locale: String?) {
            val intent = Intent(context, StringService::class.java)
            intent.putExtra("command", ServiceCommand.FETCH_LOCALE.ordinal)
            intent.putExtra("locale", locale)
            // This requires the started service to call startForeground promptly, which
            // onStartCommand does before anything else.
            ContextCompat.startForegroundService(context, intent)
        }

        fun getText(context: Context?, id: Int): String {
            // Id 0 and a null context both give an empty string without touching resources.
            return if (id == 0 || context == null) {
                ""
            } else getLocalizedString(context, id)
        }

        private fun getLocalizedString(context: Context, stringId: Int): String {
            // the key is the resource's entry name
            val key = context.resources.getResourceEntryName(stringId).toLowerCase()
            val locale = LocaleHelper.currentLocale
            val language = locale?.language
            val translations = remoteStrings
            var value: String
            if (translations != null) {
                // A key missing from the translations falls back to the app's string for the id.
                value = translations.optString(key, context.getString(stringId))
            } else {
                // fall back to the localized resources
                Log.w(TAG, String.format("remote string not found (lang=%s, key=%s)", language, key))
                // With no translations loaded, the string is read through the context from
                // LocaleHelper, and an empty string is used if the id has no resource there.
                val localized = LocaleHelper.createLocalizedContext(context)
                try {
                    value = localized.resources.getString(stringId)
                } catch (e: Resources.NotFoundException) {
                    value = ""
                    Log.w(TAG, String.format("local string not found (lang=%s, key=%s)", language, key))
                }

            }
            return value

        }

        @SuppressLint("SetTextI18n")
        fun setText(context: Context, id: Int, textView: TextView) {
            if (id == 0) {
                // Id 0 shows the app's empty_text resource instead of looking anything up.
                textView.setText(R.string.empty_text)
                return
            }
            textView.text = getLocalizedString(context, id)
        }

        fun setText(key: String, textView: TextView): Boolean {
            val translations = remoteStrings
            if (translations != null) {
                try {
                    // get throws JSONException for a missing key, which leads to false and leaves
                    // the text as it was.
                    val value = translations[key] as String
                    textView.text = value
                    return true
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
            return false
        }
    }
}
