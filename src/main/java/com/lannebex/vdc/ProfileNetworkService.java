/*
 * Runs each incoming work intent on the IntentService worker thread, picks a handler by the
 * integer "event_type" extra, and has that handler build a request URL and call HttpHelper. Login,
 * logout, config fetch and device string upload go to the monitor server. Profile get and set go
 * to the set/get server, or to "mds_server" when that is empty. Login and config fetch are wrapped
 * in RetryRunner, whose stop decision comes from the login manager. Handlers given a Messenger
 * post their outcome back through sendReply; the profile-set and content handlers only log. The
 * ConfigStore fields meId, setGetServer and debugServer carry state from one call to later ones,
 * for example the id stored by a successful login is reused by logout and content upload.
 */
package com.lannebex.vdc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.monitor.ConfigStore;
import app.monitor.EventLog;
import app.monitor.HttpHelper;
import app.monitor.ResponseParser;
import app.monitor.RetryRunner;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Service used to call server endpoints.
 */
public final class ProfileNetworkService extends IntentService {

    /**
     * Log tag for this class's messages; it is the simple class name, the same string the
     * constructor gives as the worker name.
     */
    public static final String TAG = ProfileNetworkService.class.getSimpleName();
    /**
     * Read again from the "delay_communication" setting at the start of each intent and passed to
     * every HttpHelper call made while that intent is handled. IntentService handles intents one
     * at a time, so one request never sees a value set by another intent.
     */
    public int communicationDelay;

    /**
     * IntentService needs a name for its worker thread; the simple class name is used.
     */
    public ProfileNetworkService() {
        super(ProfileNetworkService.class.getSimpleName());
    }

