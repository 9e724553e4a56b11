/*
 * Runs the TV app from TVActivity under television qualifiers with native graphics. Before each
 * test Firebase's init provider is set up and Robolectric is told to check that each started
 * activity is declared in the manifest. Tests cover the sign-in gate through LoginActivity and its
 * result, the four home rows filled from the backend with a screenshot of them, sign-out of an
 * account signed in under another device serial, the system-info dialog with its server URL,
 * serial and sign-out button, and the sign-out link's guided confirmation step. Helpers find
 * MainFragment in main_frame, read its list rows and click a link as the row's presenter and
 * listener would.
 */
package fi.lanrovia.hbx.api.client.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.preference.PreferenceManager;

import com.google.firebase.provider.FirebaseInitProvider;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.model.TVLink;
import fi.lanrovia.hbx.api.client.tv.view.dialog.SystemInfoDialogFragment;
import fi.lanrovia.hbx.api.client.tv.view.main.MainFragment;
import fi.lanrovia.hbx.api.client.tv.view.main.TVActivity;
import fi.lanrovia.hbx.api.client.tv.view.step.GuidedStepActivity;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.ui.LoginActivity;
import fi.lanrovia.hbx.mediaplayer.util.Security;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The TV app from its leanback launcher activity against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TvAppTest extends TvTestSupport {

    /** What the system does at process start, and a device's check that each activity started is in the manifest. */
    @Before
    public void startProcess() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "fi.lanrovia.hbx.api.client.firebaseinitprovider");
        // With the check on, starting an activity the manifest does not declare throws instead of
        // being recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /** Signed in earlier, as LoginActivity's result left it. */
    private void signedInEarlier(String serial) throws Exception {
        // The account is signed in under the given serial; the tests below pass this device's
        // serial to keep the session and another one to have it ended.
        signIn("demo", "demo1234", serial);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("LOGGED_IN_VALUE", true).commit();
    }

    private static MainFragment main(TVActivity activity) {
        return (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    private static ObjectAdapter row(MainFragment main, int index) {
        // Cast fails if the entry at that index is not a ListRow.
        return ((ListRow) main.getAdapter().get(index)).getAdapter();
    }

    private void awaitHomeRows(TVActivity activity) throws InterruptedException {
        MainFragment main = main(activity);
        // Four rows, more than three entries in the first and more than one in the second; if that
        // never happens await just returns and the caller's assertions fail.
        await(() -> main.getAdapter().size() == 4 && row(main, 0).size() > 3 && row(main, 1).size() > 1);
    }

    /** Clicks the link of the given type in the home's link row, as the row's presenter and listener do. */
    private static void clickLink(TVActivity activity, TVLink.Type type) {
        MainFragment main = main(activity);
        // The fourth row holds the links.
        ListRow links = (ListRow) main.getAdapter().get(3);
        for (int i = 0; i < links.getAdapter().size(); i++) {
            TVLink link = (TVLink) links.getAdapter().get(i);
            if (link.getType() == type) {
                Presenter presenter = links.getAdapter().getPresenter(link);
                // A holder is created and bound by the row's own presenter so the listener gets
                // what a real click passes; the row view holder is null.
                Presenter.ViewHolder holder = presenter.onCreateViewHolder(new FrameLayout(activity));
                presenter.onBindViewHolder(holder, link);
                // Every link of the type is clicked, not just the first match.
                main.getOnItemViewClickedListener().onItemClicked(holder, link, null, links);
            }
        }
        // Idling runs the dialogs and activity starts the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startPassesTheSignInGateAndFillsTheHomeRowsFromTheBackend() throws Exception {
        TVActivity activity = Robolectric.buildActivity(TVActivity.class).setup().get();
        // Not signed in yet, so TVActivity first starts LoginActivity for a result.
        Intent loginIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());

        LoginActivity signIn = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((EditText) signIn.findViewById(R.id.username)).setText("demo");
        ((EditText) signIn.findViewById(R.id.password)).setText("demo1234");
        signIn.findViewById(R.id.sign_in_button).performClick();
        // A successful sign-in finishes the login activity.
        await(signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // Robolectric does not route the result back on its own, so it is handed to TVActivity by
        // hand.
        shadowOf(activity).receiveResult(loginIntent, Activity.RESULT_OK, null);
        awaitHomeRows(activity);
        MainFragment main = main(activity);
        assertEquals(4, main.getAdapter().size());
        // three links, then the channels the EPG service loaded
        assertTrue(row(main, 0).get(3) instanceof ChannelMedia);
        assertTrue(row(main, 1).size() > 1);
        assertTrue(row(main, 2).size() > 0);
        // the device check found this device's serial: still signed in
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("LOGGED_IN_VALUE", false));

        View decor = activity.getWindow().getDecorView();
        // Drawn under native graphics at the decor's laid-out size; PNG is lossless, so the
        // quality of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/tv-home.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    @Test
    public void anAccountSignedInUnderAnotherDeviceSerialIsSignedOut() throws Exception {
        signedInEarlier("serial-of-another-device");
        TVActivity activity = Robolectric.buildActivity(TVActivity.class).setup().get();
        // Reading with a default of true keeps the wait going while the flag is missing as well as
        // while it is true.
        await(() -> !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("LOGGED_IN_VALUE", true));

        assertEquals(context.getString(R.string.error_drm_uuid_changed), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("LOGGED_IN_VALUE", true));
        // After sign-out TVActivity starts itself again.
        assertEquals(TVActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void systemInfoFromTheHomeShowsTheServerAndSignsOut() throws Exception {
        // Signed in under this device's own serial, so the device check lets the session stay.
        signedInEarlier(Security.getSerial(context));
        TVActivity activity = Robolectric.buildActivity(TVActivity.class).setup().get();
        awaitHomeRows(activity);
        clickLink(activity, TVLink.Type.SYSTEM_INFO);
        SystemInfoDialogFragment dialog = (SystemInfoDialogFragment) main(activity).getChildFragmentManager()
                .findFragmentByTag("system_info_dialog");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        // The dialog's message includes both the service URL and this device's serial.
        assertTrue(shadowOf(alert).getMessage().toString().contains(HttpClientHelper.getServiceUrl(context)));
        assertTrue(shadowOf(alert).getMessage().toString().contains(Security.getSerial(context)));

        // The positive button signs out.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("LOGGED_IN_VALUE", true));
        assertEquals(TVActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // the token is gone: the account's own resource answers as to a stranger
        HalReader reader = new HalReader(context, "xrtv");
        // The account resource is found by following xrtv:me from the service root.
        String me = reader.getHal(HttpClientHelper.getServiceUrl(context)).getLinkByRel("xrtv:me").getHref();
        reader.getHal(me);
        assertEquals(401, reader.getResponseCode());
    }

    @Test
    public void theSignOutLinkAsksFirstThenSignsOut() throws Exception {
        signedInEarlier(Security.getSerial(context));
        TVActivity activity = Robolectric.buildActivity(TVActivity.class).setup().get();
        awaitHomeRows(activity);
        clickLink(activity, TVLink.Type.LOGOUT);
        // The sign-out link does not sign out itself; it starts the confirmation step for a
        // result.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;

        GuidedStepActivity step = Robolectric.buildActivity(GuidedStepActivity.class, ask).setup().get();
        GuidedStepSupportFragment fragment =
                GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(step.getSupportFragmentManager());
        // Still signed in while the step is only shown.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("LOGGED_IN_VALUE", false));
        // Choosing the first action confirms the sign-out.
        fragment.onGuidedActionClicked(fragment.getActions().get(0));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(step.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("LOGGED_IN_VALUE", true));
        // The step itself starts TVActivity again.
        assertEquals(TVActivity.class.getName(), shadowOf(step).getNextStartedActivity().getComponent().getClassName());
    }
}
