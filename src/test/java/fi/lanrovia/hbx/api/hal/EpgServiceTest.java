/*
 * Drives EPGService the way the app starts it. The EPGService.Companion helpers only queue start
 * intents, and Robolectric records those without running them. runServiceUntil feeds the queued
 * intents one by one into a single ServiceController until a condition on ChannelMediaHolder
 * holds. Each test signs in first and reads the holder taken from Koin. The tests cover programmes
 * on now, programmes for a past day, and keeping the next programme when an earlier one is
 * removed.
 */
package fi.lanrovia.hbx.api.hal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The EPG service's commands, sent as the screens send them, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class EpgServiceTest extends BackendTestSupport {

    /**
     * Created from the first queued intent and reused, so every command reaches the same service
     * instance.
     */
    private ServiceController<EPGService> service;
    /**
     * Taken from Koin after sign-in; the assertions read this instance, so the test only passes if
     * the service fills the same one.
     */
    private ChannelMediaHolder holder;

    @Before
    public void signedIn() throws Exception {
        signIn("demo", "demo1234");
        holder = KoinJavaComponent.get(ChannelMediaHolder.class);
    }

    /** Delivers each command the app (and the service itself) starts, until the condition holds. */
    private void runServiceUntil(BooleanSupplier done) throws Exception {
        // Start ids count up from 1 across the commands delivered in one call.
        int id = 0;
        // At most 200 rounds of about 25 ms, roughly five seconds; after that it returns even if
        // the condition is still false, and the caller's asserts then fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // Commands that the service queues while it handles one are picked up in later rounds.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null) {
                if (service == null) service = Robolectric.buildService(EPGService.class, next).create();
                service.withIntent(next).startCommand(0, ++id);
            }
            // The sleep gives background work time to finish; idling the main looper then runs
            // what it posted.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void channelsThenProgrammesOnNow() throws Exception {
        EPGService.Companion.runFetchProgramsNowData(context);
        runServiceUntil(() -> holder.isChannelListLoaded()
                && holder.getChannelMediaList().stream().anyMatch(c -> c.getCurrentProgram() != null));

        assertTrue(holder.isChannelListLoaded());
        ChannelMedia channel = holder.getChannelMediaList().stream()
                .filter(c -> c.getCurrentProgram() != null).findFirst().orElse(null);
        assertNotNull("a programme on now", channel);
        ProgramMedia now = channel.getCurrentProgram();
        // The current programme must have started no later than now.
        assertTrue(!now.getMStartTime().isAfterNow());
    }

    @Test
    public void programmesOfAPastDayForTheChosenChannels() throws Exception {
        EPGService.Companion.runFetchChannelData(context);
        runServiceUntil(() -> holder.isChannelListLoaded());
        ChannelMedia channel = holder.getChannelMediaList().get(0);
        // The day window used below runs from yesterday's midnight in the default zone, inclusive,
        // to the next midnight, exclusive.
        DateTime yesterday = DateTime.now().minusDays(1).withTimeAtStartOfDay();
        // Before the fetch, yesterday must not be held, so the true result after it comes from
        // that fetch.
        assertFalse(holder.channelHasEpgForDate(channel, yesterday));

        EPGService.Companion.runFetchByChannelListAndTime(context, Collections.singletonList(channel), yesterday);
        BooleanSupplier yesterdaysProgrammes = () -> channel.getPrograms().stream().anyMatch(p ->
                !p.getMStartTime().isBefore(yesterday) && p.getMStartTime().isBefore(yesterday.plusDays(1)));
        runServiceUntil(yesterdaysProgrammes);

        assertTrue(yesterdaysProgrammes.getAsBoolean());
        assertTrue(holder.channelHasEpgForDate(channel, yesterday));
    }

    @Test
    public void anEarlierProgrammeRemovedLeavesTheNextProgrammeInPlace() throws Exception {
        EPGService.Companion.runFetchChannelData(context);
        runServiceUntil(() -> holder.isChannelListLoaded());
        ChannelMedia channel = holder.getChannelMediaList().get(0);
        DateTime today = DateTime.now().withTimeAtStartOfDay();
        EPGService.Companion.runFetchByChannelListAndTime(context, Collections.singletonList(channel), today);
        // Today's programmes must give the channel a next programme before yesterday's are loaded.
        runServiceUntil(() -> channel.getNextProgram() != null);
        ProgramMedia next = channel.getNextProgram();
        // Yesterday's programmes arrive after the current one is known, then the earliest goes.
        DateTime yesterday = today.minusDays(1);
        EPGService.Companion.runFetchByChannelListAndTime(context, Collections.singletonList(channel), yesterday);
        runServiceUntil(() -> holder.channelHasEpgForDate(channel, yesterday));

        assertNotNull(next);
        assertTrue(holder.channelHasEpgForDate(channel, yesterday));
        // assertSame compares identity, so removing the first programme in the list must leave the
        // very same next programme object, not an equal copy.
        channel.removeProgram(channel.getPrograms().get(0));
        assertSame(next, channel.getNextProgram());
    }
}
