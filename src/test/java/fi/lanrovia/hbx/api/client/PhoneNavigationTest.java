/*
 * Checks navigation for a signed-in user against the server's menu. The before-method signs in,
 * sets the logged-in flag and reads the menu nodes through HalReader into HbxMenuItem objects that
 * the tests compare with. The tests start menu screens, read a home row, change the language
 * setting, and use the drawer's sign-out. Unlike the other test class's helper, await here only
 * idles the main looper. The after-method restores the system locale, which the language test
 * changes globally.
 */
package fi.lanrovia.hbx.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.ui.HomeActivity;
import fi.lanrovia.hbx.api.client.ui.MainActivity;
import fi.lanrovia.hbx.api.client.ui.NavigationDrawerFragment;
import fi.lanrovia.hbx.api.client.ui.SettingsPreferenceActivity;
import fi.lanrovia.hbx.api.client.util.LocaleHelper;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.BackendTestSupport;
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.provider.HbxMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The server menu's entries open their screens, the drawer and its sign-out, the settings. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNavigationTest extends BackendTestSupport {

    /**
     * Menu items in the order the server lists them, rebuilt before each test.
     */
    private List<HbxMenuItem> menu;

    @Before
    public void signedInWithTheServerMenu() throws Exception {
        signIn("demo", "demo1234");
        // Set directly, so activities built later treat the user as signed in without going
        // through the login screen.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("LOGGED_IN_VALUE", true).commit();
        HalReader reader = new HalReader(context, "xrtv");
        ReadableRepresentation root = reader.getHal(HttpClientHelper.getServiceUrl(context));
        // Follows the root's menu link and reads every menu node embedded in that representation.
        ReadableRepresentation nodes = reader.getHal(root.getLinkByRel(context.getString(R.string.xrtv_menu)).getHref());
        menu = new ArrayList<>();
        // The cast fails if the instantiator returns anything other than a menu item for a node.
        for (ReadableRepresentation node : nodes.getResourcesByRel(context.getString(R.string.xrtv_menu_node)))
            menu.add((HbxMenuItem) HalObjectInstantiator.Companion.getObjectFromReadableRepresentation(node));
    }

    @Test
    public void everyMenuTypeTheServerServesOpensAScreenThatStarts() throws Exception {
        HomeActivity host = Robolectric.buildActivity(HomeActivity.class).setup().get();
        List<String> failures = new ArrayList<>();
        for (HbxMenuItem item : menu) {
            host.startActivityFromMenuItem(item);
            Intent started = shadowOf(host).getNextStartedActivity();
            // Sign-out starts no activity from here, so it expects nothing and skips the launch.
            if (item.getType() == HbxMenuItem.MainMenuType.SIGN_OUT) {
                assertNull(started);
                continue;
            }
            // Failures are collected rather than thrown, so one broken screen does not hide the
            // others; each stack trace is printed.
            try {
                Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(screen, started).setup().get();
                // About 200 ms of idling lets asynchronous loading run; a screen that finishes
                // itself is only printed, not counted as a failure.
                for (int i = 0; i < 10; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
                System.out.println("MENU " + item.getType() + " -> " + screen.getSimpleName() + " finishing=" + activity.isFinishing());
            } catch (Throwable t) {
                t.printStackTrace(System.out);
                failures.add(item.getType() + ": " + t);
            }
        }
        assertEquals(failures.toString(), 0, failures.size());
    }

    /** A home without widgets shows HListMenuFragment's rows: the most recorded programmes, grouped by title. */
    @Test
    public void aHomeWithoutWidgetsShowsTheMostRecordedProgrammesGroupedByTitle() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView row = home.findViewById(R.id.hlist_popular_most_recorded);
        await(() -> row.getAdapter() != null && row.getAdapter().getItemCount() > 0);
        List<Integer> layouts = new ArrayList<>();
        // Item view types here are layout ids; both a bucket entry and a single programme entry
        // must appear among them.
        for (int i = 0; i < row.getAdapter().getItemCount(); i++) layouts.add(row.getAdapter().getItemViewType(i));
        assertTrue(layouts.toString(), layouts.contains(R.layout.program_bucket_item) && layouts.contains(R.layout.program_hlist_item));
    }

    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds, about four seconds; it returns silently on timeout and runs no
        // started services.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @After
    public void backToTheSystemLocale() {
        LocaleHelper.INSTANCE.setCurrentLocale(LocaleHelper.INSTANCE.getSystemLocale());
    }

    /** The settings show the profile, and choosing another language relaunches the app in it. */
    @Test
    public void settingsSwitchTheLanguageAndRelaunchTheApp() throws Exception {
        SettingsPreferenceActivity settings = Robolectric.buildActivity(SettingsPreferenceActivity.class).setup().get();
        // The preference fragment is attached asynchronously, so it is looked up only once it is
        // present.
        await(() -> settings.getSupportFragmentManager().findFragmentById(android.R.id.content) != null);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("demo", fragment.findPreference("username").getSummary());
        ListPreference language = fragment.findPreference("SETTING_LANGUAGE_VALUE");
        assertEquals("fi", language.getValue());
        assertTrue(language.isEnabled());

        language.setValue("en");

        // Checked with no idling, so the locale change and the relaunch both happen synchronously
        // inside setValue.
        assertEquals(new Locale("en"), LocaleHelper.INSTANCE.getCurrentLocale());
        Intent relaunch = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // CLEAR_TASK makes the relaunch discard the existing task's activities so every screen is
        // rebuilt in the new language.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void theDrawerListsTheServerMenuAndItsSignOutSignsOut() throws Exception {
        HomeActivity host = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // every screen with an action bar has the drawer, and signed in it fetches the server menu
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) host.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        ListView list = drawer.getView().findViewById(R.id.navigation_drawer_list);
        await(() -> list.getAdapter() != null);
        // One row per server menu item, with nothing added.
        assertEquals(menu.size(), list.getAdapter().getCount());

        // Sign-out is taken to be the last entry, which the next assertion checks.
        int signOut = menu.size() - 1;
        assertEquals(HbxMenuItem.MainMenuType.SIGN_OUT, drawer.getMenuItemAt(signOut).getType());
        // Runs the list's click listener as a tap on that row would.
        list.performItemClick(list.getAdapter().getView(signOut, null, list), signOut, signOut);

        Intent launcher = shadowOf(host).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(host.isFinishing());
        // Defaulting to true means the check passes only if sign-out stored an explicit false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("LOGGED_IN_VALUE", true));
    }
}
