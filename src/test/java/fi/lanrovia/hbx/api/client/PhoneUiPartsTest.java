/*
 * Checks three phone UI pieces under Robolectric: a recording row bound with a programme fetched
 * from the server, the generated binding class each layout gets under different resource
 * qualifiers, and the language preference on the settings screen. The first test signs in, posts a
 * media query for one channel's ongoing programme and binds the first result into a row. The
 * second only inflates layouts under large landscape qualifiers. The third attaches the settings
 * fragment to a bare activity, feeds it the user's properties and switches the locale through its
 * language preference, then puts the previous locale back.
 */
package fi.lanrovia.hbx.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.preference.ListPreference;

import fi.lanrovia.hbx.api.client.databinding.FragmentVodDetailBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.FragmentVodDetailBindingLandImpl;
import fi.lanrovia.hbx.api.client.databinding.RecordingMediaSimpleListItemBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.RecordingMediaSimpleListItemBindingLargeImpl;
import fi.lanrovia.hbx.api.client.ui.SettingsPreferenceFragment;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.client.util.LocaleHelper;
import fi.lanrovia.hbx.api.hal.BackendTestSupport;
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.data.filter.ChannelTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.OngoingLimitTerm;
import fi.lanrovia.hbx.api.hal.data.filter.OngoingTerm;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PhoneUiPartsTest extends BackendTestSupport {

    /**
     * Inflates with no parent and without attaching, so the binding returned is of whichever
     * generated class the active qualifiers select; the tests use instanceof on it to see which
     * layout variant was picked.
     */
    private ViewDataBinding inflate(int layout) {
        return DataBindingUtil.inflate(LayoutInflater.from(context), layout, null, false);
    }

    @Test
    public void aRecordingRowBindsTheServersProgramme() throws Exception {
        signIn("demo", "demo1234");
        // Combines the PROGRAM profile with a single-channel term and an ongoing-now term; the
        // get(0) below relies on the server returning at least one media item for this filter.
        MediaQueryFilter now = new MediaQueryFilter().setProfile(MediaProfileTerm.PROGRAM)
                .addTerm(ChannelTerm.ofIds(Collections.singletonList("ch-101")))
                .addTerm(OngoingTerm.now()).addTerm(OngoingLimitTerm.of(1, 0));
        // The media query link is resolved for the signed-in context, the filter is posted as HAL,
        // and the first embedded xrtv:media-item is turned into an object; the cast expects the
        // instantiator to yield a ProgramMedia for it.
        ProgramMedia program = (ProgramMedia) HalObjectInstantiator.Companion.getObjectFromReadableRepresentation(
                new HalReader(context, "xrtv").postHal(HttpClientHelper.INSTANCE.getMediaQueryLink(context), now)
                        .getResourcesByRel("xrtv:media-item").get(0));

        // With the default qualifiers of this test the plain Impl class is expected, in contrast
        // to the large-land test below.
        ViewDataBinding row = inflate(R.layout.recording_media_simple_list_item);
        assertTrue(row instanceof RecordingMediaSimpleListItemBindingImpl);
        // Both variables are set before executePendingBindings, which runs the binding expressions
        // at once so the views can be read right after.
        row.setVariable(BR.context, context);
        row.setVariable(BR.program, program);
        row.executePendingBindings();

        RecordingMediaSimpleListItemBindingImpl bound = (RecordingMediaSimpleListItemBindingImpl) row;
        assertEquals(program.getTitle(), bound.programPosterTitle.getText().toString());
        // Only asserts that some airing text was bound, not its wording.
        assertTrue(bound.programPosterAiring.getText().length() > 0);
        assertTrue(inflate(R.layout.fragment_vod_detail) instanceof FragmentVodDetailBindingImpl);
    }

    /**
     * Under large-land qualifiers each layout must resolve to its qualified variant's generated
     * binding class instead of the default one.
     */
    @Test
    @Config(qualifiers = "large-land")
    public void layoutVariantsGetTheirOwnBindings() {
        assertTrue(inflate(R.layout.recording_media_simple_list_item) instanceof RecordingMediaSimpleListItemBindingLargeImpl);
        assertTrue(inflate(R.layout.fragment_vod_detail) instanceof FragmentVodDetailBindingLandImpl);
    }

    @Test
    public void theLanguageSettingKeepsTheCodeAndSwitchesTheLocale() {
        // setup() drives the activity to resumed, so the fragment can be committed into it
        // synchronously below.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SettingsPreferenceFragment settings = new SettingsPreferenceFragment();
        // The assertions below show that the language preference's value and the username summary
        // come from these entries.
        Map<String, Object> me = new HashMap<>();
        me.put("username", "demo");
        me.put("profileLanguage", "fi");
        me.put("languages", new ArrayList<>(Arrays.asList("fi", "sv", "en")));
        // Properties are given before the fragment is attached; commitNow then creates the
        // fragment and its preferences synchronously.
        settings.setProperties(me);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();

        ListPreference language = settings.findPreference("SETTING_LANGUAGE_VALUE");
        // The preference keeps the language code as its value while its entry shows a display
        // name.
        assertEquals("fi", language.getValue());
        assertEquals("Suomi ( Finnish )", language.getEntry().toString());
        assertEquals("demo", settings.findPreference("username").getSummary());

        // The current locale is saved first because the preference change moves LocaleHelper's
        // current locale, which would otherwise carry into later tests.
        java.util.Locale before = LocaleHelper.INSTANCE.getCurrentLocale();
        // Setting the value directly, without a click on the preference, is enough to switch the
        // current locale.
        language.setValue("sv");
        assertEquals("sv", LocaleHelper.INSTANCE.getCurrentLocale().getLanguage());
        LocaleHelper.INSTANCE.setCurrentLocale(before);
    }
}
