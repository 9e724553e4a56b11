package fi.lanrovia.hbx.api.client.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.view.main.MainFragment;
import fi.lanrovia.hbx.api.client.tv.view.main.TVActivity;
import fi.lanrovia.hbx.api.hal.BackendTestSupport;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.JsonHelper;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.mediaplayer.util.Security;
import androidx.preference.PreferenceManager;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;
import java.util.HashMap;
import java.util.Map;
import fi.lanrovia.hbx.api.hal.ui.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The TV app from its leanback launcher activity against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TvAppTest extends BackendTestSupport {

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** LoginActivity's steps, with this device's serial as the app sends it. */
    private void signInAsThisDevice() throws Exception {
        HalReader reader = new HalReader(context, "hbx");
        ReadableRepresentation root = reader.getHal(HttpClientHelper.getServiceUrl(context));
        Map<String, String> body = new HashMap<>();
        body.put("username", "demo");
        body.put("password", "demo1234");
        body.put("device_type", "android");
        body.put("device_serial", Security.getSerial(context));
        ReadableRepresentation answer = reader.postHal(root.getLinkByRel("hbx:authentication-client").getHref(),
                JsonHelper.getObjectMapper().writeValueAsString(body));
        new HalReader(context, "xrtv").storeContextToken(reader.getHost(), (String) answer.getValue("access_token"), false);
    }

    @Test
    public void startPassesTheSignInGateAndFillsTheHomeRowsFromTheBackend() throws Exception {
        ActivityController<TVActivity> controller = Robolectric.buildActivity(TVActivity.class).setup();
        TVActivity activity = controller.get();
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        signInAsThisDevice();
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        await(() -> main.getAdapter().size() == 4 && ((ListRow) main.getAdapter().get(1)).getAdapter().size() > 1);

        assertEquals(4, main.getAdapter().size());
        ObjectAdapter movies = ((ListRow) main.getAdapter().get(1)).getAdapter();
        assertTrue(movies.size() > 1);
        // the device check found this device's serial: still signed in
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("LOGGED_IN_VALUE", false));

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/tv-home.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
