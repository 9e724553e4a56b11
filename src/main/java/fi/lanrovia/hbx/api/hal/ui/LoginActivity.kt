/*
 * Runs the login screen: onCreate fills the username and password fields from default shared
 * preferences and wires its views through LoginClickListener. attemptLogin checks the form and
 * then starts a UserLoginTask off the UI thread. The task reads the service root as HAL and posts
 * a JSON map of credentials and device data to the authentication link. If an authority matches
 * the granted-access pattern, it stores the access token for the REALM reader and for an "xrtv"
 * reader, then loads the "me" resource to save the profile language. onPostExecute turns the
 * result into a finish with RESULT_OK or into a field error, a toast or a log line. authTask is
 * set before execute and cleared in onCancelled and onPostExecute, which stops two logins from
 * running at once.
 */
package fi.lanrovia.hbx.api.hal.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceActivity
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager

import com.fasterxml.jackson.core.JsonProcessingException
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import com.theoryinpractise.halbuilder.api.RepresentationException

import fi.lanrovia.alcom.R
import fi.lanrovia.hbx.api.app.ServicePreferences
import fi.lanrovia.hbx.api.client.ui.LoginPreferenceActivity
import fi.lanrovia.hbx.api.client.util.AndroidTvUtil
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.LocaleHelper
import fi.lanrovia.hbx.api.hal.HalReader
import fi.lanrovia.hbx.api.hal.JsonHelper
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.mediaplayer.util.Security

import java.io.IOException
import java.util.Locale
import java.util.regex.Pattern

import javax.net.ssl.SSLHandshakeException

/**
 * A login screen that offers login via username/password.
 */
class LoginActivity : Activity() {

    /**
     * Keep track of the login task to ensure we can cancel it if requested.
     */
    var authTask: UserLoginTask? = null

    // UI references.
    lateinit var usernameView: EditText
    lateinit var passwordView: EditText
    var resetPasswordView: TextView? = null
    var loginFormView: View? = null
    var loginStatusView: View? = null
    lateinit var loginStatusMessageView: TextView
    var copyrightView: TextView? = null
    var registerButton: View? = null
    /**
     * Holds the form text captured by attemptLogin; UserLoginTask reads these on its background
     * thread to build the credential map.
     */
    var username: String? = null
    var password: String? = null
    /**
     * Filled by the login task from Security.getSerial the first time it is needed, then reused by
     * later attempts in this activity instance.
     */
    var deviceSerial: String? = null
    lateinit var context: Context
    /**
     * Counts logo taps and play key presses for onLogoTap; it goes back to zero each time
     * developer mode toggles.
     */
    var clickCount: Int = 0
    var changeServerUrlView: View? = null
    var language: String?=null
    /**
     * Mirrors the DEVELOPER_VALUE preference and decides, through updateDeveloperVisibility,
     * whether changeServerUrlView is shown.
     */
    var developerMode: Boolean = false
    /**
     * Keeps the last toast from onLogoTap so it can be cancelled before the next one, which makes
     * countdown messages replace each other instead of queueing.
     */
    var toast: Toast?=null
    var resetPasswordLink: String = ""

    /**
     * Attempts to sign in with the account specified by the login form.
     * If there are form errors (too short password, missing fields), the
     * errors are presented and no actual login attempt is made.
     */
    fun attemptLogin() {
        // While a login is running, further taps or IME actions do nothing until the task clears
        // authTask.
        if (authTask != null) {
            return
        }

        // Reset errors.
        usernameView.error = null
        passwordView.error = null

        // Store values at the time of the login attempt.
        username = usernameView.text.toString()
        password = passwordView.text.toString()

        var cancel = false
        var focusView: View? = null

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            passwordView.error = StringService.getText(this, R.string.error_field_required)
            focusView = passwordView
            cancel = true
        } else if (password!!.length < 2) {
            passwordView.error = StringService.getText(this, R.string.error_invalid_password)
            focusView = passwordView
            cancel = true
        }

