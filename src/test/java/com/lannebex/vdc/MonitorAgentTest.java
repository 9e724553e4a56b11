/*
 * Runs MonitorAgent under Robolectric against a MonitorServer on a local port, which records the
 * requests and events it receives. setUp initialises the agent with the application and points its
 * config store at that server. Each test first logs in through logIn, then checks the server's
 * records, the config store or the EventBuffer's stored events. Delivery goes through started
 * IntentServices and the main looper, which nothing runs here on its own, so pump and
 * runStartedServices run queued service intents and idle the looper until a condition holds or
 * time runs out.
 */
package com.lannebex.vdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import app.monitor.DeviceRegistrar;
import app.monitor.EventBuffer;
import app.monitor.StreamMonitor;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.monitor.MonitorServer;

@RunWith(RobolectricTestRunner.class)
public class MonitorAgentTest {
    private Application app;
    private MonitorServer server;
    private MonitorAgent agent;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A device always has an android_id; the login sends it encrypted.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
        // Port 0 lets the system pick a free port, and baseUrl then gives the address used below.
        server = MonitorServer.start(0);
        agent = MonitorAgent.getInstance();
        // The agent is initialised with the application before its config store is read or
        // written.
        agent.init(app);
        agent.getConfigStore().setString("monitor_server", server.baseUrl());
        agent.getConfigStore().setString("monitor_server_ip", "");
        // The bind address sits under the same server, so the bind in
        // registersTheDeviceWithACsrAndBindsIt reaches it.
        agent.getConfigStore().setString("bind_server", server.baseUrl() + "/acceptance/gpks/1.0/guid/");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startsLogsInAndLoadsTheConfig() {
        logIn();
        // The login is expected to leave the ME id and the server's user id in the config store
        // and to have fetched the config file.
        assertEquals("ME-42", agent.getConfigStore().meId);
        assertEquals(MonitorServer.USER_ID, agent.getConfigStore().getString("assets_user_id"));
        assertTrue(server.requests().contains("GET /mirimon/config/vdc.xml"));
        // Event codes are matched with the trailing ampersand, so "di=83&" finds the di=83 event
        // but not, say, di=830.
        pump(() -> server.events().stream().anyMatch(e -> e.contains("di=83&")));

        // a second login first logs out of the server of the first
        agent.login("viewer", "secret", MonitorServer.APP_ID);
        pump(() -> server.requests().stream().anyMatch(r -> r.contains("a=logout")));
    }

    @Test
    public void streamMonitorReportsStatesErrorAndMetadata() {
        logIn();
        StreamMonitor stream = agent.openStreamMonitor(Monitor.StreamFunction.MAIN);
        Map<String, String> metadata = new HashMap<>();
        metadata.put("url", "http://localhost/vod/film.m3u8");
        metadata.put("artist", "Ensemble");
        long now = System.currentTimeMillis();
        // reportStart and reportAudioStarted are expected to return Status.OK. The later reports
        // use times 2, 3 and 5 seconds after the start, so the pause, resume and end follow in
        // order.
        assertEquals(Monitor.Status.OK, stream.reportStart(now, Monitor.IdentifiedType.URL, "http://localhost/vod/film.m3u8",
                Monitor.DeliveryType.STREAM, Monitor.MediaType.ON_DEMAND, Monitor.StreamType.AUDIO, Monitor.StartCause.USER,
                null, "hls", Collections.emptyMap(), metadata, 0L));
        assertEquals(Monitor.Status.OK, stream.reportAudioStarted(now + 500, 0L, "fin", 0L));
        stream.reportPaused(now + 2000, 1500L, 0L);
        stream.reportResumed(now + 3000, 1500L, 0L);
        stream.reportError(900, 1L, 2L, 3L, 4L, Monitor.Severity.ERROR, 0L);
        stream.reportEnd(now + 5000, 0L, Monitor.EndCause.USER, 0L);
        // The events are checked only once the thread behind the stall tracker's handler has ended
        // after reportEnd.
        pump(() -> !stream.stallTracker.handler.getLooper().getThread().isAlive());
        // Each listed event code must reach the server, checked one after another with the same
        // trailing-ampersand match.
        for (String code : new String[]{"160", "125", "128", "162", "369", "373", "900", "161"}) {
            pump(() -> server.events().stream().anyMatch(e -> e.contains("di=" + code + "&")));
        }
        // The metadata upload carries the ME id percent-encoded, with ME-42 becoming ME%2D42.
        pump(() -> server.requests().stream().anyMatch(r -> r.startsWith("POST /metadata?m=ME%2D42")));
        // An empty buffer means every stored event has been delivered.
        pump(() -> EventBuffer.getInstance().loadEvents(app, agent.getConfigStore()).isEmpty());
    }