    /**
     * Wraps obj in a pooled Message and posts it to the caller's Messenger. A null messenger or a
     * RemoteException is only logged, so handlers never see a delivery failure. The payload type
     * depends on the handler: Long, Integer, LoginResponse, ProfileGetResponse, JSONObject,
     * String, or null.
     */
    public static void sendReply(Messenger messenger, Object obj) {
        if (messenger != null) {
            Message message = Message.obtain();
            message.obj = obj;
            try {
                messenger.send(message);
            }
            catch (RemoteException e) {
                Log.e(TAG, "Exception sending callback message from network service", e);
            }
        }
        else {
            Log.e(TAG, "Messenger is null");
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Settings are fetched for each intent, so configuration changes between intents take
        // effect on the next request.
        ConfigStore configStore = MonitorAgent.getInstance().getConfigStore();
        communicationDelay = configStore.getInteger("delay_communication");

        int type = intent.getIntExtra("event_type", -1);

        switch (type) {
            case 0: {
                String serverUrl = intent.getStringExtra("event_param_server_url");
                String serverIp = intent.getStringExtra("event_param_server_ip");
                String sid = intent.getStringExtra("event_param_1");
                String playerType = intent.getStringExtra("event_param_2");
                String playerVersion = intent.getStringExtra("event_param_3");
                String appVersion = intent.getStringExtra("event_param_4");
                String userId = intent.getStringExtra("event_param_5");
                // Controls whether the user_id query value comes from settings.setGetServer
                // instead of userId; see performLogin.
                Boolean isRetry = intent.getBooleanExtra("event_param_6", false);
                // Controls whether the sid query value comes from settings.debugServer instead of
                // sid.
                Boolean resetSid = intent.getBooleanExtra("event_param_7", false);
                String appId = intent.getStringExtra("event_param_8");
                String userType = intent.getStringExtra("event_param_9");
                String meId = intent.getStringExtra("event_param_10");
                long delayInterval = intent.getLongExtra("event_param_11", 0);
                // Passed as ignoreIgnoreRetryFlag; when true the login retry count is capped by
                // "attempts_max_login".
                boolean retry = intent.getBooleanExtra("event_param_12", false);
                String gdpr = intent.getStringExtra("event_param_13");
                // The messenger receives the final LoginResponse after the retry loop ends.
                Messenger messenger = (Messenger) intent.getExtras().get("com.lannebex.vdc.EXTRA_MESSENGER");
                loginWithRetry(serverUrl, serverIp, configStore, sid, playerType, playerVersion, appVersion, userId, isRetry, resetSid,
                                appId, userType, gdpr,
                                meId, delayInterval, retry, messenger);
                break;
            }
            case 1: {
                String serverUrl = intent.getStringExtra("event_param_server_url");
                String serverIp = intent.getStringExtra("event_param_server_ip");
                Messenger messenger = (Messenger) intent.getExtras().get("com.lannebex.vdc.EXTRA_MESSENGER");
                // The logout reply is an empty string whatever the server answered.
                performLogout(serverUrl, serverIp, configStore, messenger);
                break;
            }
            case 3: {
                String serverUrl = intent.getStringExtra("event_param_server_url");
                String serverIp = intent.getStringExtra("event_param_server_ip");
                String uri = intent.getStringExtra("event_param_1");
                // Defaults to true when the caller does not set it; it is passed through to
                // ConfigStore.parseConfig.
                Boolean isInitialConfig = intent.getBooleanExtra("event_param_2", true);
                Messenger messenger = (Messenger) intent.getExtras().get("com.lannebex.vdc.EXTRA_MESSENGER");
                fetchConfigWithRetry(serverUrl, serverIp, configStore, uri, isInitialConfig, messenger);
                break;
            }
            case 10: {
                // The host string may be a name or a literal address; it is resolved and the reply
                // is a Long.
                String serverIP = intent.getStringExtra("event_param_1");
                Messenger messenger = (Messenger) intent.getExtras().get("com.lannebex.vdc.EXTRA_MESSENGER");
                replyIpAsLong(serverIP, messenger);
                break;
            }
            case 11: {
                int type2 = intent.getIntExtra("event_param_1", 0);
                long fnv = intent.getLongExtra("event_param_2", 0);
                String content = intent.getStringExtra("event_param_3");
                // Fire-and-forget upload with no messenger; the result is only logged.
                sendContent(getBaseContext(), configStore, type2, fnv, content);
                break;
            }
            case 8: {
                String setType = intent.getStringExtra("event_param_1");
                String userId = intent.getStringExtra("event_param_2");
                String appId = intent.getStringExtra("event_param_3");
                Messenger messenger = (Messenger) intent.getExtras().get("com.lannebex.vdc.EXTRA_MESSENGER");
                // getProfile replies exactly once on each of its paths, with null only when
                // HttpHelper reports -2.
                getProfile(getBaseContext(), configStore, setType, userId, appId, messenger);
                break;
            }
            case 7: {
                String key = intent.getStringExtra("event_param_1");
                String value = intent.getStringExtra("event_param_2");
                String setType = intent.getStringExtra("event_param_3");
                String type2 = intent.getStringExtra("event_param_4");
                String profileType = intent.getStringExtra("event_param_5");
                String userId = intent.getStringExtra("event_param_6");
                String appId = intent.getStringExtra("event_param_7");
                setProfile(getBaseContext(), configStore, key, value, setType, type2, profileType, userId, appId);
                break;
            }
            case 9: {
                String json = intent.getStringExtra("event_param_1");
                String setType = intent.getStringExtra("event_param_2");
                String profileType = intent.getStringExtra("event_param_3");
                String userId = intent.getStringExtra("event_param_4");
                String appId = intent.getStringExtra("event_param_5");
                setProfileRaw(getBaseContext(), configStore, json, setType, profileType, userId, appId);
                break;
            }
            case 12: {
                Messenger messenger = (Messenger) intent.getExtras().get("com.lannebex.vdc.EXTRA_MESSENGER");
                String mac = intent.getStringExtra("event_param_1");
                String authToken = intent.getStringExtra("event_param_2");
                String url =intent.getStringExtra("event_param_3")+ mac;
                bindDevice(url,mac,authToken,messenger);
                break;
            }
            default: {
                Log.e(TAG, "Unsupported event type " + type);
            }
        }
    }

    public int requestConfig(Context context, String serverUrl, String serverIp, ConfigStore configStore, String uriConfigPart, boolean isInitialConfig) {
        StringBuilder serverUri = new StringBuilder();
        int result;

        if (!TextUtils.isEmpty(serverIp)) {
            serverUrl = serverIp;
        }
        else if(TextUtils.isEmpty(serverUrl)) {
            serverUrl = configStore.getString("monitor_server_ip");
            configStore.getString("monitor_server");
        }

        if (!HttpHelper.isAbsoluteUrl(serverUrl)) {
            serverUrl = "http://" + serverUrl;
        }

        serverUri.append(serverUrl);

        // Adds exactly one separator so that "host" and "host/" both end up as "host/mirimon".
        if (!serverUrl.endsWith("/")) {
            serverUri.append("/");
        }

        serverUri.append("mirimon");
        serverUri.append(uriConfigPart);

        /**
         * Log request URI
         */
        EventLog.logComms(context, configStore, "Config url", new String[]{serverUri.toString()});

        HttpHelper.Response response = HttpHelper.httpGet(serverUri.toString(), communicationDelay, "application/x-www-form-urlencoded");
        result = response.statusCode;
        switch (response.statusCode) {
            // -2 comes from HttpHelper; it is returned unchanged and not logged.
            case -2: {
            }
            break;
            case 200: {
                EventLog.logInfo(context, configStore, "responseString", new String[]{"responseString=" + response.body});
                // serverUrl here already carries the scheme, and the config parser receives it in
                // that form.
                boolean result_configUpdate = configStore.parseConfig(response.body, isInitialConfig, serverUrl);
                if(result_configUpdate){
                    result = 200;
                }
                else {
                    result = -1;
                }
                break;
            }
            default: {
                Log.e(TAG, "Bad HTTP answer: statusCode=" + response.statusCode);
            }
        }

        return result;
    }

    /**
     * Builds the login GET with its query parameters, sends it, and parses the reply. The server
     * comes from serverIp, then ipAddress (which loginWithRetry fills with serverUrl), then
     * "monitor_server_ip". If the privacy key cannot be read, or encrypting the serial throws, the
     * freshly built response is returned with no request sent. On success, settings.meId is
     * updated for later logout and content calls.
     */
    public ResponseParser.LoginResponse performLogin(Context context, String ipAddress,String serverIp, ConfigStore settings,
                                       String sid, String playerType, String playerVersion, String appVersion,
                                       String userId, boolean isRetry, boolean resetSid,
                                       String appId, String userType, String gdpr,
                                       String meId) {
        ResponseParser.LoginResponse loginResponse = new ResponseParser.LoginResponse();
        StringBuilder serverUri = new StringBuilder();
        String monitorServerIp = "";

        if (!TextUtils.isEmpty(serverIp)) {
            monitorServerIp = serverIp;
        }
        else if (!TextUtils.isEmpty(ipAddress)) {
            monitorServerIp = ipAddress;
        }
        else {
            monitorServerIp = settings.getString("monitor_server_ip");
            String monitorServer = settings.getString("monitor_server");
        }

        if (!HttpHelper.isAbsoluteUrl(monitorServerIp)) {
            monitorServerIp = "http://" + monitorServerIp;
        }

        serverUri.append(monitorServerIp);

        if (!monitorServerIp.endsWith("/")) {
            serverUri.append("/");
        }

        serverUri.append("mirimon/cgi-bin/me.pl");
        serverUri.append("?a=").append("login");
        serverUri.append("&type=").append("multiscreen");

        if (!TextUtils.isEmpty(sid)) {
            // The labelled block lets "break appendSid" leave without adding "&sid=". That happens
            // only when resetSid is set and the sid saved in settings.debugServer is empty.
            // Without resetSid, the saved value is cleared and the caller's sid is sent.
            appendSid:
            try {
                String sidParam;
                if (!resetSid) {
                    settings.debugServer = "";
                    sidParam = MonitorUtils.urlEncode(sid);
                }
                else {
                    sidParam = settings.debugServer;
                    if (TextUtils.isEmpty(sidParam)) {
                        break appendSid;
                    }
                    else {
                        sidParam = MonitorUtils.urlEncode(sidParam);
                    }
                }
                serverUri.append("&sid=").append(sidParam);
            }
            catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'sid'", e);
            }
        }

        /**
         * Encrypted device ID
         */
        try {
            // The privacy key is read from the store file as Base64 text, decoded into raw key
            // bytes, and paired with the fixed IV from AESCryptoUtils. It then encrypts the device
            // id, which is sent URL-encoded as "serial".
            StoreFile storeFile = new StoreFile(MonitorAgent.storeFilePath);
            StringBuilder privacyKeyBuilder = new StringBuilder();
            StoreFile.StoreFileErrorCode rc = storeFile.readPrivacyKey(privacyKeyBuilder);
            if( privacyKeyBuilder.toString().equals(Base64.encodeToString(AESCryptoUtils.getKey().getBytes(), Base64.NO_WRAP)) ) {
                //TODO: warning the pk is not encoded we need to encode it
            }

            if (StoreFile.StoreFileErrorCode.Success == rc) {
                byte[] privacyKey = Base64.decode(privacyKeyBuilder.toString().getBytes(),Base64.NO_WRAP);
                // The Base64 text and the decoded bytes are wiped once the cipher object exists,
                // so neither copy stays in these buffers.
                privacyKeyBuilder.setLength(0);
                AESCryptoUtils aesCryptoUtils = new AESCryptoUtils(privacyKey, AESCryptoUtils.getIV().getBytes());

                /**
                 * clear privacy key
                 */
                Arrays.fill(privacyKey, (byte) 0);

                String accountId = aesCryptoUtils.encode(MonitorUtils.getDeviceId(context));
                String accountIdParam = MonitorUtils.urlEncode(accountId);
                serverUri.append("&serial=").append(accountIdParam);
            }
            else {
                // Without the key the login cannot carry a serial, so it stops here before any
                // network call.
                Log.e("pk ", "retrieval failed");
                return loginResponse;
            }

        }
        catch (Exception e) {

            // Any exception in the serial step also abandons the login, unlike most later
            // parameters, which are simply left out when their encoding fails.
            String exceptionName = (e instanceof UnsupportedEncodingException) ? "UnsupportedEncodingException" : "GenericException";
            Log.e(TAG, "Error while encoding param 'serial', exception was: " + exceptionName, e);
            return loginResponse;
        }

        try {
            String amVersionParam = MonitorUtils.urlEncode(MonitorUtils.getAgentVersion());
            serverUri.append("&agent_version=").append(amVersionParam);
        }
        catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error while encoding param 'agent_version'", e);
        }

