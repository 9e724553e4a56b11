/*
 * Switches LocaleHelper to Finnish, which queues a StringService start with the new locale. The
 * test then runs that start in a service, waits until remote strings are set, and reads two
 * strings through StringService.getText. @After puts the locale back to English and replaces the
 * remote strings, so the Finnish set does not reach later tests.
 */
package fi.lanrovia.hbx.api.hal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.LocaleHelper;
import fi.lanrovia.hbx.api.hal.data.StringService;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringServiceTest extends BackendTestSupport {

    @After
    public void backToTheBundledStrings() {
        LocaleHelper.INSTANCE.setCurrentLocale(Locale.ENGLISH);
        // Replaces the fetched Finnish strings, so later tests read the bundled ones.
        StringService.Companion.setRemoteStrings(context, new JSONObject());
    }

    @Test
    public void aLanguageSwitchFetchesTheServersTranslationsForIt() throws Exception {
        // Setting English first makes the Finnish call a real change of locale.
        LocaleHelper.INSTANCE.setCurrentLocale(Locale.ENGLISH);
        LocaleHelper.INSTANCE.setCurrentLocale(new Locale("fi"));
        Intent fetch = null;
        // Takes every queued start and keeps the last one; if none was queued, fetch stays null
        // and the next line fails.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) fetch = next;
        assertEquals("fi", fetch.getStringExtra("locale"));
        Robolectric.buildService(StringService.class, fetch).create().startCommand(0, 1);

        // Up to 100 rounds of 50 ms; remote strings stay null until the fetch has answered.
        for (int i = 0; i < 100 && StringService.Companion.getRemoteStrings() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // general_remove must read as the Finnish text from the server, while
        // server_preference_title must read Server.
        assertEquals("Poista", StringService.Companion.getText(context, R.string.general_remove));
        assertEquals("Server", StringService.Companion.getText(context, R.string.server_preference_title));
    }
}
