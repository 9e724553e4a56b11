/*
 * Builds API URLs from a server base stored in default shared preferences. It installs a bundled
 * TLS trust store as the default for HttpsURLConnection, manages the platform HTTP response cache
 * and the app cache directory, and opens connections with fixed timeouts. The object's init block
 * looks up HttpURLConnection's private method field by reflection, which setMethod uses for
 * methods the platform rejects. initCustomKeyStore and initHttpCache change process-wide state and
 * affect only connections opened after they run.
 */
package fi.lanrovia.hbx.api.client.util

import android.content.Context
import android.net.Uri
import android.net.http.HttpResponseCache
import android.util.Log
import androidx.preference.PreferenceManager
import com.google.android.displaybitmaps.util.Utils
import com.theoryinpractise.halbuilder.api.Link
import fi.lanrovia.hbx.api.client.R
import java.io.File
import java.io.IOException
import java.lang.reflect.Field
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.jvm.JvmStatic
import org.jetbrains.anko.doAsync

object HttpClientHelper {

    private val TAG = HttpClientHelper::class.java.simpleName
    /**
     * A process-wide flag, true by default, that any caller can read or write.
     */
    var hasDeviceRegisterForm = true

    /**
     * Every URL getter starts from the server_preference_key preference and falls back to the
     * service_url string when it is unset. With no preference, this returns service_url followed
     * by hbx_api_path.
     */
    fun getMenuUrl(context: Context): String {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
            context.getString(R.string.server_preference_key),
            context.getString(R.string.service_url)
        ) + context.getString(R.string.hbx_api_path)
    }

    @JvmStatic
    fun getServiceUri(context: Context): Uri {
        // Parses the same string that getServiceUrl returns into a Uri; buildUpon().build() yields
        // an equivalent Uri.
        return Uri.parse("${PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.server_preference_key), context.getString(R.string.service_url))}${context.getString(R.string.hbx_api_path)}")
            .buildUpon().build()
    }

    fun getMediaQueryUrl(context: Context): String {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
            context.getString(R.string.server_preference_key),
            context.getString(R.string.service_url)
        ) + context.getString(R.string.hbx_api_path) + context.getString(R.string.hbx_api_query_path)
    }

    fun getMediaQueryLink(context: Context): Link {
        // Wraps the URL that getMediaQueryUrl returns in a HAL Link.
        return Link(
            "",
            PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.server_preference_key),
                context.getString(R.string.service_url)
            ) + context.getString(R.string.hbx_api_path) + context.getString(R.string.hbx_api_query_path)
        )
    }

    @JvmStatic
    fun getServiceUrl(context: Context): String {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
            context.getString(R.string.server_preference_key),
            context.getString(R.string.service_url)
        ) + context.getString(R.string.hbx_api_path)
    }

    fun getPublicMediaQueryUrl(context: Context): String {
        // Puts hbx_api_pub_path in place of hbx_api_path before the query path.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
            context.getString(R.string.server_preference_key),
            context.getString(R.string.service_url)
        ) + context.getString(R.string.hbx_api_pub_path) + context.getString(R.string.hbx_api_query_path)
    }

    fun getServerUrl(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
            context.getString(R.string.server_preference_key),
            context.getString(R.string.service_url)
        )
    }

    /**
     * Passed to KeyManagerFactory.init in initCustomKeyStore; as a val it is never reassigned.
     */
    val keyStore: KeyStore? = null

    fun initCustomKeyStore(context: Context) {
        val trustStorePassword = "TRUSTSTORE_PASSWORD"
        val trustStoreResId = R.raw.hiboxtruststore
        val keyStorePassword = ""
        // A BKS store bundled as a raw resource. The stream is closed in finally whether or not
        // loading succeeds.
        var trustStoreInputStream =
            context.resources.openRawResource(trustStoreResId)
        var trustStore: KeyStore? = null
        // Loading errors are only printed, so execution goes on to the factory setup with whatever
        // trustStore holds.
        try {
            trustStore = KeyStore.getInstance("BKS")
            trustStore.load(trustStoreInputStream, trustStorePassword.toCharArray())
        } catch (e: KeyStoreException) {
            e.printStackTrace()
        } catch (e: CertificateException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                trustStoreInputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        try {
            val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
            val tmf = TrustManagerFactory.getInstance(tmfAlgorithm)
            // These trust managers decide which server certificates the TLS context accepts. Given
            // a null KeyStore, TrustManagerFactory.init uses the platform default trust anchors.
            tmf.init(trustStore)

            // Use standard key manager
            val kmfAlgorithm = KeyManagerFactory.getDefaultAlgorithm()
            val kmf = KeyManagerFactory.getInstance(kmfAlgorithm)
            kmf.init(keyStore, keyStorePassword.toCharArray())

            //setup SSLSocketFactory
            val context = SSLContext.getInstance("TLS")
            context.init(kmf.keyManagers, tmf.trustManagers, null)
            // Replaces the process-wide default socket factory, so every HttpsURLConnection
            // created afterwards uses this trust setup. An exception before this line leaves the
            // previous default in place.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)

        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: KeyStoreException) {
            e.printStackTrace()
        } catch (e: KeyManagementException) {
            e.printStackTrace()
        } catch (e: UnrecoverableKeyException) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun initHttpCache(context: Context) {
        // Runs off the calling thread and returns at once, so connections opened right after may
        // not use the cache yet.
        doAsync() {
            try {
                val httpCacheDir = File(context.cacheDir, "http")
                val httpCacheSize = (10 * 1024 * 1024).toLong() // 10 MiB
                android.net.http.HttpResponseCache.install(httpCacheDir, httpCacheSize)

            } catch (e: IOException) {
                // Failure is only logged, and requests then run without a response cache.
                Log.i(TAG, "HTTP response cache installation failed:$e")
            }
        }
    }

    @JvmStatic
    fun trimCache(context: Context) {
        // Deletes the whole cache directory, including the http response cache files, and swallows
        // any exception.
        try {
            val dir = context.cacheDir
            if (dir != null && dir.isDirectory) {
                deleteRecursively(dir)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Works depth-first, deleting children before their parent because File.delete fails on a
     * non-empty directory. It returns false at the first entry that cannot be deleted, leaving the
     * rest in place.
     */
    fun deleteRecursively(dir: File?): Boolean {
        if (dir != null && dir.isDirectory) {
            val children = dir.list()
            for (i in children.indices) {
                val success: Boolean = deleteRecursively(File(dir, children[i]))
                if (!success) {
                    return false
                }
            }
        }
        return dir!!.delete()
    }

    @JvmStatic
    fun deleteCache() {
        val cache: HttpResponseCache? = HttpResponseCache.getInstalled()
        if (cache != null) {
            try {
                // Uninstalls the cache and removes its stored files; a later initHttpCache can
                // install a new one.
                cache.delete()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun flushCache() {
        val cache: HttpResponseCache? = HttpResponseCache.getInstalled()
        if (cache != null) {
            cache.flush()
        }
    }

    @Throws(IOException::class)
    fun getHttpURLConnection(url: URL): HttpURLConnection {
        val protocol = url.protocol

        var httpConn: HttpURLConnection
        // Both branches return the same object from openConnection; the https branch only adds a
        // cast to HttpsURLConnection.
        if (protocol.matches("https".toRegex())) {
            httpConn = url.openConnection() as HttpsURLConnection
        } else {
            httpConn = url.openConnection() as HttpURLConnection
        }
        // Reads may wait up to 180 s and connects give up after 10 s. Redirects are not followed,
        // so callers receive 3xx responses themselves.
        httpConn.readTimeout = 180000 /* milliseconds */
        httpConn.connectTimeout = 10000  /* milliseconds */
        httpConn.instanceFollowRedirects = false

        return httpConn
    }

    /**
     * A reflective handle on HttpURLConnection's declared method field, set once in init.
     */
    private var methodField: Field? = null

    init {
        try {
            methodField = HttpURLConnection::class.java.getDeclaredField("method")
            methodField!!.isAccessible = true
        } catch (e: NoSuchFieldException) {
            // If the field is missing, object initialization fails, so the first use of
            // HttpClientHelper throws.
            throw IllegalStateException(e)
        }
    }

    fun setMethod(urlConnection: HttpURLConnection, method: String) {
        try {
            // HttpURLConnection throws ProtocolException for methods outside its built-in set, and
            // only then does the fallback run. The reflective write is used when
            // Utils.hasLollipop() is true. Otherwise the request goes out as POST, with the
            // intended method carried in the header.
            urlConnection.requestMethod = method
        } catch (e: ProtocolException) {
            try {
                // Fall back to writing the method field directly or overriding via header
                if (Utils.hasLollipop()) {
                    methodField!![urlConnection] = method
                } else {
                    urlConnection.setRequestProperty("X-HTTP-Method-Override", method)
                    urlConnection.requestMethod = "POST"
                }
            } catch (e1: ProtocolException) {
                e1.printStackTrace()
            } catch (e1: IllegalAccessException) {
                e1.printStackTrace()
            }
        }
    }

}