    @Test
    public void keepsBufferedEventsWhileTheServerFails() {
        logIn();
        // Draining the login's events first means the later non-empty buffer comes from the memory
        // stats alone.
        pump(() -> EventBuffer.getInstance().loadEvents(app, agent.getConfigStore()).isEmpty());
        server.setFailEvents(true);
        agent.sendMemoryStats(app);
        // One run of the started services tries the send once. With the server failing, the event
        // stays in the buffer and no di=116 arrives.
        runStartedServices();
        assertFalse(EventBuffer.getInstance().loadEvents(app, agent.getConfigStore()).isEmpty());
        assertTrue(server.events().stream().noneMatch(e -> e.contains("di=116&")));
        server.setFailEvents(false);
        // With the server working again, a second send is expected to empty the buffer, and a
        // di=116 event must then reach the server.
        agent.sendMemoryStats(app);
        pump(() -> EventBuffer.getInstance().loadEvents(app, agent.getConfigStore()).isEmpty());
        assertTrue(server.events().stream().anyMatch(e -> e.contains("di=116&")));
    }

    @Test
    public void heartbeatAlarmAndConnectivityFlush() {
        logIn();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Logging in is expected to schedule an alarm, and calling onReceive directly then acts as
        // that alarm going off.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        new MonitoringService().onReceive(app, new Intent(app, MonitoringService.class));
        // The heartbeat is expected to send the di=82 and di=80 events.
        pump(() -> server.events().stream().anyMatch(e -> e.contains("di=82&")));
        pump(() -> server.events().stream().anyMatch(e -> e.contains("di=80&")));

        // A CPU stats event sent while the server fails stays buffered. The connectivity change
        // broadcast and an explicit intent to the receiver must then flush it once the server
        // works again.
        server.setFailEvents(true);
        agent.sendCpuStats(app);
        runStartedServices();
        server.setFailEvents(false);
        ConnectivityChangeReceiver receiver = new ConnectivityChangeReceiver();
        receiver.onReceive(app, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        receiver.onReceive(app, new Intent(app, ConnectivityChangeReceiver.class));
        pump(() -> EventBuffer.getInstance().loadEvents(app, agent.getConfigStore()).isEmpty());
    }

    @Test
    public void setsAndGetsAProfileValue() {
        logIn();
        Profile profile = agent.openStreamMonitor(Monitor.StreamFunction.MAIN).profile;
        // A WRITE_ONCE string profile value is set. Running the started services sends it before
        // the get below asks for it.
        assertEquals(Monitor.Status.OK, profile.setProfile("favourite", "ch-104", Monitor.ProfileSetType.WRITE_ONCE,
                Monitor.ProfileDataType.STRING, Monitor.ProfilePrivacyType.PRIVATE, null));
        runStartedServices();
        AtomicReference<String> value = new AtomicReference<>();
        // onError stores "error", so the wait ends on either outcome and the assertion shows which
        // one came.
        profile.getProfile("favourite", new Monitor.OnProfileGetListener() {
            @Override
            public void onSuccess(Monitor.ProfileGetResponse response) {
                value.set(response.getValue());
            }

            @Override
            public void onError() {
                value.set("error");
            }
        });
        pump(() -> value.get() != null);
        assertEquals("ch-104", value.get());
    }

    @Test
    public void registersTheDeviceWithACsrAndBindsIt() throws Exception {
        // registerDevice is expected to return a JSON object whose csr field holds a PEM
        // certificate request, and to store the public key in the store file as pubKey.
        DeviceRegistrar registrar = new DeviceRegistrar(agent);
        JSONObject csr = registrar.registerDevice(RSAKeyGenUtils.KeySize.RSA_2048, "device-1");
        assertTrue(csr.getString("csr").contains("BEGIN CERTIFICATE REQUEST"));

        StringBuilder publicKey = new StringBuilder();
        new StoreFile(MonitorAgent.storeFilePath).readField("pubKey", publicKey);
        // The bind token is "jwt-token" encrypted under PKCS#1 padding with the stored RSA public
        // key, which is X.509-encoded and Base64 without line breaks; the result is then
        // Base64-encoded.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey.toString(), Base64.NO_WRAP))));
        String token = Base64.encodeToString(rsa.doFinal("jwt-token".getBytes("UTF-8")), Base64.NO_WRAP);

        // with the SDK's own storage key stored as well
        DynamicConfiguration.storeStorageKey = true;
        try {
            assertTrue(registrar.bindDevice("guid-1", token));
            // pump waits until the agent reports a non-zero bind status, and 1 is the expected
            // one.
            pump(() -> agent.getBindDeviceStatus() != 0);
        } finally {
            DynamicConfiguration.storeStorageKey = false;
        }
        assertEquals(1, agent.getBindDeviceStatus());
        StringBuilder key = new StringBuilder();
        // After the bind, the store file is expected to hold the server's privacy key.
        new StoreFile(MonitorAgent.storeFilePath).readPrivacyKey(key);
        assertEquals(MonitorServer.PRIVACY_KEY, key.toString());
    }

    // The privacy key a bind stores, then a login against the stand-in.
    private void logIn() {
        new StoreFile(MonitorAgent.storeFilePath).writeField("key", MonitorServer.PRIVACY_KEY);
        agent.login("viewer", "secret", MonitorServer.APP_ID);
        // Returns once the login manager reports a login, or fails after pump's deadline.
        pump(() -> agent.getLoginManager().isLoggedIn());
    }

    // Runs what Android would: the started services, and the main looper, until done holds.
    private void pump(BooleanSupplier done) {
        // The deadline is 15 seconds. Each round runs queued services, idles the main looper and
        // sleeps 20 ms, and a timeout fails with the server's events in the message.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; events: " + server.events(), System.currentTimeMillis() < end);
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of letting the loop go on.
                throw new AssertionError(e);
            }
        }
    }

    private void runStartedServices() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop ends once no started
        // service is queued, including ones queued by the services it runs.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // The class is chosen by component name, and any name not matched falls to
            // DebugNetworkService.
            IntentService service = name.equals(ProfileNetworkService.class.getName())
                    ? Robolectric.buildIntentService(ProfileNetworkService.class, intent).create().get()
                    : name.equals(EventNetworkService.class.getName())
                    ? Robolectric.buildIntentService(EventNetworkService.class, intent).create().get()
                    : name.equals(MetadataNetworkService.class.getName())
                    ? Robolectric.buildIntentService(MetadataNetworkService.class, intent).create().get()
                    : Robolectric.buildIntentService(DebugNetworkService.class, intent).create().get();
            // create only builds the service, so onHandleIntent is called directly to do its work
            // on the test thread.
            if (service instanceof ProfileNetworkService) {
                ((ProfileNetworkService) service).onHandleIntent(intent);
            } else if (service instanceof EventNetworkService) {
                ((EventNetworkService) service).onHandleIntent(intent);
            } else if (service instanceof MetadataNetworkService) {
                ((MetadataNetworkService) service).onHandleIntent(intent);
            } else {
                ((DebugNetworkService) service).onHandleIntent(intent);
            }
        }
    }
}
