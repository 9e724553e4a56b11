package fi.lanrovia.hbx.api.hal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.provider.HbxMenuItem;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.backend.BackendServer;

/**
 * The stand-in backend in-process, the app's server setting pointed at it, a Wi-Fi network, and
 * the sign-in steps of LoginActivity.
 */
public abstract class BackendTestSupport {
    protected static BackendServer server;
    protected Context context;

    /** The app's and the server's clock read about noon at any hour of the run, so no test meets a day's start or end. */
    @BeforeClass
    public static void startServer() throws Exception {
        TimeZone noon = TimeZone.getTimeZone(ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).getHour()));
        TimeZone.setDefault(noon);
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(noon));
        server = BackendServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() {
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.server_preference_key), server.baseUrl()).commit();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    }

    /** The tasks a test leaves running finish and their results run now, not in the next test's start. */
    @After
    public void finishTasks() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 500 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** LoginActivity's steps: root (realm hbx), credentials to the authentication link, token stored. */
    protected HalReader signIn(String username, String password) throws Exception {
        return signIn(username, password, "serial-1");
    }

    /** The same, from the device with that serial. */
    protected HalReader signIn(String username, String password, String serial) throws Exception {
        HalReader reader = new HalReader(context, "hbx");
        ReadableRepresentation root = reader.getHal(HttpClientHelper.getServiceUrl(context));
        Map<String, String> body = new HashMap<>();
        body.put("username", username);
        body.put("password", password);
        body.put("device_type", "android");
        body.put("device_serial", serial);
        body.put("device_model", "HBX Android; Test phone; SDK: 35");
        ReadableRepresentation answer = reader.postHal(root.getLinkByRel("hbx:authentication-client").getHref(),
                JsonHelper.getObjectMapper().writeValueAsString(body));
        if (answer != null && reader.getResponseCode() == 200) {
            new HalReader(context, "xrtv").storeContextToken(reader.getHost(), (String) answer.getValue("access_token"), false);
        }
        return reader;
    }

    /** The intent startActivityFromMenuItem builds for the server menu's entry of that type. */
    protected Intent menuIntent(HbxMenuItem.MainMenuType type) throws Exception {
        HalReader reader = new HalReader(context, "xrtv");
        ReadableRepresentation root = reader.getHal(HttpClientHelper.getServiceUrl(context));
        for (ReadableRepresentation node : reader.getHal(root.getLinkByRel("xrtv:menu").getHref()).getResourcesByRel("xrtv:menu-node")) {
            HbxMenuItem item = new HbxMenuItem(node);
            if (item.getType() == type) {
                return new Intent().setClassName(context, item.getLinkActivity())
                        .putExtra(HbxMenuItem.ARG_SETTINGS_BUNDLE_KEY, item.getSettingsBundle());
            }
        }
        throw new AssertionError("no menu entry " + type);
    }

    /** A finger's tap at x, y of that view: its down, and 50 ms later its up. */
    protected static void fingerTap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Runs a task as the app does, its background part on this thread, then its result on the main looper. */
    @SafeVarargs
    protected static <P> void run(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(Runnable::run, params);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
