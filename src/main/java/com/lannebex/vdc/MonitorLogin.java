/*
 * Drives a monitoring agent's sign-in through a small state machine and keeps a stack of the
 * monitoring servers it has signed in to. login() and logout() store the credentials and post
 * their work onto a private handler thread, where stimuli go through handleRequest().
 * handleRequest() looks up an action in two tables indexed by the current state and the stimulus,
 * and then starts, stops or retries requests to ProfileNetworkService. The service's login reply
 * pushes the server onto the stack and asks it for configuration, and handleConfigResponse()
 * either finishes sign-in, re-logs in with new encrypted values, switches to the server named in
 * the config, or falls back to the server below on the stack. The stack is guarded by a read/write
 * lock and its top is always the current server.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.monitor.ConfigStore;
import app.monitor.EventBuffer;
import app.monitor.EventDispatcher;
import app.monitor.EventLog;
import app.monitor.HttpHelper;
import app.monitor.ResponseParser;
import app.monitor.SessionPrefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MonitorLogin {
    public static final String TAG = MonitorLogin.class.getSimpleName();
    public static final String TAG_STEPS = TAG + "Steps";

    public Context context;
    /**
     * Raw list used as a stack of ServerAddress objects; the last element is the current server
     * and the one before it is the fallback target.
     */
    public List serverStack;
    /**
     * Guards serverStack only; the helpers at the end of the class take the read lock to peek and
     * the write lock to push, pop or clear.
     */
    public ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    public Lock readLock = rwLock.readLock();
    public Lock writeLock = rwLock.writeLock();


    public String userId;
    public String deviceId;
    public String appId;
    public String model;
    public String password;
    public Boolean autoLogin;
    public Boolean rememberMe;
    public String locale;
    public String region;
    public String accountId;
    public String brand;
    public Long operatorCode;

    /**
     * Bound to the looper of the thread created in the constructor, so work posted by login() and
     * logout() runs there one item at a time, in posting order.
     */
    public Handler handler;
    /**
     * While true, handleRequest() swaps every incoming stimulus for LOGOUT_REQ; logout() sets it
     * and login() clears it.
     */
    public boolean loggingOut = false;

    public MonitorAgent agent;

    /**
     * Reply handler given to the network service through a Messenger; the weak owner reference
     * lets handleMessage drop a reply once the MonitorLogin instance has been collected.
     */
    public static class LoginHandler extends Handler {
        public final WeakReference ownerRef;

        public LoginHandler(MonitorLogin login) {
            ownerRef = new WeakReference(login);
        }
    }

    /**
     * Host name and IP of one monitoring server; either may be empty, and an instance with both
     * empty stands for "no server".
     */
    public class ServerAddress {
        public String host;
        public String ip;

        public ServerAddress(String host, String ip) {
            this.host = host;
            this.ip = ip;
        }

        public boolean isEmpty() {
            return (TextUtils.isEmpty(host) && TextUtils.isEmpty(ip));
        }

        /**
         * Equal only when both host and ip are equal; TextUtils.equals treats two nulls as equal.
         */
        public boolean matches(ServerAddress server) {
            return TextUtils.equals(host, server.host) && TextUtils.equals(ip, server.ip);
        }

        @Override
        public String toString() {
            return host + "(" + ip + ")";
        }
    }

    /**
     * Action chosen by ACTION_TABLE; handleRequest() switches on the constant itself, so the
     * numbers passed here play no part in that choice.
     */
    public enum LoginAction {
        LOGIN(0x0), LOGOUT(0x1), NONE(0x2), ERROR(0x3), DELAY(0x4), DONE(0x5), RELOGIN(0x6),
        FALLBACK(0x7);

        LoginAction(int i) {
        }
    }

    ;

    /**
     * code is the row index into STATE_TRANSITIONS and ACTION_TABLE.
     */
    public enum LoginState {
        // the stimuli order of the next tables relies on the following values!!!
        LOGGED_OUT(0x0), ATTEMPTING_LOGON(0x1), LOGGED_IN(0x2), ATTEMPTING_LOGOUT(0x3);

        public final int code;
        LoginState(int code) {
            this.code = code;
        }
    }

    ;

    /**
     * code is the column index into STATE_TRANSITIONS and ACTION_TABLE, so the order of columns in
     * both tables must follow these values.
     */
    public enum LoginStimulus {
        LOGIN_REQ(0x0), LOGOUT_REQ(0x1), LOGIN_SUCCESS(0x2), LOGIN_FAILURE(0x3), RELOGIN_REQ(0x4),
        CHANGE_SERVER_REQ(0x5), FALLBACK_SERVER_REQ(0x6);

        public final int code;
        LoginStimulus(int code) {
            this.code = code;
        }
    }

    ;



    /**
     * Next state for each [state.code][stimulus.code]. For example, LOGGED_OUT with LOGIN_REQ
     * gives ATTEMPTING_LOGON, and ATTEMPTING_LOGON with LOGIN_SUCCESS gives LOGGED_IN. No entry
     * leads to ATTEMPTING_LOGOUT, so rows exist only for the three states that can be reached.
     */
    public static final LoginState[][]   STATE_TRANSITIONS = {
//      login-requ   logout-requ  login-succ   login-failu   relogin-req   srv-change-req  fallback-req
        { LoginState.ATTEMPTING_LOGON, LoginState.LOGGED_OUT,  LoginState.LOGGED_IN,            LoginState.LOGGED_OUT      , LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON  },    // LOGGED_OUT
        { LoginState.ATTEMPTING_LOGON, LoginState.LOGGED_OUT,  LoginState.LOGGED_IN,            LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON  },     // ATTEMPTING_LOGON
        { LoginState.ATTEMPTING_LOGON, LoginState.LOGGED_OUT,  LoginState.LOGGED_IN,            LoginState.LOGGED_OUT      , LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON  },   // LOGGED_IN
    };

    /**
     * Action for each [state.code][stimulus.code], read before the state changes. For example,
     * ATTEMPTING_LOGON with LOGIN_SUCCESS gives DONE, while LOGGED_IN with LOGIN_SUCCESS gives
     * ERROR. FALLBACK_SERVER_REQ gives FALLBACK from every row.
     */
    public static final LoginAction[][]  ACTION_TABLE     = {
//     login-requ             logout-requ             login-succ         login-failu         relogin-req         srv-change-req       fallback-req
        { LoginAction.LOGIN   , LoginAction.NONE      , LoginAction.NONE      , LoginAction.NONE       , LoginAction.RELOGIN, LoginAction.LOGIN  ,LoginAction.FALLBACK      }, // LOGGED_OUT
        { LoginAction.DELAY   , LoginAction.LOGOUT    , LoginAction.DONE      , LoginAction.DELAY      , LoginAction.RELOGIN, LoginAction.RELOGIN,LoginAction.FALLBACK      }, // ATTEMPTING_LOGON
        { LoginAction.RELOGIN , LoginAction.LOGOUT    , LoginAction.ERROR     , LoginAction.NONE       , LoginAction.RELOGIN, LoginAction.RELOGIN,LoginAction.FALLBACK      }, // LOGGED_IN
    };


    /**
     * Changed only by applyStimulus(); the table lookups index by it, so it must stay one of the
     * three states that have rows.
     */
    public LoginState  state = LoginState.LOGGED_OUT;

    public void setContext(Context ctx) {
        this.context = ctx;
    }

    /**
     * Creates an empty stack and starts a dedicated looper thread; setContext() must be called
     * before any request, because every service start uses the stored context.
     */
    public MonitorLogin(MonitorAgent agent) {
        this.agent = agent;
        try {
            writeLock.lock();
            serverStack = new ArrayList<ServerAddress>();
        } finally {
            writeLock.unlock();
        }

        // The thread is started before getLooper() is called, because getLooper() needs a running
        // HandlerThread.
        HandlerThread LoginThread = new HandlerThread("HandlerThread");
        LoginThread.start();
        handler = new Handler(LoginThread.getLooper());
    }

    public final ConfigStore getConfig() {
        return MonitorAgent.getInstance().getConfigStore();
    }

    /**
     * Logs which configuration was loaded and sends event 83, whose four values are the numeric
     * configuration version, settings version, agent version and operator code. An empty settings
     * version, or one equal to "0", is replaced by the configuration version.
     */
    public final void reportConfigLoaded(String config, String settingsConfig) {
        if (!TextUtils.isEmpty(settingsConfig) && settingsConfig.equals("0"))
            settingsConfig = config; // replace old settingsConfig value by configuration_version
        else if (TextUtils.isEmpty(settingsConfig))
            settingsConfig = config; // fall back to the configuration version

        ConfigStore config1 = getConfig();

        EventLog.logInfo(context, config1, "config_loaded", new String[]{
            "configurationVersion=" + config,
            "settingsConfigurationVersion=" + settingsConfig,
            "agentVersion=" + MonitorUtils.getAgentVersion(),
            "operatorCode=" + operatorCode
        });

        // numeric form of the dotted agent version, 0 if it can't be parsed
        String agentVersion = MonitorUtils.getAgentVersion();
        long agentVersionCode = 0L;
        if (!TextUtils.isEmpty(agentVersion)) {
            String[] parts = agentVersion.split("\\.");
            try {
                // Parses up to four dot-separated parts, and missing parts count as 0. For
                // example, "2.4.1" becomes {2, 4, 1, 0} before packing. If any part is not
                // numeric, agentVersionCode stays 0.
                agentVersionCode = MonitorUtils.packVersionBytes(new long[]{
                    parts.length >= 1 ? Long.parseLong(parts[0]) : 0L,
                    parts.length >= 2 ? Long.parseLong(parts[1]) : 0L,
                    parts.length >= 3 ? Long.parseLong(parts[2]) : 0L,
                    parts.length >= 4 ? Long.parseLong(parts[3]) : 0L
                });
            } catch (NumberFormatException e) {
                Log.e("MonitorUtils", "Can't detect numeric parent agent version - wrong format", e);
            }
        }

        long[] bases = new long[]{
            MonitorUtils.parseVersionCode(config, MonitorUtils.VersionScope.CONFIGURATION),
            MonitorUtils.parseVersionCode(settingsConfig, MonitorUtils.VersionScope.CONFIGURATION),
            agentVersionCode,
            operatorCode
        };

        EventDispatcher eventDispatcher = EventDispatcher.getInstance();
        eventDispatcher.sendEvent(EventsFactory.createEvent(context, config1, 83, bases, null));
    }

    // Handle MonitorLogin.login() request
    public static void beginLogin(MonitorLogin monitorLogin, final ServerAddress server) {
        // Fills in the IP from DNS when only the host is known, because resolveIp() changes the
        // object passed in; then LOGIN_REQ is fed to the state machine.
        monitorLogin.resolveIp(server);
        monitorLogin.handleRequest(LoginStimulus.LOGIN_REQ, server);
    }

    /**
     * Posts LOGOUT_REQ to the login thread and returns at once, always with OK. The config
     * argument is used only for the event log entry.
     */
    public Monitor.Status logout(final ConfigStore config) {
        EventLog.logEvent(context, config, "Logout");

        handler.post(new Runnable() {
            public void run() {
                handleRequest(LoginStimulus.LOGOUT_REQ, currentServerOf(MonitorLogin.this));
            }
        });

        // Set right after posting, so any stimulus handled from now on, including late replies
        // from the service, is treated as LOGOUT_REQ.
        loggingOut = true;
        RequestQueue.getInstance().clear();
        config.serverProtocol = null;
        return Monitor.Status.OK;
    }

    /**
     * Ends an existing session first, then stores the credentials on the instance, where
     * sendLoginRequest() reads them later. The stack clearing and the LOGIN_REQ are posted to the
     * login thread, so they run after any logout posted by this call.
     */
    public void login(final ConfigStore config, String userId, String deviceId, String appId, String model, String password, Boolean autoLogin, Boolean rememberMe, String locale, String region, String accountId, String brand, Long operatorCode) {
        if (isLoggedIn()) {
            if (TextUtils.isEmpty(getCurrentServer().host))
                logout(config);
            else {
                // The copy carries the current server only into the logout event log; the shared
                // config is left untouched.
                ConfigStore copy = new ConfigStore(config);
                copy.setString("monitor_server", getCurrentServer().host);
                copy.setString("monitor_server_ip", getCurrentServer().ip);

                logout(copy);
            }
        } else {
            RequestQueue.getInstance().clear();
        }
        // Cleared synchronously, so stimuli handled after this point are no longer forced to
        // LOGOUT_REQ.
        loggingOut = false;

        this.userId = userId;
        this.deviceId = deviceId;
        this.appId = appId;
        this.model = model;
        this.password = password;
        this.autoLogin = autoLogin;
        this.rememberMe = rememberMe;
        this.locale = locale;
        this.region = region;
        this.accountId = accountId;
        this.brand = brand;
        this.operatorCode = operatorCode;

        // The stack is cleared on the handler, after a logout posted above has taken its server.
        handler.post(new Runnable() {
            public void run() {
                try {
                    writeLock.lock();
                    serverStack.clear();
                } finally {
                    writeLock.unlock();
                }
                // Reads the server from the config at run time rather than when login() was
                // called, and starts from an empty stack.
                beginLogin(MonitorLogin.this, new ServerAddress(config.getString("monitor_server"), config.getString("monitor_server_ip")));
            }
        });
    }

    /**
     * Runs on the reply to the configuration request started after a successful login. It is only
     * called while attempting logon, with server already pushed as the top of the stack and config
     * holding a copy of the settings from before the request.
     */
    public final void handleConfigResponse(Message msg, final ServerAddress server, final ConfigStore config) {
        // A reply without an Integer in obj keeps -2, which is not 200 and so leads to the
        // fallback below.
        int status = -2;
        if (msg != null && msg.obj != null && msg.obj instanceof Integer) {
            status = (Integer) msg.obj;
        }

        // With the stack [A, B] and B's config failing, getPreviousServer() returns A, and
        // FALLBACK pops B, stops it and logs in to A again.
        if (status != 200) {
            String message = "config error " + status + ", back to the previous server " + getPreviousServer().toString();
            ServerAddress previous = getPreviousServer();
            handleRequest(LoginStimulus.FALLBACK_SERVER_REQ, previous);
            return;
        }

        ConfigStore newConfig = getConfig();

        StringBuilder sb = new StringBuilder();
        sb.append("config set ").append(server.toString());
        sb.append(", new monitor server ").append(newConfig.getString("monitor_server"));

        // When the new config marks the server active but names none, the server from before the
        // request is kept.
        if (newConfig.getBoolean("monitor_server_active") && TextUtils.isEmpty(newConfig.getString("monitor_server"))) {
            newConfig.setString("monitor_server",    config.getString("monitor_server"));
            newConfig.setString("monitor_server_ip", config.getString("monitor_server_ip"));
        }

        // The protocol comes from the host, or from the IP if the host has none; it is then put in
        // front of both stored server values when they are not absolute URLs.
        String protocol = HttpHelper.getUrlProtocol(server.host);
        if (TextUtils.isEmpty(protocol))
            newConfig.serverProtocol = HttpHelper.getUrlProtocol(server.ip);
        else
            newConfig.serverProtocol = protocol;

        if (!TextUtils.isEmpty(newConfig.serverProtocol)) {
            String monitorServer = newConfig.getString("monitor_server");
            if (!HttpHelper.isAbsoluteUrl(monitorServer)) {
                newConfig.setString("monitor_server", newConfig.serverProtocol + "://" + monitorServer);
            }

            String monitorServerIp = newConfig.getString("monitor_server_ip");
            if (!HttpHelper.isAbsoluteUrl(monitorServerIp)) {
                newConfig.setString("monitor_server_ip", newConfig.serverProtocol + "://" + monitorServerIp);
            }
        }

        boolean matchServer;
        {
            ConfigStore pref = newConfig;
            String newHost = server.host;
            String newIp = server.ip;
            String prefMonitor = pref.getString("monitor_server");
            String prefIp = pref.getString("monitor_server_ip");

            if (!HttpHelper.isAbsoluteUrl(newHost)) {
                newHost = "http://" + newHost;
            }
            if (!HttpHelper.isAbsoluteUrl(newIp)) {
                newIp = "http://" + newIp;
            }
            if (!HttpHelper.isAbsoluteUrl(prefMonitor)) {
                prefMonitor = "http://" + prefMonitor;
            }
            if (!HttpHelper.isAbsoluteUrl(prefIp)) {
                prefIp = "http://" + prefIp;
            }

            // Checks IPs first, then host names, and only then falls back to DNS lookups.
            matchServer = newIp.equals(prefIp);

            if (!matchServer) {
                matchServer = newHost.equals(prefMonitor);
            }

            // Counts as a match when any address resolved for the login host equals any address
            // resolved for the configured host.
            if (!matchServer) {
                ArrayList<String> newList = HttpHelper.lookupAddresses(newHost);
                ArrayList<String> prefList = HttpHelper.lookupAddresses(prefMonitor);

                for (String ip: newList)  {
                    for (String ip2 : prefList) {
                        if (ip.equals(ip2)) {
                            matchServer = true;
                            break;
                        }
                    }
                    if (matchServer)
                        break;
                }
            }
        }

        if (matchServer) {
            // check if we should clear the event buffer
            boolean clearBuffer = false;
            String version = newConfig.getString("configuration_version");
            {
                // The buffer is cleared only when the new version is non-empty, the old one is not
                // "0" and the two differ. For example, old "5" and new "6" clears it, while old
                // "0" keeps it.
                clearBuffer = !TextUtils.isEmpty(version) && !config.getString("configuration_version").equals( "0")  && !version.equals(config.getString("configuration_version"));
            }
            if (clearBuffer) {
                try {
                    EventBuffer eventBuffer = EventBuffer.getInstance();
                    eventBuffer.getDatabase().delete("events", null, null);
                    eventBuffer.closeDatabase();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Call MonitorAgent.init() method before use library", e);
                }
            }

            // New encrypted values are needed when auto-login or remember-me is on and the
            // matching stored field is still empty; once filled, a later pass that reads the same
            // store goes straight to the success branch.
            boolean needNewEncryptedPassword = autoLogin && TextUtils.isEmpty(newConfig.debugServer);
            boolean needNewEncryptedUserId = rememberMe  && TextUtils.isEmpty(newConfig.setGetServer);

            if (!needNewEncryptedPassword && !needNewEncryptedUserId) {
                notifyLoginSuccess();
                reportConfigLoaded(newConfig.getString("configuration_version"), newConfig.getString("settings_configuration_version"));
            } else {
                // store encrypted password
                if (needNewEncryptedPassword) {
                    String encryptedPassword = "";
                    if (!TextUtils.isEmpty(password)) {
                        byte[] key = AESCryptoUtils.hexStringToByteArray(newConfig.getString("encrypt_key"));
                        byte[] iv  = AESCryptoUtils.hexStringToByteArray(newConfig.getString("encrypt_iv"));
                        try {
                            AESCryptoUtils cryptoUtils = new AESCryptoUtils(key, iv);
                            encryptedPassword = cryptoUtils.encode(password);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    // When the encoded text ends with a newline, every newline in it is removed.
                    // If encryption fails or the password is empty, an empty string is stored.
                    newConfig.debugServer = (encryptedPassword.endsWith("\n")) ? encryptedPassword.replace("\n","") : encryptedPassword;
                }

                // store encrypted userId
                if (needNewEncryptedUserId) {
                    String encryptedUserId = "";
                    if (!TextUtils.isEmpty(userId)) {
                        byte[] key = AESCryptoUtils.hexStringToByteArray(newConfig.getString("encrypt_key"));
                        byte[] iv  = AESCryptoUtils.hexStringToByteArray(newConfig.getString("encrypt_iv"));
                        try {
                            AESCryptoUtils cryptoUtils = new AESCryptoUtils(key, iv);
                            encryptedUserId = cryptoUtils.encode(userId);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    newConfig.setGetServer = (encryptedUserId.endsWith("\n")) ? encryptedUserId.replace("\n","") : encryptedUserId;
                }

                // RELOGIN_REQ while attempting logon gives RELOGIN: the top server is popped and
                // stopped, and login is sent again with action RELOGIN, so resetSettings is false
                // on the next config request.
                ServerAddress currentServer = getCurrentServer();
                handleRequest(LoginStimulus.RELOGIN_REQ, currentServer);
            }
        } else {
            // The server returned by the config doesn't match the current one, so we consider the server is changed
            StringBuilder errorSb = new StringBuilder();
            errorSb.append("No Server Match : Relogin RESP ").append(newConfig.getString("monitor_server")).append(" PREF : ").append(newConfig.getString("monitor_server_ip"));

            // report the new configuration
            reportConfigLoaded(newConfig.getString("configuration_version"), newConfig.getString("settings_configuration_version"));

            // switch to the new monitoring server
            ServerAddress newServer = new ServerAddress(newConfig.getString("monitor_server"), newConfig.getString("monitor_server_ip"));
            // The new server's IP is resolved before it is used. CHANGE_SERVER_REQ gives RELOGIN,
            // which keeps the old server on the stack, so a later config failure on the new server
            // can fall back to it; for example, [A] becomes [A, B] after B logs in.
            resolveIp(newServer);
            handleRequest(LoginStimulus.CHANGE_SERVER_REQ, newServer);
        }
    }

    /**
     * Builds and starts the login request for server, with the credentials encrypted under the
     * stored privacy key. The reply arrives on loginHandler, which goes on to the configuration
     * request whose reply reaches handleConfigResponse(). If the key cannot be read, or the cipher
     * cannot be built, nothing is sent and the state stays as applyStimulus() left it.
     */
    public final void sendLoginRequest(LoginAction action, final ServerAddress server) {
        // Tells the service whether some server was already active, taken from the stack before
        // this login pushes anything.
        boolean startServer = !getCurrentServer().isEmpty();

        // Field values are copied now, so the request carries the credentials as they were when it
        // was built.
        final Context context      = this.context;
        String serverUrl        = server.host;
        String serverIp         = server.ip;
        final String userId        = this.userId;
        final String deviceId      = this.deviceId;
        final String appId         = this.appId;
        final String model         = this.model;
        final String password      = this.password;
        final Boolean autoLogin    = this.autoLogin;
        final Boolean rememberMe   = this.rememberMe;
        final String locale        = this.locale;
        final String region        = this.region;
        final String accountId     = this.accountId;
        final String brand         = this.brand;
        final Long operatorCode    = this.operatorCode;

        // Created on the calling thread, so the default Handler constructor binds it to that
        // thread's looper; callers reach this from the login thread or from handlers created on
        // it.
        LoginHandler loginHandler = new LoginHandler(this) {
            @Override
            public void handleMessage(Message msg) {
                if (ownerRef.get() == null) {
                    return;
                }

                if (msg != null && msg.obj != null && msg.obj instanceof ResponseParser.LoginResponse) {
                    ResponseParser.LoginResponse response = (ResponseParser.LoginResponse) msg.obj;
                    // A failed login, or one without config, falls back only while still
                    // attempting logon. For example, with [A] after B fails, FALLBACK pops A and
                    // sends login to A again without stopping it.
                    if (!response.success || (response.config == null)) {
                        if (isAttemptingLogon()) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("login request error, back to the previous server ").append(getCurrentServer().toString());
                            ServerAddress previous = getCurrentServer();
                            handleRequest(LoginStimulus.FALLBACK_SERVER_REQ, previous);
                        }
                        return;
                    }

                    // The server is pushed only after the service accepts the login, so the stack
                    // holds only servers that returned config.
                    final ServerAddress resolved = new ServerAddress(server.host, server.ip);
                    pushServer(resolved);

                    // A fresh LOGIN or FALLBACK asks the service to reset settings; a RELOGIN
                    // keeps them.
                    boolean resetSettings = !action.equals(LoginAction.RELOGIN);
                    final ConfigStore oldConfig = getConfig();
                    final ConfigStore newConfig = new ConfigStore(oldConfig);

                    // Ignores the reply unless still attempting logon, so a logout that arrives in
                    // the meantime cancels the config step.
                    final LoginHandler configHandler = new LoginHandler(MonitorLogin.this) {
                        @Override
                        public void handleMessage(Message msg) {
                            if (ownerRef.get() == null) {
                                return;
                            }

                            if (isAttemptingLogon()) {
                                handleConfigResponse(msg, resolved, newConfig);
                            }
                        }
                    };

                    Context serviceContext = MonitorLogin.this.context;
                    Intent configIntent = new Intent(serviceContext, ProfileNetworkService.class);
                    configIntent.putExtra("event_type", 3);
                    configIntent.putExtra("event_param_server_url", resolved.host);
                    configIntent.putExtra("event_param_server_ip", resolved.ip);
                    configIntent.putExtra("event_param_1", response.config);
                    configIntent.putExtra("event_param_2", resetSettings);
                    configIntent.putExtra("com.lannebex.vdc.EXTRA_MESSENGER", new Messenger(configHandler));
                    configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Config request with event_type 3; the raw config from the login reply and
                    // the reset flag travel as extras.
                    serviceContext.startService(configIntent);

                    SessionPrefs sessionPrefs = SessionPrefs.getInstance(MonitorLogin.this.context);
                    // A previous session marked as ended by a crash is reported once, with event
                    // 25, and the flag is then cleared so the next login does not report it again.
                    if (sessionPrefs.prefs.getBoolean("finished_with_crash", false)) {
                        EventLog.logInfo(MonitorLogin.this.context, oldConfig, "crash_reset", new String[]{"finished_with_crash=true"});

                        EventDispatcher eventDispatcher = EventDispatcher.getInstance();
                        eventDispatcher.sendEvent(EventsFactory.createEvent(MonitorLogin.this.context, oldConfig, 25, null, null));

                        SessionPrefs.getInstance(MonitorLogin.this.context).prefs.edit().putBoolean("finished_with_crash", false).apply();
                    }
                } else {
                    Log.e(TAG_STEPS, "Login messenger receive incorrect message");
                }
            }
        };

        // Lets the service send its login reply to loginHandler, which may run in another process.
        Messenger logMessenger = new Messenger(loginHandler);

        StoreFile file = new StoreFile(MonitorAgent.storeFilePath);
        StringBuilder keyBuffer = new StringBuilder();
        // The privacy key is read as Base64 text from the agent's store file and decoded with
        // NO_WRAP.
        StoreFile.StoreFileErrorCode errorCode = file.readPrivacyKey(keyBuffer);
        keyBuffer.toString().equals(Base64.encodeToString(AESCryptoUtils.getKey().getBytes(), Base64.NO_WRAP));
        if (StoreFile.StoreFileErrorCode.Success != errorCode) {
            Log.e("pk ", "retrieval failed");
            return;
        }
        byte[] key = Base64.decode(keyBuffer.toString().getBytes(), Base64.NO_WRAP);
        keyBuffer.setLength(0);
        byte[] iv  = AESCryptoUtils.getIV().getBytes();

        AESCryptoUtils aesCryptoUtils;
        try {
            aesCryptoUtils = new AESCryptoUtils(key, iv);
        } catch (Exception e) {
            return;
        }
        // The raw key bytes are overwritten once the cipher object holds them, and the text buffer
        // was emptied above.
        Arrays.fill(key, (byte) 0);

        Intent intent = new Intent(context, ProfileNetworkService.class);
        intent.putExtra("event_type", 0);
        intent.putExtra("event_param_server_url", serverUrl);
        intent.putExtra("event_param_server_ip", serverIp);
        // The user ID and password are encrypted only when present; the other values go as plain
        // extras.
        if (userId != null) {
            intent.putExtra("event_param_5", aesCryptoUtils.encode(userId));
        }
        intent.putExtra("event_param_10", deviceId);
        intent.putExtra("event_param_8", appId);
        intent.putExtra("event_param_2", model);
        if (password != null) {
            intent.putExtra("event_param_1", aesCryptoUtils.encode(password));
        }
        intent.putExtra("event_param_6", rememberMe);
        intent.putExtra("event_param_7", autoLogin);
        intent.putExtra("event_param_12", startServer);
        intent.putExtra("com.lannebex.vdc.EXTRA_MESSENGER", logMessenger);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(intent);
    }

    /**
     * Sends event_type 1 for a server; handleRequest() calls it whenever a server is logged out or
     * dropped from the stack.
     */
    public final void startServerService(String serverUrl, String serverIp) {
        Context serviceContext = context;
        Intent intent = new Intent(serviceContext, ProfileNetworkService.class);
        intent.putExtra("event_param_server_url", serverUrl);
        intent.putExtra("event_param_server_ip", serverIp);
        intent.putExtra("event_type", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        serviceContext.startService(intent);
    }

    /**
     * LOGIN_SUCCESS while attempting logon gives DONE and LOGGED_IN, which starts the agent's
     * monitoring services.
     */
    public final void notifyLoginSuccess() {
        handleRequest(LoginStimulus.LOGIN_SUCCESS, getCurrentServer());
    }

    public boolean isAttemptingLogon() {
        return state != null && state == LoginState.ATTEMPTING_LOGON;
    }

    // Retries stop once the user logs out or the login attempt is over.
    public boolean shouldStopRetrying() {
        return loggingOut || !isAttemptingLogon();
    }

    public boolean isLoggedIn() {
        return state != null && state == LoginState.LOGGED_IN;
    }


    /**
     * Reads the action before changing the state, so both lookups use the old state. For example,
     * LOGGED_IN with LOGOUT_REQ returns LOGOUT and leaves LOGGED_OUT.
     */
    public final LoginAction applyStimulus(LoginStimulus stimuli)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("STATE was ").append(state).append(" LoginStimuli ").append(stimuli);
        LoginAction action = ACTION_TABLE[state.code][stimuli.code];
        state = STATE_TRANSITIONS[state.code][stimuli.code];
        sb = new StringBuilder();
        sb.append("STATE is ").append(state).append(" LoginAction ").append(action);
        return action;
    }

    /**
     * The single entry point for stimuli: it updates the state and carries out the chosen action.
     * For the FALLBACK action, server is the target to fall back to; for the other actions, it is
     * the server to log in to.
     */
    public final void handleRequest(LoginStimulus stimuli, ServerAddress server) {
        LoginAction action;
        // During logout the real stimulus is ignored: LOGOUT_REQ gives NONE from LOGGED_OUT and
        // LOGOUT from the other two states.
        if (loggingOut) {
            action      = applyStimulus(LoginStimulus.LOGOUT_REQ);
            StringBuilder sb = new StringBuilder();
            sb.append("requestStatus(stimuli=").append(stimuli).append(", state=").append(state).append(", action=").append(action).append(") ignored because user calls logout");
        }
        else {
            action = applyStimulus(stimuli);
            StringBuilder sb = new StringBuilder();
            sb.append("requestStatus(stimuli=").append(stimuli).append(", state=").append(state).append(", action=").append(action).append(")");
        }
        switch (action)
        {
            // DELAY comes from LOGIN_REQ or LOGIN_FAILURE while already attempting logon, and
            // simply sends the login again.
            case LOGIN:
            case DELAY:
                StringBuilder currentServer = new StringBuilder();
                currentServer.append("start login ").append(server.toString());
                sendLoginRequest(action, server);
                break;

            case LOGOUT:
                // The popped top server is the one being left; an empty stack gives an empty
                // address and no service call.
                ServerAddress currentServer2 =  popServer();
                if (!currentServer2.isEmpty()) {
                    StringBuilder sbLog = new StringBuilder();
                    sbLog.append("logout ").append(currentServer2.toString());
                    startServerService(currentServer2.host, currentServer2.ip);
                }
                break;

            // Reached only for LOGIN_SUCCESS while already LOGGED_IN; the state stays LOGGED_IN.
            case ERROR:
                StringBuilder StringBD = new StringBuilder();
                StringBD.append("Invalid state/action in login processing: ");
                StringBD.append("State = ").append(state);
                StringBD.append("LoginStimuli = ").append(stimuli);
                Log.e(TAG, StringBD.toString());
                break;

            // agent must be non-null here, because it is dereferenced on the successful end of a
            // logon.
            case DONE:
                agent.startMonitoringServices(context);
                break;

            case NONE:
                break;

            case RELOGIN:
                // on a server change the current server stays on the stack
                ServerAddress previousServer;
                // Any other re-login replaces the top server, so it is popped before the new login
                // pushes its own entry.
                if (stimuli != LoginStimulus.CHANGE_SERVER_REQ) {
                    previousServer = popServer();
                } else {
                    previousServer = getCurrentServer();
                }
                if (!previousServer.isEmpty()) {
                    StringBuilder sbRelogin = new StringBuilder();
                    sbRelogin.append("logout ").append(previousServer.toString());
                    startServerService(previousServer.host, previousServer.ip);
                }

                StringBuilder reloginLog = new StringBuilder();
                reloginLog.append("start login ").append(server.toString());
                sendLoginRequest(action, server);
                break;

            case FALLBACK:
                // The top server is always popped. It is stopped only when it is not the target,
                // so falling back to the server already on top keeps it running.
                ServerAddress revertTo = popServer();
                if (!revertTo.matches(server)) {
                    StringBuilder sbError = new StringBuilder();
                    sbError.append("logout ").append(revertTo.toString());
                    startServerService(revertTo.host, revertTo.ip);
                }

                // An empty target means there is no server below; login is then sent again to the
                // server just popped.
                if (server.isEmpty()) {
                    // no server to fall back to: log in again with the removed one
                    StringBuilder startLogin = new StringBuilder();
                    startLogin.append("start login ").append(revertTo.toString());
                    sendLoginRequest(action, revertTo);
                    break;
                }

                // If the target is now on top, it is popped too, because the coming login pushes
                // it again. For example, [A, B] falling back to A ends as [A] once A replies.
                if (server.matches(getCurrentServer())) {
                    popServer();
                }
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("start login ").append(server.toString());
                sendLoginRequest(action, server);
                break;
        }
    }

    // wrappers to avoid dealing explicitly with locks
    public final void pushServer(ServerAddress server) {
        // Creates the list if it is null, then adds server as the new top.
        try {
            writeLock.lock();
            if (serverStack == null)
                serverStack = new ArrayList<ServerAddress>();
            serverStack.add(server);
            String message = "add server to stack: " + server.toString() + " (size=" + serverStack.size() + ")";
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Never returns null: an empty stack gives a fresh empty address, which belongs to no stack
     * entry.
     */
    public final ServerAddress getCurrentServer() {
        try {
            readLock.lock();
            if (serverStack.size() > 0)
                return (ServerAddress) serverStack.get(serverStack.size() - 1);
            else
                return new ServerAddress("", "");
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Changes and returns the same object; the IP is looked up only when the host is set and the
     * IP is empty.
     */
    public final ServerAddress resolveIp(ServerAddress server) {
        if (!TextUtils.isEmpty(server.host) && TextUtils.isEmpty(server.ip)) {
            server.ip = HttpHelper.resolveUrlIp(server.host);
        }
        return server;
    }

    /**
     * Second entry from the top, the fallback target; with fewer than two entries it returns an
     * empty address, which makes FALLBACK log in again to the popped server.
     */
    public final ServerAddress getPreviousServer() {
        try {
            readLock.lock();
            if (serverStack.size() >= 2)
                return (ServerAddress) serverStack.get(serverStack.size() - 2);
            else
                return new ServerAddress("", "");
        } finally {
            readLock.unlock();
        }
    }

    public final ServerAddress popServer() {
        try {
            writeLock.lock();
            if (serverStack.size() > 0) {
                ServerAddress server = (ServerAddress) serverStack.get(serverStack.size() - 1);
                // ServerAddress does not override equals, so this removes the first entry that is
                // this same instance, which is the top one taken just above.
                serverStack.remove(server);
                String message = "remove server from stack: " + server.toString() + " (size=" + serverStack.size() + ")";
                return server;
            } else {
                return new ServerAddress("", "");
            }
        } finally {
            writeLock.unlock();
        }
    }

    // static accessors for the server stack
    public static void pushServerOf(MonitorLogin monitorLogin, ServerAddress server) {
        monitorLogin.pushServer(server);
    }

    /**
     * Static form of getCurrentServer(), which logout() uses from its anonymous Runnable.
     */
    public static ServerAddress currentServerOf(MonitorLogin monitorLogin) { return monitorLogin.getCurrentServer(); }
}