        // The OS release is turned into a version code by MonitorUtils and appended without URL
        // encoding.
        serverUri.append("&softwarevsn=").append(MonitorUtils.parseVersionCode(Build.VERSION.RELEASE, MonitorUtils.VersionScope.APPLICATION));

        try {
            String deviceManufacturerParam = MonitorUtils.urlEncode(Build.MANUFACTURER);
            serverUri.append("&manufacturer=").append(deviceManufacturerParam);
        }
        catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error while encoding param 'manufacturer'", e);
        }

        try {
            String deviceModelParam = MonitorUtils.urlEncode(Build.MODEL);
            serverUri.append("&model=").append(deviceModelParam);
        }
        catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error while encoding param 'model'", e);
        }

        String meIdStr;

        // An empty meId falls back to the agent's own id. If encoding fails, the raw meId argument
        // is appended instead, and "&ME=" is appended on every path.
        if(TextUtils.isEmpty(meId)) {
            try {
                meIdStr = MonitorUtils.urlEncode(MonitorAgent.getInstance().getMeId());
            }
            catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'ME'", e);
                meIdStr = meId;
            }
        }
        else {
            try {
                meIdStr = MonitorUtils.urlEncode(meId);
            }
            catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'ME'", e);
                meIdStr = meId;
            }
        }
        serverUri.append("&ME=").append(meIdStr);

        /**
         * add the encrypted mac address to the request; a zero address is used when mac_address_active is false.
         */
        try {
            boolean activeMac = settings.getBoolean("mac_address_active");
            String MAC="";

            if(activeMac == true) {
                MAC = MonitorUtils.getMacAddress();
            }else
                MAC= "00:00:00:00:00:00";

            String TAG_mac = TAG+" Mac address : ";
            // The key is read and decoded a second time for the MAC, on its own, in the same way
            // as for the serial.
            StoreFile storeFile = new StoreFile(MonitorAgent.storeFilePath);
            StringBuilder privacyKeyBuilder = new StringBuilder();
            StoreFile.StoreFileErrorCode rc = storeFile.readPrivacyKey(privacyKeyBuilder);
            if( privacyKeyBuilder.toString().equals(Base64.encodeToString(AESCryptoUtils.getKey().getBytes(), Base64.NO_WRAP)) ) {
                //TODO: warning the pk is not encoded we need to encode it
            }

            if (StoreFile.StoreFileErrorCode.Success == rc) {
                byte[] privacyKey = Base64.decode(privacyKeyBuilder.toString().getBytes(),Base64.NO_WRAP);
                privacyKeyBuilder.setLength(0);
                AESCryptoUtils aesCryptoUtils = new AESCryptoUtils(privacyKey, AESCryptoUtils.getIV().getBytes());

                /**
                 * clear privacy key
                 */
                Arrays.fill(privacyKey, (byte) 0);

                String MACaccountId = aesCryptoUtils.encode(MAC);
                String MACaccountIdParam = MonitorUtils.urlEncode(MACaccountId);
                serverUri.append("&MAC=").append(MACaccountIdParam);
            }
            else {
                Log.e("pk ", "retrieval failed");
                // A key read failure here aborts the login before any request is sent.
                return loginResponse;
            }

        }
        catch (Exception e) {

            // Other exceptions in the MAC step are only logged, and the login goes on without the
            // "&MAC=" parameter.
            String exceptionName = (e instanceof UnsupportedEncodingException) ? "UnsupportedEncodingException" : "GenericException";
            Log.e(TAG, "Error while encoding param 'serial', exception was: " + exceptionName, e);
        }

        try {
            String osVersionParam = MonitorUtils.urlEncode(Build.VERSION.RELEASE);
            serverUri.append("&os_version=").append(osVersionParam);
        }
        catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error while encoding param 'os_version'", e);
        }

        if (!TextUtils.isEmpty(playerType)) {
            try {
                String playerTypeParam = MonitorUtils.urlEncode(playerType);
                serverUri.append("&player_type=").append(playerTypeParam);
            }
            catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'player_type'", e);
            }
        }

        if (!TextUtils.isEmpty(playerVersion)) {
            try {
                String playerVersionParam = MonitorUtils.urlEncode(playerVersion);
                serverUri.append("&player_version=").append(playerVersionParam);
            }
            catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'player_version'", e);
            }
        }

        if (!TextUtils.isEmpty(appVersion)) {
            try {
                String appVersionParam = MonitorUtils.urlEncode(appVersion);
                serverUri.append("&app_version=").append(appVersionParam);
            }
            catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'app_version'", e);
            }
        }

        // Only considered when userId is non-empty. On a retry the value saved in
        // settings.setGetServer is sent, and the parameter is dropped if that is empty. Otherwise
        // the saved value is cleared and userId is sent.
        if (!TextUtils.isEmpty(userId)) {
            appendUserId:
            try {
                String userIdParam;
                if (isRetry) {
                    userIdParam = settings.setGetServer;
                    if (TextUtils.isEmpty(userIdParam)) {
                        break appendUserId;
                    }
                    else {
                        userIdParam = MonitorUtils.urlEncode(userIdParam);
                    }
                }
                else {
                    settings.setGetServer = "";
                    userIdParam = MonitorUtils.urlEncode(userId);
                }
                serverUri.append("&user_id=").append(userIdParam);
            }
            catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'user_id'", e);
            }
        }

        if (!TextUtils.isEmpty(appId)) {
            try {
                String appIdParam = MonitorUtils.urlEncode(appId);
                serverUri.append("&app_id=").append(appIdParam);
            }
            catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'app_id'", e);
            }
        }

        if (!TextUtils.isEmpty(userType)) {
            try {
                String userTypeParam = MonitorUtils.urlEncode(userType);
                serverUri.append("&user_type=").append(userTypeParam);
            }
            catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'user_type'", e);
            }
        }

        // The consent string is sent as "gdpr_consent" only when non-empty.
        if (!TextUtils.isEmpty(gdpr)) {
            try {
                String userTypeParam = MonitorUtils.urlEncode(gdpr);
                serverUri.append("&gdpr_consent=").append(userTypeParam);
            }
            catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'gdpr_consent'", e);
            }
        }

        try {
            String deviceOSParam = MonitorUtils.urlEncode("Android");
            serverUri.append("&os=").append(deviceOSParam);
        }
        catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error while encoding param OS Android", e);
        }

        /**
         * Log request URI
         */
        EventLog.logComms(context, settings, "Logging in to " + settings.getString("monitor_server") + " (" + settings.getString("monitor_server_ip") + ")", new String[]{serverUri.toString()});

        HttpHelper.Response response = HttpHelper.httpGet(serverUri.toString(), communicationDelay, "application/x-www-form-urlencoded");
        // On a non-200 status only success is cleared, and code keeps its default.
        if (response.statusCode != 200) {
            loginResponse.success = false;
        }
        else {
            loginResponse = ResponseParser.parseLoginResponse(response.body);
            // A 200 counts as a login only when the parser reports success with a non-empty
            // result. Then code becomes 200 and the returned id becomes settings.meId; any other
            // 200 body gives code -2.
            if (!TextUtils.isEmpty(loginResponse.result) && loginResponse.success) {
                loginResponse.code = 200;
                settings.meId = loginResponse.id;
                EventLog.logComms(context, settings, "Log in successful", new String[]{"meid=" + loginResponse.id, "ip=" + MonitorUtils.getIpAddress()});
            }
            else {
                loginResponse.code = -2;
                loginResponse.success = false;
            }
        }
        return loginResponse;
    }

    /**
     * Resolves the string with InetAddress, which looks up names and parses literal addresses,
     * then converts the resulting dotted address to a long with MonitorUtils. If resolution fails
     * the reply is 0, so a Long is sent in every case.
     */
    public void replyIpAsLong(String ipAddressString, Messenger messenger) {
        long ipLong = 0;
        try {
            InetAddress ipAddress = InetAddress.getByName(ipAddressString);
            ipLong = MonitorUtils.ipAddressToLong(ipAddress.getHostAddress());
        }
        catch (UnknownHostException e) {
            Log.e("MonitorUtils", "Can not get domain from ip address");
        }
        sendReply(messenger, ipLong);
    }

    public void fetchConfigWithRetry(final String serverUrl,  final String serverIp, final ConfigStore configStore, final String uriConfigPart, final boolean isInitialConfig,
                                      Messenger messenger) {
        // Retry timing comes from the "holdoff" and "holdoff_limit" settings, and the attempt cap
        // comes from "attempts_max_login", the same setting the login cap uses.
        RetryRunner runner = new RetryRunner(getApplicationContext(),
                configStore,
                "config",
                configStore.getLong("holdoff"),
                configStore.getLong("holdoff_limit"),
                configStore.getInteger("attempts_max_login"));
        Integer result = (Integer) runner.runWithRetry(new RetryRunner.Attempt() {
            @Override
            public Object execute() {
                return requestConfig(getBaseContext(), serverUrl, serverIp, configStore, uriConfigPart, isInitialConfig);
            }

            @Override
            public boolean isDone(int retryCount, Object result) {
                Boolean stop = true;

                // A 200 ends the loop at once, while any other code, including -1 for a rejected
                // config, defers to the login manager.
                if ((Integer) result != 200) {
                    stop = MonitorAgent.getInstance().getLoginManager().shouldStopRetrying();
                }
                return stop;
            }
        });

        // The caller receives the Integer result of the last attempt made.
        sendReply(messenger, result);
    }

    public void loginWithRetry(final String serverUrl, final String serverIp, final ConfigStore configStore, final String sid, final String playerType,
                                final String playerVersion, final String appVersion, final String userId, final boolean isRetry, final boolean resetSid,
                                final String appId, final String userType, final String gdpr, final String meId, final long delayInterval, boolean ignoreIgnoreRetryFlag,
                                Messenger messenger) {
        // With the flag off, -1 is handed to RetryRunner in place of a count, so the limit then
        // depends on how RetryRunner treats that value.
        int maxRetryCount = ignoreIgnoreRetryFlag ? configStore.getInteger("attempts_max_login") : -1;
        RetryRunner runner = new RetryRunner(getApplicationContext(),
                configStore,
                "login",
                configStore.getLong("holdoff"),
                configStore.getLong("holdoff_limit"),
                maxRetryCount);
        ResponseParser.LoginResponse response = (ResponseParser.LoginResponse) runner.runWithRetry(new RetryRunner.Attempt() {
            @Override
            public Object execute() {
                // serverUrl fills performLogin's ipAddress parameter, so it is used only when
                // serverIp is empty.
                return performLogin(getBaseContext(), serverUrl, serverIp,configStore, sid, playerType, playerVersion, appVersion, userId, isRetry,
                        resetSid, appId, userType, gdpr,
                         meId);
            }

            @Override
            public boolean isDone(int retryCount, Object result) {
                Boolean stop = true;
                // Only an unsuccessful LoginResponse asks the login manager whether to keep
                // trying.
                if (!((ResponseParser.LoginResponse) result).success) {
                    stop = MonitorAgent.getInstance().getLoginManager().shouldStopRetrying();
                }
                return stop;
            }
        });
        sendReply(messenger, response);
    }

    /**
     * Sends a logout GET carrying the meId saved by the last successful login as "m". The server
     * comes from serverIp, then serverUrl, then "monitor_server_ip". The reply is an empty string
     * on every path, so it only tells the caller that the attempt finished.
     */
    public void performLogout(String serverUrl,String serverIp, ConfigStore settings, Messenger messenger) {

        StringBuilder serverUri = new StringBuilder();
        String monitorServerIp = serverUrl;

        if (!TextUtils.isEmpty(serverIp)) {
            monitorServerIp = serverIp;
        }
        else if (TextUtils.isEmpty(serverUrl)) {
            monitorServerIp = settings.getString("monitor_server_ip");
        }

        if (!HttpHelper.isAbsoluteUrl(monitorServerIp)) {
            monitorServerIp = "http://" + monitorServerIp;
        }

        serverUri.append(monitorServerIp);

        if (!monitorServerIp.endsWith("/")) {
            serverUri.append("/");
        }

        serverUri.append("mirimon/cgi-bin/me.pl");
        serverUri.append("?a=").append("logout");

        try {
            String serverId = MonitorUtils.urlEncode(settings.meId);
            serverUri.append("&m=").append(serverId);
        }
        catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error while encoding param 'serverId'", e);
        }

        HttpHelper.Response response = HttpHelper.httpGet(serverUri.toString(), communicationDelay, "application/x-www-form-urlencoded");
        switch (response.statusCode) {
            case -2: {
            }
            break;
            case 200: {
                ResponseParser.LogoutResponse logoutResponse = ResponseParser.parseLogoutResponse(response.body);
                // A 200 counts only if the parsed result is non-empty and marked successful; then
                // the stored encryption key and metadata server are cleared.
                if (!TextUtils.isEmpty(logoutResponse.result) && logoutResponse.success) {
                    settings.debugEnabled.booleanValue();
                    settings.encryptKey = "";
                    settings.setGetEnabled.booleanValue();
                    settings.metadataServer = "";
                }
            }
            break;
            default: {
                Log.e(TAG, "Bad HTTP answer: statusCode=" + response.statusCode);
            }
        }
        sendReply(messenger, "");
    }

    /**
     * Uploads a device string to devicestring.cgi on the configured monitor server;
     * "monitor_server_ip" takes precedence over "monitor_server". Each parameter is appended with
     * a trailing '&', which is trimmed at the end.
     */
    public void sendContent(Context context, ConfigStore settings, int type, long fnv, String content) {
        StringBuilder serverUri = new StringBuilder();

        String monitorServer = settings.getString("monitor_server");
        String monitorServerIp = settings.getString("monitor_server_ip");
        if (!TextUtils.isEmpty(monitorServerIp)) {
            monitorServer = monitorServerIp;
        }

        if (!HttpHelper.isAbsoluteUrl(monitorServer)) {
            monitorServer = "http://" + monitorServer;
        }

        serverUri.append(monitorServer);

        if (!monitorServer.endsWith("/"))
            serverUri.append("/");

        serverUri.append("mirimon/cgi-bin/devicestring.cgi").append("?");

        String meId = settings.meId;

        if (!TextUtils.isEmpty(meId)) {
            try {
                String meIdParam = MonitorUtils.urlEncode(meId);
                serverUri.append("me=").append(meIdParam).append("&");
            }
            catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'meId'", e);
            }
        }

        // Type 0 means the type parameter is left out.
        if (type != 0) {
            serverUri.append("type=").append(type).append("&");
        }

        // fnv is numeric, so it needs no encoding. It is always present, which means the trimming
        // below removes a trailing '&'.
        serverUri.append("fnv=").append(fnv).append("&");

        if (!TextUtils.isEmpty(content)) {
            try {
                String contentParam = MonitorUtils.urlEncode(content);
                serverUri.append("content=").append(contentParam).append("&");
            }
            catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'content'", e);
            }
        }

        // For example, meId "abc", type 0, fnv 42 and empty content build
        // "...devicestring.cgi?me=abc&fnv=42&", which is trimmed to "...?me=abc&fnv=42".
        if (serverUri.charAt(serverUri.length() - 1) == '?' ||
                serverUri.charAt(serverUri.length() - 1) == '&') {
            serverUri.deleteCharAt(serverUri.length() - 1); // delete last char if it's "?" or "&"
        }

        EventLog.logComms(context, settings, "Send content request", new String[]{serverUri.toString()});

        HttpHelper.Response response = HttpHelper.httpGet(serverUri.toString(), communicationDelay, "application/x-www-form-urlencoded");
        switch (response.statusCode) {
            case -2: {
            }
            break;
            case 200: {
                EventLog.logComms(context, settings, "Send content successful", null);
            }
            break;
            default: {
                Log.e(TAG, "Bad HTTP answer: statusCode=" + response.statusCode);
            }
        }
    }

    /**
     * Request profile from MDS server
     *
     * @param context   Context
     * @param settings  Monitor settings
     * @param setType   Type of query
     * @param userId    User ID
     * @param appId     Application ID
     * @param messenger Receives the profile response
     */
    public void getProfile(Context context, ConfigStore settings,
       	                    String setType, String userId, String appId, Messenger messenger) {

        // When set/get is off, the caller still gets an empty response object, so it is never left
        // without a reply.
        if (!settings.getBoolean("set_get_active")) {
            sendReply(messenger, new Monitor.ProfileGetResponse());
            return;
        }

        StringBuilder serverUri = new StringBuilder();
        // "set_get_server" is preferred and "mds_server" is the fallback. The log label below
        // always names "set_get_server", even when the fallback was used.
        String sgServer = settings.getString("set_get_server");
        if (TextUtils.isEmpty(sgServer)) {
            sgServer = settings.getString("mds_server");
        }

        if (!TextUtils.isEmpty(sgServer)) {

            if (!HttpHelper.isAbsoluteUrl(sgServer)) {
                // A bare host gets the configured protocol when settings has one, otherwise
                // "http".
                sgServer = (settings.hasServerProtocol() ? settings.serverProtocol + "://" : "http://") + sgServer;
            }
            serverUri.append(sgServer);

            // sgServer is known to be non-empty here, so taking its last character cannot fail.
            if (sgServer.substring(sgServer.length() - 1).equals("/")) {
                serverUri.append("get/");
            }
            else {
                serverUri.append("/get/");
            }

            if (!TextUtils.isEmpty(userId)) {
                try {
                    String userIdParam = MonitorUtils.urlEncode(userId);
                    serverUri.append(userIdParam).append("/");
                }
                catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Error while encoding param 'user_id'", e);
                }
            }

            if (!TextUtils.isEmpty(appId)) {
                try {
                    String appIdParam = MonitorUtils.urlEncode(appId);
                    serverUri.append(appIdParam).append("/");
                }
                catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Error while encoding param 'app_id'", e);
                }
            }

            if (!TextUtils.isEmpty(setType)) {
                try {
                    String setTypeParam = MonitorUtils.urlEncode(setType);
                    serverUri.append(setTypeParam);
                }
                catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Error while encoding param 'setType'", e);
                }
            }

            EventLog.logComms(context, settings, "Get profile request to " + settings.getString("set_get_server"), new String[]{serverUri.toString()});

            HttpHelper.Response response = HttpHelper.httpGet(serverUri.toString(), communicationDelay, "application/json");

            Monitor.ProfileGetResponse profileGetResponse = new Monitor.ProfileGetResponse();
            switch (response.statusCode) {
                // For HttpHelper's -2 the reply is null, which lets the caller tell it apart from
                // a parsed or failed response.
                case -2: {
                    sendReply(messenger, null);
                }
                break;
                case 200: {
                    try {
                        JSONObject json = new JSONObject(response.body);
                        profileGetResponse.setAppId(json.optString("appId"));
                        profileGetResponse.setKey(json.optString("key"));
                        profileGetResponse.setValue(json.optString("value"));
                        profileGetResponse.setType(json.optString("type"));
                        profileGetResponse.setLastModified(json.optLong("lastModified"));
                        // Success means the body has a "value" key; the other fields fall back to
                        // optString and optLong defaults when absent.
                        profileGetResponse.success = json.has("value");
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Error parse Get profile response json", e);
                        profileGetResponse.success = false;
                    }

                    if (profileGetResponse.success) {
                        EventLog.logComms(context, settings, "Profile get successful", new String[]{"key=" + profileGetResponse.getKey(), "value=" + profileGetResponse.getValue()});
                    }
                    sendReply(messenger, profileGetResponse);
                }
                break;
                default: {
                    Log.e(TAG, "Bad HTTP answer: statusCode=" + response.statusCode);
                    profileGetResponse.success = false;
                    sendReply(messenger, profileGetResponse);
                }
            }
        }
        else {
            sendReply(messenger, new Monitor.ProfileGetResponse());
        }
    }

    /**
     * POSTs the caller's JSON text unchanged to set/{userId}/{appId} with set_type and
     * privacy_type as query values. There is no reply; the outcome only reaches the logs.
     */
    public void setProfileRaw(Context context, ConfigStore settings, String json,
                            String setType, String profileType, String userId, String appId) {

        if (!settings.getBoolean("set_get_active")) {
            return;
        }

        StringBuilder serverUri = new StringBuilder();
        String sgServer = settings.getString("set_get_server");
        if (TextUtils.isEmpty(sgServer)) {
            sgServer = settings.getString("mds_server");
        }

        if (!TextUtils.isEmpty(sgServer)) {
            if (!HttpHelper.isAbsoluteUrl(sgServer)) {
                sgServer = (settings.hasServerProtocol() ? settings.serverProtocol + "://" : "http://") + sgServer;
            }
            serverUri.append(sgServer);

            if (sgServer.substring(sgServer.length() - 1).equals("/")) {
                serverUri.append("set/");
            }
            else {
                serverUri.append("/set/");
            }

            if (!TextUtils.isEmpty(userId)) {
                try {
                    String userIdParam = MonitorUtils.urlEncode(userId);
                    serverUri.append(userIdParam).append("/");
                }
                catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Error while encoding param 'user_id'", e);
                }
            }

            if (!TextUtils.isEmpty(appId)) {
                try {
                    String appIdParam = MonitorUtils.urlEncode(appId);
                    // Unlike the get path, no slash follows appId, so the query string starts
                    // right after it.
                    serverUri.append(appIdParam);
                }
                catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Error while encoding param 'app_id'", e);
                }
            }

            serverUri.append("?set_type=").append(setType);
            serverUri.append("&privacy_type=").append(profileType);

            EventLog.logComms(context, settings, "Set profile request to " + settings.getString("set_get_server"), new String[]{serverUri.toString(), "JSON: " + json});

            HttpHelper.Response response = HttpHelper.httpPost(serverUri.toString(), communicationDelay, json, "application/json");

            switch (response.statusCode) {
                case -2: {
                }
                break;
                case 200: {
                    EventLog.logComms(context, settings, "Set profile successful", null);
                }
                break;
                default: {
                    Log.e(TAG, "Bad HTTP answer: statusCode=" + response.statusCode);
                }
            }
        }
    }

    /**
     * Sets profile on MDS server
     *
     * @param context     Context
     * @param settings    Monitor settings
     * @param key         Key
     * @param value       Value
     * @param setType     Type of query
     * @param type        Type
     * @param profileType Privacy type
     * @param userId      User ID
     * @param appId       Application ID
     */
    public void setProfile(Context context, ConfigStore settings,
                            String key, String value, String setType,
                            String type, String profileType,
                            String userId, String appId) {

        if (!settings.getBoolean("set_get_active")) {
            return;
        }

        StringBuilder serverUri = new StringBuilder();
        String sgServer = settings.getString("set_get_server");
        if (TextUtils.isEmpty(sgServer)) {
            sgServer = settings.getString("mds_server");
        }

        if (!TextUtils.isEmpty(sgServer)) {
            if (!HttpHelper.isAbsoluteUrl(sgServer)) {
                sgServer = (settings.hasServerProtocol() ? settings.serverProtocol + "://" : "http://") + sgServer;
            }
            serverUri.append(sgServer);

            if (sgServer.substring(sgServer.length() - 1).equals("/")) {
                serverUri.append("set/");
            }
            else {
                serverUri.append("/set/");
            }

            if (!TextUtils.isEmpty(userId)) {
                try {
                    String userIdParam = MonitorUtils.urlEncode(userId);
                    serverUri.append(userIdParam).append("/");
                }
                catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Error while encoding param 'user_id'", e);
                }
            }

            if (!TextUtils.isEmpty(appId)) {
                try {
                    String appIdParam = MonitorUtils.urlEncode(appId);
                    serverUri.append(appIdParam);
                }
                catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Error while encoding param 'app_id'", e);
                }
            }

            serverUri.append("?set_type=").append(setType);
            serverUri.append("&privacy_type=").append(profileType);

            // org.json removes a key when put is given null, so a null key, value or type is left
            // out of the body and not sent as null.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("key", key);
                jsonObject.put("value", value);
                jsonObject.put("type", type);
            }
            catch (Exception e) {
                // If a put fails, the request is still sent with whatever entries were added
                // before the failure.
                Log.e(TAG, "Error in profileSet method", e);
            }

            EventLog.logComms(context, settings, "Set profile request to " + settings.getString("set_get_server"), new String[]{serverUri.toString(), "JSON: " + jsonObject.toString()});

            HttpHelper.Response response = HttpHelper.httpPost(serverUri.toString(), communicationDelay, jsonObject.toString(), "application/json");

            switch (response.statusCode) {
                case -2: {
                }
                break;
                case 200: {
                    EventLog.logComms(context, settings, "Set profile successful", null);
                }
                break;
                default: {
                    Log.e(TAG, "Bad HTTP answer: statusCode=" + response.statusCode);
                }
            }
        }
    }

    /**
     * POSTs a JSON body with authToken, the MAC as "guid" and a "Content-Type" entry, then replies
     * with a JSONObject on every path. A 200 reply is the server body parsed as JSON. A non-200
     * reply gives {"statusCode":"HTTP ERROR 404"}, for example. Any exception, including a body
     * that is not a JSON object, gives "ERROR " plus the exception's simple name, for example
     * "ERROR JSONException".
     */
    public void bindDevice(String url,String mac,String authToken,Messenger messenger){
        JSONObject jsonObject = new JSONObject();
        JSONObject response = jsonObject;
        try {
            jsonObject.put("authToken", authToken);
            jsonObject.put("guid", mac);
            jsonObject.put("Content-Type", "application/json");
            final HttpHelper.Response bindDeviceResponse = HttpHelper.httpPostJson(url, jsonObject, communicationDelay);
            response = null;
            if (bindDeviceResponse.statusCode != 200) {
               response = new  JSONObject();
               response.put("statusCode", "HTTP ERROR " + bindDeviceResponse.statusCode);
            }else{
                response = new JSONObject(bindDeviceResponse.body);
            }
        }catch (Exception e){
            e.printStackTrace();
            // The single-entry map is copied into a new JSONObject, so the reply has exactly one
            // key, statusCode.
            response = new JSONObject(Collections.singletonMap("statusCode", "ERROR " + e.getClass().getSimpleName()));
        }
        sendReply(messenger, response);
    }
}