        // Check if username is set
        if (username == null || username!!.length == 0) {
            usernameView.error = StringService.getText(this, R.string.error_field_required)
            focusView = usernameView
            cancel = true
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView?.requestFocus()
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            loginStatusMessageView.text = StringService.getText(this, R.string.login_progress_signing_in)
            // The form is hidden before execute so it can't be edited while the task runs;
            // onPostExecute or onCancelled shows it again.
            showProgress(true)
            authTask = UserLoginTask()
            authTask?.execute(null as Void?)
        }
    }

    /**
     * Counts taps and toggles developer mode once enough taps have been made.
     */
    @SuppressLint("ShowToast")
    fun onLogoTap() {
        clickCount++
        val maxCount: Int = resources.getInteger(R.integer.num_clicks_to_enable_developer_mode)
        val o = this.clickCount
        // Countdown toasts appear only for the last two taps before the threshold. With maxCount
        // 7, taps 5 and 6 show 2 and 1 remaining, and earlier taps show nothing.
        if (o < maxCount && o > maxCount - 3) {
            val i = maxCount - o

            val text: String
            text = if (developerMode) {
                resources.getQuantityString(R.plurals.debug_taps_to_disable_developer_mode, i, i)
            } else {
                resources.getQuantityString(R.plurals.debug_taps_to_enable_developer_mode, i, i)
            }

            toast?.cancel()
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT)
            toast?.show()
        }

        // At the threshold the mode flips and is saved under DEVELOPER_VALUE so that onCreate
        // restores it. The change-server view is updated at the same time.
        if (clickCount >= maxCount) {
            this.clickCount = 0
            developerMode = !developerMode
            toast?.cancel()
            val res: Int
            if (developerMode) {
                res=R.string.debug_developer_mode_enabled
            } else {
                res=R.string.debug_developer_mode_disabled
            }
            toast = Toast.makeText(context, StringService.getText(this, res), Toast.LENGTH_LONG)
            toast?.show()

            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(baseContext)
            val editor = sharedPreferences.edit()
            editor.putBoolean("DEVELOPER_VALUE", developerMode)
            editor.apply()
            updateDeveloperVisibility()
        }
    }

    /**
     * Makes a click on view open url through ACTION_VIEW. On devices that AndroidTvUtil reports as
     * TV, the view is hidden instead, and a null view is ignored.
     */
    fun setupLink(view: View?, url: String) {
        if (view != null) {
            if (AndroidTvUtil.isTVDevice(this)) {
                view.visibility = View.GONE
            } else {
                view.setOnClickListener {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    fun showProgress(show: Boolean) {
        // Cross-fades the status view and the form over the platform's short animation time. Both
        // are made visible first so the fade can be seen, and each listener hides its view once it
        // has faded out.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        loginStatusView?.visibility = View.VISIBLE
        loginStatusView?.animate()?.setDuration(shortAnimTime.toLong())
                ?.alpha((if (show) 1 else 0).toFloat())
                ?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        loginStatusView?.visibility = if (show) View.VISIBLE else View.GONE
                    }
                })

        loginFormView?.visibility = View.VISIBLE
        loginFormView?.animate()?.setDuration(shortAnimTime.toLong())
                ?.alpha((if (show) 0 else 1).toFloat())
                ?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        loginFormView?.visibility = if (show) View.GONE else View.VISIBLE
                    }
                })
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    inner class UserLoginTask : AsyncTask<Void, Void, Boolean>() {
        /**
         * Assigned in doInBackground; onPostExecute later reads its last response code and
         * exception to pick the error shown.
         */
        lateinit var halReader: HalReader
        val tag = UserLoginTask::class.java.simpleName
        /**
         * Set when authentication returned 200 but no authority matched the granted-access
         * pattern; onPostExecute then shows the service-required error.
         */
        var serviceRequired: Boolean = false

        override fun doInBackground(vararg params: Void): Boolean? {
            halReader = HalReader(context, REALM)
            // The first step fetches the service root. Only a 200 with a parsed body goes on; any
            // other result is logged and the task returns false.
            var hal: ReadableRepresentation? = halReader.getHal(HttpClientHelper.getServiceUrl(context))
            if (halReader.responseCode == 200) {
                if (hal != null) {
                    // Send POST request and wait for response
                    val map = HashMap<String, String>()
                    username?.let {
                        map.put("username", it)
                    }
                    password?.let {
                        map.put("password", it)
                    }

                    val relString = getString(R.string.hbx_authenticate_client_form)
                    val jaffasList = hal.getResourcesByRel(relString)
                    // The device type is "android" when the root has no resource under the
                    // authenticate-client-form relation, and the device_type string otherwise.
                    val deviceType =
                        if (jaffasList.isEmpty()) "android"
                        else getString(R.string.device_type)
                    map.put("device_type", deviceType)

                    if (deviceSerial == null) {
                        deviceSerial = Security.getSerial(baseContext)
                    }
                    val mac = Security.getMacAddress(baseContext)
                    map.put("mac", mac)
                    deviceSerial?.let {
                        map.put("device_serial", it)
                    }
                    // device_model joins the device prefix, the device name and the SDK level with
                    // "; ", for example "prefix; name; SDK: 29".
                    map.put("device_model", getString(R.string.device_prefix) +
                            "; " + Security.getDeviceName() +
                            "; SDK: " + Build.VERSION.SDK_INT)
                    map.put("action", "update")
                    val mapper = JsonHelper.getObjectMapper()
                    val jsonMap: String
                    // If serialization fails, the attempt ends with false before any POST is sent.
                    try {
                        jsonMap = mapper.writeValueAsString(map)
                    } catch (e: JsonProcessingException) {
                        Log.e(tag, e.message.toString())
                        return false
                    }
                    val authenticationUrl =
                        hal.getLinkByRel("hbx:authentication-client").href
                    // The JSON is posted to the root's hbx:authentication-client link, and hal now
                    // holds the authentication response.
                    hal = halReader.postHal(authenticationUrl, jsonMap)
                    if (halReader.responseCode == 200) {
                        // successfully posted authentication, check grantedAccess
                        if (hal != null) {
                            // Turns the authorities property into a list of strings. A value that
                            // is not a list gives an empty list, and entries that are not strings
                            // are dropped, so the match loop only sees strings.
                            val authorities: List<String> = run {
                                val tmp = hal!!.properties.get("authorities")
                                @Suppress("UPPER_BOUND_VIOLATED_BASED_ON_JAVA_ANNOTATIONS")
                                if (tmp is List<*>) {
                                    if (tmp.all { it is String }) {
                                        tmp as List<String>
                                    } else {
                                        tmp.filterIsInstance<String>()
                                    }
                                } else {
                                    listOf<String>()
                                }
                            }

                            // matches() requires the whole authority to be the parenthesised text,
                            // not merely to contain it; any text after "valid" is accepted before
                            // the closing parenthesis.
                            val p = Pattern.compile("\\(GrantedApplicationAccess for HBX valid.*\\)")
                            // If grantedAccess is valid, store the access_token
                            // and fetch the home resource to start using media
                            // resources. Otherwise mark the service as required.
                            var foundGrantedAccess = false
                            for (action in authorities) {
                                val m = p.matcher(action)
                                if (m.matches()) {
                                    foundGrantedAccess = true
                                    break
                                }
                            }
                            if (foundGrantedAccess) {
                                // The same access_token is stored for this host under both the
                                // REALM reader and a new "xrtv" reader, so both realms can
                                // authenticate later requests. The home resource is then fetched
                                // through the xrtv reader.
                                halReader.storeContextToken(halReader.getHost(), hal.properties.get("access_token") as String, false)

                                val xrtvReader = HalReader(context, "xrtv")

                                xrtvReader.storeContextToken(halReader.getHost(), hal.properties.get("access_token") as String, false)
                                hal = xrtvReader.getHal(HttpClientHelper.getServiceUrl(context))
                                // A 403 or 500 on the home fetch ends the task with false, after
                                // the error dialog has been queued on the UI thread.
                                if (showErrorIfForbidden(xrtvReader)) return false

                                // Got home and token stored. Last step is to
                                // get "me" hypermedia resource info
                                val meUrlLink = hal?.getLinkByRel("xrtv:" + getString(R.string.hal_me))
                                var me: ReadableRepresentation? = null
                                // If there is no me link, me stays null and the task falls through
                                // to the final return false.
                                if (meUrlLink != null) {
                                    val meUrl = meUrlLink.href
                                    me = xrtvReader.getHal(meUrl, "xrtv")
                                    if (showErrorIfForbidden(xrtvReader)) return false
                                }
                                if (me != null) {
                                    val meProperties = me.properties
                                    language = me.properties.get("profileLanguage") as? String
                                    val profileLanguage = language
                                    // A profile language is saved under SETTING_LANGUAGE_VALUE and
                                    // applied to LocaleHelper.currentLocale right away.
                                    if (profileLanguage != null) {
                                        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(baseContext)
                                        val editor = sharedPreferences.edit()
                                        editor.putString("SETTING_LANGUAGE_VALUE", profileLanguage)
                                        editor.apply()
                                        LocaleHelper.currentLocale = Locale(profileLanguage)
                                    }
                                    val this_uses_cuid = resources.getBoolean(R.bool.uses_cuid)
                                    // When the uses_cuid flag is set, the CUID is built from the
                                    // cuid prefix, an underscore and the username from me.
                                    if (this_uses_cuid) {
                                        Security.setCUID(baseContext,
                                            getString(R.string.cuid_prefix) +
                                                    "_" + meProperties.get("username"));
                                    }

                                    // An IOException from deleting the instance ID is only
                                    // printed, and the login still counts as successful.
                                    try {
                                        FirebaseInstanceId.getInstance().deleteInstanceId()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }

                                    return true
                                }
                            } else {
                                serviceRequired = true
                            }
                        } else {
                            return false
                        }
                    } else {
                        Log.w(tag, "Login failed")
                    }

                }
                else {
                    Log.e(tag, "Error parsing response")
                }
            } else {
                Log.e(tag, "Error fetching data")
            }

            // Every path above that does not return true ends here, including a missing me
            // resource and the serviceRequired case.
            return false
        }

        /**
         * Shows error popup and returns true if service has returned forbidden (403)
         * or server error (500)
         */
        fun showErrorIfForbidden(halReader: HalReader): Boolean {
            // Only codes 403 and 500 count. The dialog shows the "message" value of the error
            // representation, or a generic text with the code if reading it throws. The dialog is
            // built on the UI thread because this method is called from doInBackground, and its OK
            // button calls finishAffinity.
            val blockedErrors = listOf(403,500)
            var msg: String? = null
            if (blockedErrors.contains(halReader.responseCode)) {
                try {
                    msg = halReader.errorResponseRR?.getValue("message") as? String
                } catch (e: RepresentationException) {
                    msg = "Got server code: ${halReader.responseCode}"
                }
                Log.w(tag, "Got code forbidden: $msg")
                val b: String? = msg
                runOnUiThread {
                    val builder = AlertDialog.Builder(this@LoginActivity.context)
                    builder.setMessage(b)
                            .setPositiveButton(android.R.string.ok,
                                    DialogInterface.OnClickListener { dialog, id ->
                                        finishAffinity()
                                    })
                            .create()
                            .show()
                }
                return true;
            }
            return false
        }

        /**
         * Runs instead of onPostExecute after a cancel, such as the one in finish, and clears the
         * guard so a new attempt can start.
         */
        override fun onCancelled() {
            authTask = null
            showProgress(false)
        }

        /**
         * Results are checked in this order. Success finishes with RESULT_OK after clearing EPG
         * data, and serviceRequired sets an error on the username field. A code other than 401
         * shows an SSL toast, a log line for 200, or a no-network toast. A 401 puts the server's
         * message, or the default invalid-credentials text, on the password field.
         */
        override fun onPostExecute(success: Boolean?) {
            authTask = null
            showProgress(false)

            if (success!!) {
                setResult(Activity.RESULT_OK)
                EPGService.runClearAllData(context)
                finish()
            } else {
                if (serviceRequired) {
                    usernameView.error = StringService.getText(this@LoginActivity, R.string.error_service_required)
                    usernameView.requestFocus()
                } else if (halReader.responseCode != 401) {
                    if (halReader.hasException() && halReader.lastException is SSLHandshakeException) {
                        val toast = Toast.makeText(context, StringService.getText(this@LoginActivity, R.string.error_ssl_exception), Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    } else if (halReader.responseCode == 200) {
                        Log.e(tag, getString(R.string.unhandled_login_failure))
                    } else {
                        val toast = Toast.makeText(context, StringService.getText(this@LoginActivity, R.string.error_no_network_connection), Toast.LENGTH_SHORT)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    }
                } else {
                    var msg = halReader.errorResponseRR?.getValue("message") as? String
                    if (msg != null) {
                        passwordView.error = msg
                    } else {
                        passwordView.error = StringService.getText(this@LoginActivity, R.string.login_invalid_username_or_password)
                    }
                    passwordView.requestFocus()
                }
            }
        }
    }

    /**
     * Opens LoginPreferenceActivity directly on the ServicePreferences fragment, without the
     * headers list.
     */
    fun openServicePreferences() {
        val intent = Intent(this, LoginPreferenceActivity::class.java)
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ServicePreferences::class.java.name)
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true)
        startActivity(intent)
    }

    fun updateDeveloperVisibility() {
        changeServerUrlView?.let {
            it.visibility = if (developerMode) View.VISIBLE else View.GONE
        }
    }

    /**
     * Cancels a running task without interrupting it, so onCancelled runs instead of onPostExecute
     * and the success handling does not repeat after finish.
     */
    override fun finish() {
        authTask?.cancel(false)
        super.finish()
    }

    /**
     * context is set before anything else because the click handlers and the login task use it.
     * The saved credentials fill the form, with the empty_text string as the default.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        this.clickCount = 0
        setContentView(R.layout.activity_login)
        FirebaseAnalytics.getInstance(context).setCurrentScreen(this, "Login", null)
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(baseContext)
        username = sharedPreferences.getString("USERNAME_VALUE", getString(R.string.empty_text))
        password = sharedPreferences.getString("PASSWORD_VALUE", getString(R.string.empty_text))
        developerMode = sharedPreferences.getBoolean("DEVELOPER_VALUE", false)
        // Set up the login form.
        usernameView = findViewById<EditText>(fi.lanrovia.hbx.api.client.R.id.username)!!
        usernameView.setText(username)
        passwordView = findViewById<EditText>(fi.lanrovia.hbx.api.client.R.id.password)!!
        // The password field's IME next action submits the form and returns true to consume the
        // event; other actions fall through to the default handling.
        findViewById<EditText>(fi.lanrovia.hbx.api.client.R.id.password)!!.setOnEditorActionListener { textView, id, keyEvent ->
            if (id == EditorInfo.IME_ACTION_NEXT) {
                attemptLogin()
                true
            } else {
                false
            }
        }

        passwordView.setText(password)
        resetPasswordView = findViewById<TextView>(R.id.reset_password_link)
        resetPasswordLink  = getString(R.string.reset_password_link)
        // An empty reset_password_link string hides the reset view; otherwise the view opens that
        // link, the same way the register button opens its link.
        if (resetPasswordLink.length>0) {
            setupLink(resetPasswordView,resetPasswordLink)
        } else {
            resetPasswordView?.visibility = View.GONE
        }
        loginFormView = findViewById(R.id.login_form)
        loginStatusView = findViewById(R.id.login_status)
        loginStatusMessageView = findViewById<TextView>(R.id.login_status_message)!!
        copyrightView = findViewById<View>(R.id.copyright_text) as? TextView
        registerButton = findViewById(R.id.register_button)
        val signInButton = findViewById<View>(R.id.sign_in_button)
        // Each clickable view gets a LoginClickListener keyed by its own id, which sends the click
        // to attemptLogin, openServicePreferences or onLogoTap.
        signInButton?.setOnClickListener(LoginClickListener(R.id.sign_in_button, this))
        changeServerUrlView = findViewById(R.id.change_server_url)
        changeServerUrlView?.setOnClickListener(LoginClickListener(R.id.change_server_url, this))

        val registerUrl = getString(R.string.register_link)
        setupLink(registerButton,registerUrl)

        copyrightView?.let {
            try {
                val rawCopyrightStr = getString(R.string.copyright_text)
                val copyright = String.format(rawCopyrightStr, getString(R.string.app_name), "20.01-release-build2020030316")
                it.text = copyright
            } catch (t: Throwable) {
                Log.d(TAG, "Was not able to String.format R.string.copyright_text")
            }
        }

        val logo = findViewById<View>(R.id.login_logo)!!


        logo.setOnClickListener(LoginClickListener(R.id.login_logo, this))
        clickCount = 0
        // Applies the restored developer flag so the change-server view starts with the right
        // visibility.
        updateDeveloperVisibility()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.login, menu)
        return true
    }

    /**
     * The play and play/pause keys count as logo taps, so developer mode can be toggled without
     * touching the logo; other keys go to the default handler.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        var consumed: Boolean = when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY -> {
                onLogoTap()
                true
            }
            else -> false
        }

        if (!consumed) {
            consumed = super.onKeyDown(keyCode, event)
        }
        return consumed
    }

    companion object {
        @JvmStatic
        val TAG = LoginActivity::class.java.simpleName
        const val REALM = "hbx"

        /**
         * Runs once when the companion object is initialised, which enables vector drawables from
         * resources before any instance inflates its layout.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
