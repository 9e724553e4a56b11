package fi.lanrovia.hbx.api.hal

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.theoryinpractise.halbuilder.api.RepresentationException
import com.milevo.halbuilder.json.JsonRepresentationFactory
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.LocaleHelper
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.datastructures.forms.IntentForm
import java.io.BufferedInputStream
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.InterruptedIOException
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.CopyOnWriteArraySet
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import java.util.zip.ZipException
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSession

class HalReader
/**
 * Creates a new instance of HalReader
 * @param context [Context]
 * @param realm Authentication realm to use for HBX server requests (optional)
 * */
@JvmOverloads constructor(private val context: Context, private val realm: String? = null) : HostnameVerifier {


    // The token is looked up for the host of the configured service URI, not for the host of any
    // earlier request.
    val authToken: String? get() {
        return HttpClientHelper.getServiceUri(context).host?.let { getContextToken(it) }
    }

    // Only replaced on 400, 401, 403 or 500 responses. After a later success it may still describe
    // an earlier failure.
    private var errorResponse: ReadableRepresentation? = null

    /** The last SSL handshake exception raised while making a request  */
    var lastException: Exception? = null
        // Set only by an SSL handshake failure and never cleared by this class, so it stays set
        // across later successful requests.
        private set

    var redirectLocation: String? = null
        private set

    // Updated when a body is read in getHal, or when any response code arrives in doRequest.
    private var host: String? = null

    var responseCode = -1
        private set

    private val requireToken = false

    val errorResponseRR: ReadableRepresentation?
        get() = errorResponse


    enum class AuthTokenStatus {
        NO_TOKEN, LOADED, ELEVATED
    }

    enum class RequestMethod(private val value: String) {
        GET("GET"), DELETE("DELETE");

        override fun toString(): String {
            return value
        }
    }

    /**
     * Query HBX and retrieve the representation behind the specified relation of [rr].
     *
     * @param rr ReadableRepresentation
     * @param aRelLink the relation to link
     * @return [ReadableRepresentation]
     */
    fun getHalFromRelLink(rr: ReadableRepresentation?, aRelLink: String?): ReadableRepresentation? {

        if (rr == null) {
            Log.w(TAG, "Readable representation was null")
            return null
        }
        if (aRelLink == null) {
            Log.w(TAG, "Link was null")
            return null
        }

        // Relations other than the standard ones are prefixed with the realm
        var relName = aRelLink
        // The regex must match the whole rel, so "selfie" is still prefixed. With realm "xrtv",
        // "foo" becomes "xrtv:foo".
        if (!aRelLink.matches("index|self|next|last|first".toRegex()) && realm != null) {
            relName = "$realm:$aRelLink"
        }

        val l = rr.getLinkByRel(relName)
        if (l != null) {

            // The follow-up request uses the realm named before the first colon of the matched
            // rel. A rel without a colon keeps the reader's realm.
            var realm = realm
            val pos = l.rel.indexOf(":")
            if (pos != -1) {
                realm = l.rel.substring(0, pos)
            }

            val msg = "Opening link " + l.rel + ": " + l.href

            val newRr = getHal(l.href, realm)
            if (newRr == null) {
                Log.w(TAG, "Unable to fetch readable representation for: " + l.href)
            }
            return newRr
        } else {
            Log.w(TAG, "No such resource: ".plus(relName))
            return null
        }
    }

    /**
     * Queries HBX server and retrieves the data behind the given link using the reader's realm.
     * The response of this HTTP request is a HAL+JSON structure.
     *
     * @param urlLink [Link]
     * @return [ReadableRepresentation]
     */
    fun getHal(urlLink: Link): ReadableRepresentation? {
        return getHal(urlLink.href, realm)
    }

    /**
     * Queries HBX server with a GET request and retrieves requested data.
     * The response of this HTTP request is a HAL+JSON structure.
     *
     * @param urlString [String]
     * @param realm [String]
     * @return [ReadableRepresentation] RR
     */
    @JvmOverloads
    fun getHal(urlString: String, realm: String? = this.realm): ReadableRepresentation? {
        return getHal(RequestMethod.GET, urlString, realm)
    }

    private fun openResponseStream(aConnection: HttpURLConnection): InputStream {

        val contentEncoding = aConnection.contentEncoding
        if (contentEncoding != null) {
            val msg = "Content encoding: $contentEncoding"
        }

        val unzipEndEncoding = contentEncoding?.toLowerCase()

        // Gzip and deflate are unwrapped. Any other encoding is returned as the raw stream.
        return if ("gzip" == unzipEndEncoding) {
            val buffered = BufferedInputStream(aConnection.inputStream, 65536)
            buffered.mark(65536)
            try {
                // GZIPInputStream reads the gzip header in its constructor, so a body that is not
                // gzip fails here and the plain stream is used instead, from its start.
                GZIPInputStream(buffered, 65536)
            } catch (ze: ZipException) {
                Log.e(TAG, "Unable to unpack data", ze)
                buffered.reset()
                buffered
            } catch (ze: IOException) {
                Log.e(TAG, "IOException trying to unpack data", ze)
                buffered.reset()
                buffered
            }
        } else if ("deflate" == unzipEndEncoding) {
            InflaterInputStream(aConnection.inputStream)
        } else aConnection.inputStream
    }

    /**
     * Returns true if an SSL handshake exception was recorded
     * @return true if an SSL handshake failed while communicating with server.
     */
    fun hasException(): Boolean {
        return lastException != null
    }

    /**
     * Queries HBX server and retrieves requested data. The response of this HTTP request is a
     * HAL+JSON structure.
     *
     * The request method can be GET or DELETE.
     *
     * @return the data object
     */
    @JvmOverloads
    fun getHal(method: RequestMethod, urlString: String, realm: String? = this.realm): ReadableRepresentation? {

        // When offline, no request is made and responseCode keeps the value from the previous
        // call.
        if (!isInternetAvailable(context)) {
            return null
        }

        val jrf = JsonRepresentationFactory()
        val startMillis = System.currentTimeMillis()

        var openConnection: HttpURLConnection? = null
        var rr: ReadableRepresentation? = null
        try {
            // Characters in ALLOWED_URI_CHARS pass through unescaped, so an already formed URL
            // keeps its scheme, query separators and existing %-escapes. Other characters, such as
            // spaces, are percent-encoded.
            val url = URL(Uri.encode(urlString, ALLOWED_URI_CHARS))
            val c = HttpClientHelper.getHttpURLConnection(url)
            openConnection = c
            c.requestMethod = method.toString()
            c.doInput = true
            c.doOutput = false
            addDefaultHeaders(c)

            val status = applyAuthorization(c)
            if (requireToken && status == AuthTokenStatus.NO_TOKEN) {
                return null
            }

            c.requestProperties

            // Reading responseCode sends the request. responseCode, redirectLocation, host,
            // errorResponse and lastException are shared by all calls on this instance, so they
            // only describe the most recent request.
            responseCode = c.responseCode
            when (responseCode) {
                HttpURLConnection.HTTP_NO_CONTENT -> { }
                // A 300 response body is parsed like a 200.
                HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_MULT_CHOICE -> rr = readBody(c, jrf)
                HttpURLConnection.HTTP_SEE_OTHER -> {
                    // The 303 target is only recorded for the caller, and the body of the 303
                    // response itself is parsed.
                    redirectLocation = c.getHeaderField("Location")
                    rr = readBody(c, jrf)
                }
                else -> {
                    rr = handleErrorResponse(c, url, responseCode, status, urlString, realm, jrf)
                }
            }
        } catch (ex: MalformedURLException) {
            Log.e(TAG, "${ex.message}")
        } catch (ex: InterruptedIOException) {
            Log.w(TAG, "${ex.message}")
        } catch (ex: SSLHandshakeException) {
            lastException = ex
            Log.w(TAG, ex)
        } catch (e: IOException) {
            Log.w(TAG, e)
        } catch (e: RepresentationException) {
            Log.w(TAG, "Error parsing response: \n", e)
        } catch (e: IllegalStateException) {
            Log.w(TAG, e)
            e.printStackTrace()
        } finally {
            // Runs on every exit, including the early return when a token is required.
            openConnection?.disconnect()
        }
        logElapsed("HTTPResponse parsed", startMillis)
        return rr
    }

    private fun logElapsed(event: String, startMillis: Long) {
        val elapsed = System.currentTimeMillis() - startMillis
        // Requests under 5000 ms are not logged. Slower ones are logged as a warning.
        if (elapsed < 5000) {
            val msg = "$event @ [${elapsed}ms]"
        } else
            Log.w(TAG, "$event @ [${elapsed}ms]")
    }

    private fun handleErrorResponse(c: HttpURLConnection, url: URL, responseCode: Int, status: AuthTokenStatus,
                                    uri: String,
                                    realm: String?, jrf: JsonRepresentationFactory): ReadableRepresentation? {
        when (responseCode) {
            HttpsURLConnection.HTTP_INTERNAL_ERROR, HttpsURLConnection.HTTP_BAD_REQUEST -> {
                parseErrorResponse(c, jrf)
                Log.w(TAG, "Server error: " + url.toExternalForm() + " (" + this.responseCode + "): \n"
                        + errorMessage())
            }
            // An elevated token that is refused causes all elevated tokens to be dropped before
            // one retry with the plain token. Because nothing elevated remains, the retry cannot
            // report ELEVATED again unless another thread stores one, so it does not recurse.
            HttpsURLConnection.HTTP_FORBIDDEN, HttpsURLConnection.HTTP_UNAUTHORIZED ->

                if (status == AuthTokenStatus.ELEVATED) {
                    return retryDowngraded(uri, realm, null, null, c.requestMethod)
                } else {
                    parseErrorResponse(c, jrf)
                    Log.w(TAG, "Unauthorized " + url.toExternalForm() + " (" + this.responseCode + "): \n"
                            + errorMessage())
                }
            else -> {
                Log.w(TAG, "Unexpected status code (" + this.responseCode + ")")
                reset()
            }
        }
        return null
    }

    @Throws(IOException::class)
    private fun readBody(c: HttpURLConnection, jrf: JsonRepresentationFactory): ReadableRepresentation {
        recordHost(c)
        // Closed after parsing. Leftover bytes only produce a warning.
        val `is` = openResponseStream(c)

        val rr = jrf.readRepresentation("application/hal+json",
                InputStreamReader(`is`, "UTF-8"))

        if (`is`.available() > 0) {
            Log.w(TAG, "All data was not read")
        }
        `is`.close()

        return rr

    }

    // Same lookup order as applyAuthorization, but no header is set. A token found in storage is
    // copied into the in-memory cache.
    private fun getContextToken(host: String): String? {
        val elevatedKey = tokenKey(host, true)
        var token: String? = null
        synchronized(tokenCache) {
            if (tokenCache.containsKey(elevatedKey)) {
                token = tokenCache[elevatedKey]
            }
        }

        val key = tokenKey(host, false)
        synchronized(tokenCache) {
            if (token.isNullOrEmpty() && tokenCache.containsKey(key)) {
                token = tokenCache[key]
            }
        }

        if (token.isNullOrEmpty()) {
            // Loading from storage
            token = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                    .getString(key, null)
            if (token != null) {
                storeContextToken(host, token, false)
            }
        }
        return token
    }

    private fun applyAuthorization(connection: HttpURLConnection): AuthTokenStatus {
        val host = connection.url.host
        // An Authorization header is only added once initHal has set a non-empty prefix. Until
        // then every request goes out without one and reports NO_TOKEN.
        if (host != null && HalReader.tokenPrefix.isNotEmpty()) {
            var status = AuthTokenStatus.NO_TOKEN
            val elevatedKey = tokenKey(host, true)
            // Lookup order is the elevated cache entry, then the plain cache entry, then shared
            // preferences. The returned status records which source supplied the token.
            var token: String? = ""
            synchronized(tokenCache) {
                if (tokenCache.containsKey(elevatedKey)) {
                    token = tokenCache[elevatedKey]
                    status = AuthTokenStatus.ELEVATED
                } else {
                    token = ""
                }
            }

            val key = tokenKey(host, false)
            synchronized(tokenCache) {
                if (token.isNullOrEmpty() && tokenCache.containsKey(key)) {
                    token = tokenCache[key]
                    status = AuthTokenStatus.LOADED
                }
            }

            if (token.isNullOrEmpty()) {
                // Loading from storage
                token = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                        .getString(key, null)
                if (token == null) {
                    return AuthTokenStatus.NO_TOKEN
                }
                // Preloading cache for next request
                storeContextToken(host,
                        token,
                        false)
                status = AuthTokenStatus.LOADED
            }

            // The header always uses the reader's own realm, not the realm argument of the
            // request. With prefix "T", token "abc" and realm "xrtv" it reads: T apikey="abc",
            // realm="xrtv".
            val authorization = "${HalReader.tokenPrefix} apikey=\"$token\", realm=\"$realm\""

            connection.setRequestProperty("Authorization", authorization)
            return status
        }
        return AuthTokenStatus.NO_TOKEN
    }

    private fun recordHost(c: HttpURLConnection) {
        this.host = c.url.host
    }

    /**
     * Returns the host of the last answered request
     */
    fun getHost(): String? {
        return host
    }

    private fun addDefaultHeaders(c: HttpURLConnection) {
        c.addRequestProperty("Accept", "application/hal+json, application/json")
        c.addRequestProperty("Accept-Encoding", "gzip")
        c.addRequestProperty("Accept-Encoding", "deflate")
        c.addRequestProperty("Accept-Charset", "UTF-8")
        c.addRequestProperty("Accept-Language", LocaleHelper.currentLocale.language)
        (c as? HttpsURLConnection)?.addRequestProperty("X-Forwarded-Ssl", "on")
    }

    private fun errorMessage(): String? {
        // Returns null when the message property is missing or is not a string.
        return errorResponse?.getValue(MESSAGE_ATTRIB) as? String
    }

    private fun parseErrorResponse(c: HttpURLConnection, jrf: JsonRepresentationFactory) {
        var es: BufferedInputStream? = null
        try {
            es = BufferedInputStream(c.errorStream)

            errorResponse = jrf.readRepresentation("application/hal+json",
                    InputStreamReader(es, "UTF-8"))

        } catch (ex: RepresentationException) {

            // A body that cannot be parsed is replaced by a representation whose message explains
            // that, so errorMessage still has a value.
            errorResponse = JsonRepresentationFactory().newRepresentation()
                    .withProperty(MESSAGE_ATTRIB, "Unable to parse response properties")
            Log.w(TAG, "${ex.message}")
        } catch (e: UnsupportedEncodingException) {

            errorResponse = JsonRepresentationFactory().newRepresentation()
                    .withProperty(MESSAGE_ATTRIB, "Unable to parse response properties")
            Log.w(TAG, "${e.message}")
        } finally {
            try {
                es?.close()
            } catch (closeException: IOException) {
                Log.w(TAG, closeException)
            }
        }
    }

    @Suppress("unused")
    fun sendForm(form: IntentForm): ReadableRepresentation? {
        val jsonStr = form.toFormString()

        // A form with no content fails locally with 400 and makes no network request.
        if (jsonStr.isNullOrEmpty()) {
            responseCode = 400
            return null
        }
        return doRequest(
                uri = form.href,
                realm = realm,
                contentType = form.type,
                postData = jsonStr,
                method = form.method)
    }

    /**
     * Posts a HBX query to HBX service using specified Link URI
     *
     * @param urlLink [Link]
     * @param queryFilter [MediaQueryFilter]
     * @return [ReadableRepresentation] a HAL object
     */
    fun postHal(urlLink: Link, queryFilter: MediaQueryFilter): ReadableRepresentation? {
        return doRequest(urlLink.href, realm, "application/json", queryFilter.toString(), "POST")
    }

    /**
     * Posts a HBX request to HBX service using specified Link URI
     *
     * @param urlLink [Link]
     * @param jsonData [String] Filter data as JSON  string
     * @return [ReadableRepresentation] a HAL object
     */
    @Suppress("unused")
    fun postHal(urlLink: Link, jsonData: String): ReadableRepresentation? {
        return doRequest(urlLink.href, realm, "application/json", jsonData, "POST")
    }

    /**
     * Posts a HBX request to HBX service using specified uri
     *
     * @param urlString [String] URI where data should be posted
     * @param jsonData [String] Data as JSON string
     * @return [ReadableRepresentation] HAL object
     */
    fun postHal(urlString: String, jsonData: String): ReadableRepresentation? {
        return doRequest(urlString, realm, "application/json", jsonData, "POST")
    }

    /**
     * Puts a HBX request to HBX service using specified uri
     *
     * @param urlString [String]
     * @param jsonData [String]            Data as JSON string
     * @return [ReadableRepresentation] a HAL object
     */
    fun putHal(urlString: String, jsonData: String): ReadableRepresentation? {
        return doRequest(urlString, realm, "application/json", jsonData, "PUT")
    }

    private fun doRequest(uri: String, realm: String?,
                          contentType: String?,
                          postData: String?,
                          method: String?): ReadableRepresentation? {

        val jrf = JsonRepresentationFactory()
        val startMillis = System.currentTimeMillis()

        var openConnection: HttpURLConnection? = null
        var rr: ReadableRepresentation? = null
        try {
            // This is a process-wide default for connections created afterwards, including the
            // GETs made by getHal.
            HttpURLConnection.setFollowRedirects(false)
            val url = URL(Uri.encode(uri, ALLOWED_URI_CHARS))
            val c = HttpClientHelper.getHttpURLConnection(url)
            openConnection = c
            if (!method.isNullOrEmpty()) {
                HttpClientHelper.setMethod(c, method)
            }
            c.doOutput = true
            c.useCaches = false
            if (postData != null) {
                // The chunk size is the character count of the body. A length of 0 makes
                // HttpURLConnection use its default chunk size.
                c.setChunkedStreamingMode(postData.length)
            }
            addDefaultHeaders(c)
            c.setRequestProperty("Content-Type", contentType)

            val authStatus = applyAuthorization(c)

            c.requestProperties

            // Closing the writer through use completes the request body before the response code
            // is read below.
            c.outputStream.also { rawStream ->

                BufferedWriter(OutputStreamWriter(rawStream, "UTF-8")).also { ws ->

                    ws.use { w ->
                        w.write(postData)
                        // An empty body is sent as a single line break
                        if (postData.isNullOrEmpty()) {
                            w.write("\n")
                        }
                        w.flush()
                    }
                }
            }

            responseCode = c.responseCode
            recordHost(c)

            when (responseCode) {
                HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_ACCEPTED -> {
                    recordHost(c)

                    val `is` = openResponseStream(c)
                    rr = jrf.readRepresentation("application/hal+json", InputStreamReader(`is`, "UTF-8"))
                    `is`.close()
                }
                HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP -> {
                    val newLocation = c.getHeaderField("Location")
                    rr = getHal(newLocation ?: c.url.toString(), realm)
                }
                // As in getHal: the 303 target (a playback session's stream) is kept for the caller
                // and the body (the session) is parsed.
                HttpURLConnection.HTTP_SEE_OTHER -> {
                    redirectLocation = c.getHeaderField("Location")
                    rr = readBody(c, jrf)
                }
                HttpURLConnection.HTTP_INTERNAL_ERROR, HttpURLConnection.HTTP_BAD_REQUEST -> {
                    parseErrorResponse(c, jrf)
                    Log.w(TAG, "Server error: " + url.toExternalForm() + " (" + responseCode + ")\n"
                            + errorMessage())
                }
                HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN -> {
                    if (authStatus == AuthTokenStatus.ELEVATED) {
                        rr = retryDowngraded(uri, realm, contentType, postData, method)
                    } else {
                        parseErrorResponse(c, jrf)
                        Log.w(TAG, "Unauthorized " + url.toExternalForm() + " (" + responseCode + ")")
                    }
                }
                HttpURLConnection.HTTP_NO_CONTENT -> { }
                else -> {
                    Log.w(TAG, "Unexpected status code (${c.responseCode})")
                    reset()
                }
            }
        } catch (ex: InterruptedIOException) {
            rr = null
            ex.message?.also {
                Log.w(TAG, it)
            }
        } catch (ex: SSLHandshakeException) {
            lastException = ex
            Log.w(TAG, ex)
        } catch (e: IOException) {
            Log.w(TAG, e)
        } catch (e: IllegalStateException) {
            Log.e(TAG, "${e.message}")
            e.printStackTrace()
        }catch (e: RepresentationException) {
            Log.w(TAG, "Error parsing response: \n$e")
        }finally {
            openConnection?.disconnect()
        }

        logElapsed("HTTPResponse parsed", startMillis)
        return rr

    }

    private fun retryDowngraded(uri: String, realm: String?, contentType: String?,
                                postData: String?, method:
                                String?): ReadableRepresentation? {

        Log.w(TAG, "Elevated token expired. Downgrading and retrying request.")
        HalReader.clearElevatedAuthTokens()

        // A retry without both a content type and a body is repeated through getHal, as a DELETE
        // when that was the method and otherwise as a GET. This covers every retry coming from getHal.
        return if (contentType == null || postData == null) {
            getHal(if (method == RequestMethod.DELETE.toString()) RequestMethod.DELETE else RequestMethod.GET, uri, realm)
        } else {
            doRequest(uri, realm, contentType, postData, method)
        }
    }

    private fun reset() {}

    /**
     * This method can be used to preempt loading of token.
     */
    fun storeContextToken(host: String?, token: String?, isElevated: Boolean) {
        // Nothing is stored when host or token is null. Elevated tokens live only in memory, while
        // plain tokens are also persisted so that new instances and later processes can find them.
        if (token != null && host != null) {
            val key = tokenKey(host, isElevated)
            synchronized(tokenCache) {
                tokenCache[key] = token
                if (isElevated) {
                    elevatedTokenKeys.add(key)
                }
            }

            if (!isElevated) {
                // Store unelevated token in shared preferences to reuse in new instances
                val sharedPrefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                val editor = sharedPrefs.edit()
                editor.putString(key, token)
                editor.apply()
            }
        }
    }

    /**
     * This method clears storage of both cached and in shared preferences
     * @param realm the realm of this query
     */
    fun removeContextToken(realm: String) {
        // The tokens are stored per host of the service URI, under the keys of tokenKey.
        val host = HttpClientHelper.getServiceUri(context).host ?: return
        synchronized(tokenCache) {
            tokenCache.remove(tokenKey(host, false))
            tokenCache.remove(tokenKey(host, true))
            elevatedTokenKeys.remove(tokenKey(host, true))
        }
        val sharedPrefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
        val key = tokenKey(host, false)

        if (sharedPrefs.contains(key)) {
            val editor = sharedPrefs.edit()
            editor.remove(key)
            editor.apply()
        }
    }

    // The result is always that of the platform default verifier. Only a log line is added.
    override fun verify(hostname: String, session: SSLSession): Boolean {
        Log.i("RestUtilImpl", "Verifying certificate for $hostname")
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
    }

    /**
     * Internet connectivity info to avoid to work offline
     *
     * @param context [Context] used to get the connectivity service
     * @return Boolean true if connectivity to internet available
     */
    fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (Build.VERSION.SDK_INT >= 23) {
            // is Android 6 and above
            val networkCapabilities = connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
            // Only Wi-Fi, cellular and Ethernet transports count. Any other transport gives false,
            // and no internet or validation capability is checked.
            return if (networkCapabilities != null) {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            } else false

        } else {
            // prior Android 6
            val netInfo = connectivityManager?.activeNetworkInfo
            return if (netInfo != null && netInfo.isConnectedOrConnecting) {
                netInfo.isAvailable
            } else false
        }
    }

    companion object {


        const val HAL_DESCRIBES_LINK = "describes"
        const val HAL_SELF_LINK = "self"
        const val XRTV_REALM = "xrtv"
        const val REQUIRED_GRANT_REGEXP = "\\(GrantedApplicationAccess for HBX valid.*\\)"
        const val ALLOWED_URI_CHARS = "@#&=*+_.,:!?()/~'%"
        const val MESSAGE_ATTRIB = "message"
        private var tokenPrefix = ""

        private val TAG = HalReader::class.java.simpleName

        /**
         * Shared by every HalReader instance. All reads and writes synchronize on this map.
         */
        private val tokenCache = HashMap<String, String>()

        /**
         * Records which cache keys hold elevated tokens, so they can be cleared without scanning
         * the whole cache.
         */
        private val elevatedTokenKeys = CopyOnWriteArraySet<String>()

        /**
         * Returns the ConnectivityManager type of the active network.
         */
        fun checkNetworkType(context: Context): Int {
            val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val activeNetwork = connManager.activeNetworkInfo
            if (activeNetwork != null) {
                if (activeNetwork.type == ConnectivityManager.TYPE_MOBILE) {
                    // The mobile network type is queried but not used
                    telephonyManager.networkType
                }
                return activeNetwork.type
            }
            // No active network
            return 8
        }

        fun clearElevatedAuthTokens(): Int {
            synchronized(tokenCache) {
                // The count is the number of tracked elevated keys. Three tracked keys give 3.
                val clearedCount = elevatedTokenKeys.mapIndexed { i, key ->
                    tokenCache.remove(key)
                    return@mapIndexed i
                }.count()
                elevatedTokenKeys.clear()
                val msg = "Cleared $clearedCount elevated tokens"
                return clearedCount
            }
        }

        /**
         * Must be called before tokens are stored or requests are authorized, because the prefix
         * is part of every cache and storage key.
         */
        fun initHal(tokenName: String) {
            tokenPrefix = tokenName
        }

        /**
         * Keys always combine the current tokenPrefix with the host that callers pass in. With
         * prefix "T" and host "h", the keys are "T-h" and "T-elevated-h". Changing the prefix
         * through initHal therefore leaves entries stored under the old prefix unreachable.
         */
        private fun tokenKey(realm: String, elevated: Boolean): String {
            return if (elevated) "$tokenPrefix-elevated-$realm" else "$tokenPrefix-$realm"
        }
    }
}
