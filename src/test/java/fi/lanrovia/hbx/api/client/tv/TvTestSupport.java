package fi.lanrovia.hbx.api.client.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import fi.lanrovia.hbx.api.hal.BackendTestSupport;
import fi.lanrovia.hbx.api.hal.data.EPGService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The TV tests' wait: the main looper idled, and the EPG service run for each command the app starts. */
public abstract class TvTestSupport extends BackendTestSupport {
    private ServiceController<EPGService> epg;
    private int startId;

    /** Idles the main looper, and runs the EPG service for each command the app starts, as Android would. */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null && next.getComponent().getClassName().equals(EPGService.class.getName())) {
                if (epg == null) epg = Robolectric.buildService(EPGService.class, next).create();
                epg.withIntent(next).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
