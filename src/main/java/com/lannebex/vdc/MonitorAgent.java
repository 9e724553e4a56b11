package com.lannebex.vdc;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import app.debug.DebugSender;
import app.monitor.ConfigStore;
import app.monitor.EventBuffer;
import app.monitor.EventDispatcher;
import app.monitor.Foreground;
import app.monitor.MonitorController;
import app.monitor.ReportSource;
import app.monitor.StreamMonitor;
import app.monitor.SystemStatsReporter;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The monitoring SDK's entry point: init, login and logout against the monitor server, stream
 * monitors, the device reports the heartbeat alarm asks for, and the device bind status.
 */
public final class MonitorAgent {
    private static final String TAG = "MonitorAgent";
    private static final MonitorAgent INSTANCE = new MonitorAgent();

    // Directory of the SDK's store file; set by init.
    public static String storeFilePath;

    private Context context;
    private ConfigStore config;
    private MonitorLogin loginManager;
    private SystemStatsReporter statsReporter;
    private ReportSource lastTraffic;
    private ConnectivityChangeReceiver connectivityReceiver;
    private final Map<Integer, StreamMonitor> streams = new HashMap<>();
    private int bindDeviceStatus;

    public static MonitorAgent getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        if (this.context == context.getApplicationContext()) {
            return;
        }
        this.context = context.getApplicationContext();
        storeFilePath = this.context.getFilesDir().getAbsolutePath() + "/";
        config = new ConfigStore();
        EventBuffer.init(this.context);
        StoreFile storeFile = new StoreFile(storeFilePath);
        if (StoreFile.StoreFileErrorCode.Success != storeFile.readAll(new org.json.JSONArray())) {
            storeFile.createStore();
        }
        loginManager = new MonitorLogin(this);
        loginManager.setContext(this.context);
        statsReporter = new SystemStatsReporter(this.context, config);
        if (this.context instanceof Application) {
            Foreground.init((Application) this.context);
        }
    }

    public Context getContext() {
        return context;
    }

    public ConfigStore getConfigStore() {
        return config;
    }

    public MonitorLogin getLoginManager() {
        return loginManager;
    }

    // The debug server the SDK's log lines go to (the configuration's <debug url>).
    public String getServerUrl() {
        return config == null ? null : config.getString("debug_server");
    }

    // Logs in to the configured monitor server, then loads its configuration.
    public void login(String userId, String password, String appId) {
        loginManager.login(config, userId, null, appId, null, password, Boolean.FALSE, Boolean.FALSE, null, null, null,
                null, 0L);
    }

    public Monitor.Status logout() {
        return loginManager.logout(config);
    }

    // A monitor for a new stream, under the lowest free handle.
    public synchronized StreamMonitor openStreamMonitor(Monitor.StreamFunction function) {
        int handle = 0;
        while (streams.containsKey(handle)) {
            handle++;
        }
        StreamMonitor monitor = new StreamMonitor(context, handle, function, config, new Profile(context, config));
        streams.put(handle, monitor);
        return monitor;
    }

    public synchronized void freeStreamHandle(int handle) {
        streams.remove(handle);
    }

    // After a login: the periodic checks, the queued requests, the buffered events and the
    // reconnect flush.
    public void startMonitoringServices(Context context) {
        MonitorController.startChecks(context, config);
        RequestQueue.getInstance().processQueue(context);
        DebugSender.sendCachedEvents(context);
        synchronized (this) {
            if (connectivityReceiver == null) {
                connectivityReceiver = new ConnectivityChangeReceiver();
                this.context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
    }

    public void sendHeartbeat(Context context) {
        statsReporter.reportHeartbeat(context, true);
    }

    // Reports headset, volume and battery; unchanged values are sent only when forced.
    public void sendDeviceStatus(Context context, boolean force) {
        statsReporter.reportBluetoothHeadset(context, force);
    }

    public void sendCpuStats(Context context) {
        statsReporter.reportCpuLoad(context);
    }

    public void sendMemoryStats(Context context) {
        statsReporter.reportMemory(context);
    }

    // 81: bytes and packets sent and received since the previous report.
    public synchronized void sendNetworkStats(Context context) {
        ReportSource traffic = MonitorUtils.getTrafficStats();
        ReportSource last = lastTraffic != null ? lastTraffic : traffic;
        lastTraffic = traffic;
        EventDispatcher.getInstance().sendEvent(EventsFactory.createEvent(context, config, 81, new long[]{
                MonitorUtils.clampUnsignedInt(traffic.totalTxBytes - last.totalTxBytes),
                MonitorUtils.clampUnsignedInt(traffic.totalRxBytes - last.totalRxBytes),
                MonitorUtils.clampUnsignedInt(traffic.totalTxPackets - last.totalTxPackets),
                MonitorUtils.clampUnsignedInt(traffic.totalRxPackets - last.totalRxPackets)},
                statsReporter.snapshotValues()));
    }

    public String getMeId() {
        return MonitorUtils.getDeviceId(context);
    }

    public String GetDeviceIdHashedValue() {
        try {
            return AESCryptoUtils.sha256Hash(String.valueOf(getMeId()));
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "No SHA-256", e);
            return "";
        }
    }

    // 1 bound, -1 failed, 0 while no answer has arrived.
    public synchronized int getBindDeviceStatus() {
        return bindDeviceStatus;
    }

    public synchronized void setBindDeviceStatus(int status) {
        bindDeviceStatus = status;
    }

    public synchronized void resetBindDeviceStatus() {
        bindDeviceStatus = 0;
    }
}
