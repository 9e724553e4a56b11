/*
 * Drives the phone app through Robolectric from its launcher activity, through sign-in, to a home
 * screen whose rows have loaded. The before-method does the setup the system would do at process
 * start. await both idles the main looper and runs any services the app started. It keeps one
 * controller per service class in a map shared for the whole test, so a repeated start reaches the
 * same instance with a higher start id. The view helpers walk the decor view tree to count rows
 * whose adapters hold items, and screenshot renders that tree to a PNG.
 */
package fi.lanrovia.hbx.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.provider.FirebaseInitProvider;

import fi.lanrovia.hbx.api.client.ui.HomeActivity;
import fi.lanrovia.hbx.api.client.ui.MainActivity;
import fi.lanrovia.hbx.api.hal.BackendTestSupport;
import fi.lanrovia.hbx.api.hal.ui.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The phone app from its launcher activity against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1200dp-port")
public class PhoneAppTest extends BackendTestSupport {

    /**
     * Keyed by service class name, so a second start of the same service gets another startCommand
     * on the existing controller rather than a second create, as with a running service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Start ids handed to startCommand; pre-incremented, so the first is 1 and each later start
     * gets a higher one.
     */
    private int startId;

    /** What the system does at process start (the manifest's Firebase init provider), a user who allowed the
     *  permissions, and a device's check that each activity started is in the manifest. */
    @Before
    public void startProcess() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "fi.lanrovia.hbx.api.client.firebaseinitprovider");
        // With this on, starting an activity that the manifest does not declare throws, so an
        // undeclared screen fails the test.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.FOREGROUND_SERVICE);
    }

    /** Idles the main looper and starts the services the app asked for, as Android does, until the condition holds. */
    @SuppressWarnings("unchecked")
    private void await(BooleanSupplier condition) throws Exception {
        // At most 300 rounds of about 20 ms, roughly six seconds. On timeout it returns without
        // failing, so the caller's assertion reports it. The condition is checked first, so if it
        // already holds, only the final idle runs.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Intent started;
            // Drains every start queued so far, including starts made by services handled earlier
            // in this same loop.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    // Created once, with the first intent that named it; the cast is unchecked
                    // because the class comes from the intent's component name.
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create();
                    services.put(name, service);
                }
                service.withIntent(started).startCommand(0, ++startId);
            }
            // Runs work posted to the main thread, such as results handed back from background
            // threads; the sleep gives those threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A final idle, so work posted during the last sleep has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first with the parent before its children; isInstance also matches subclasses of the
     * type.
     */
    private static void collect(View view, Class<?> type, List<View> out) {
        if (type.isInstance(view)) out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
    }

    private static List<RecyclerView> rows(Activity activity) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), RecyclerView.class, views);
        List<RecyclerView> rows = new ArrayList<>();
        for (View v : views) rows.add((RecyclerView) v);
        return rows;
    }

    /**
     * A row counts only once its adapter exists and holds at least one item, so rows still loading
     * or empty are not counted.
     */
    private static int filledRows(Activity activity) {
        int n = 0;
        for (RecyclerView row : rows(activity))
            if (row.getAdapter() != null && row.getAdapter().getItemCount() > 0) n++;
        return n;
    }

    static void screenshot(Activity activity, String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out, because createBitmap throws on a width or height of
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and its directory must already exist.
        try (FileOutputStream stream = new FileOutputStream(new File(file))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    /** The JDK's HttpURLConnection (Android's would not) closes the body of a 401 to a streamed POST, so the
     *  password field shows the reader's fallback text rather than the server's message. */
    @Test
    public void aWrongPasswordKeepsTheFormWithAnErrorOnThePassword() throws Exception {
        LoginActivity signIn = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.username)).setText("demo");
        EditText password = signIn.findViewById(R.id.password);
        password.setText("wrong");
        signIn.findViewById(R.id.sign_in_button).performClick();
        // The error is set asynchronously after the request, so the test waits for it.
        await(() -> password.getError() != null);
        assertFalse(signIn.isFinishing());
        assertTrue(password.getError().length() > 0);
    }

    @Test
    public void startSignsInAndOpensTheFirstMenuScreen() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity first asks for sign-in with startActivityForResult. The intent is kept to
        // build the login screen and to match its result later.
        Intent login = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The same start is also queued as a plain started activity; popping it here lets the
        // later check see only the screen started after sign-in.
        shadowOf(main.get()).getNextStartedActivity();

        // Paused and stopped, as it would be while the login screen covers it.
        main.pause().stop();
        LoginActivity signIn = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) signIn.findViewById(R.id.username)).setText("demo");
        ((EditText) signIn.findViewById(R.id.password)).setText("demo1234");
        signIn.findViewById(R.id.sign_in_button).performClick();
        await(signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());

        // The result is delivered against the original request intent, and then main is brought
        // back to the foreground.
        shadowOf(main.get()).receiveResult(login, Activity.RESULT_OK, null);
        main.restart().start().resume();
        // Main finishes once it has started the next screen.
        await(() -> main.get().isFinishing());
        Intent first = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), first.getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, first).setup().get();
        // promo pager, channels, programmes, recordings, movies, series, radio
        await(() -> filledRows(home) >= 7);
        // Asserted again because await does not fail when it times out.
        assertTrue(filledRows(home) >= 7);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("LOGGED_IN_VALUE", false));
        screenshot(home, "target/phone-home.png");
    }
}
