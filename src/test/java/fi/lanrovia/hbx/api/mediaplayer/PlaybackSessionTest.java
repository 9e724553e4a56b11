/*
 * Runs playback sessions end to end against the test backend. A session-create task posts to a
 * channel or movie playback link, the redirect Location carries the HLS stream, and the task
 * copies its limits into an Intent bundle that SessionConstraints reads. checkSessionEnd then
 * decides whether to post the extend form through the host activity, whose task map and done list
 * the await helper polls. The last test checks seek limits in memory, with no network.
 */
package fi.lanrovia.hbx.api.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import fi.lanrovia.alcom.R;
import fi.lanrovia.hbx.api.hal.BackendTestSupport;
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;
import fi.lanrovia.hbx.api.hal.tasks.PostFormAsyncHalContentTask;
import fi.lanrovia.hbx.api.hal.tasks.SessionCreateAsyncHALContentTask;
import fi.lanrovia.hbx.api.mediaplayer.datastructures.SeekLimits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Playback sessions on the stand-in backend: created with the stream in Location, extended, refused once expired; only what is paid for has one. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackSessionTest extends BackendTestSupport {

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, and drains the main looper each
     * round so callbacks posted there can run. The remove both asserts completion and clears the
     * id, so a later await on the same id waits for a new completion.
     */
    static void await(PlaybackHostActivity host, int taskId) throws InterruptedException {
        for (int i = 0; i < 500 && !host.done.contains(taskId); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("task " + taskId + " done", host.done.remove((Integer) taskId));
    }

    @Test
    public void aSessionIsExtendedNearItsEndAndRefusedOnceExpired() throws Exception {
        signIn("demo", "demo1234");
        PlaybackHostActivity host = Robolectric.buildActivity(PlaybackHostActivity.class).setup().get();
        SessionCreateAsyncHALContentTask create = new SessionCreateAsyncHALContentTask(host, R.id.async_task_create_playback_session);
        create.setJsonData("");
        run(create, server.baseUrl() + "hbx/api/media/channels/ch-101/playback-session");
        assertTrue(create.getRedirectLocation().matches(".*/stream/\\w+/index.m3u8"));

        Intent intent = new Intent();
        create.populateSessionConstraints(intent);
        SessionConstraints constraints = new SessionConstraints();
        constraints.setSessionConstraintBundle(intent.getBundleExtra("session_constraint_bundle"));
        long end = constraints.getEndTime();
        // With the end time the backend gave, checkSessionEnd registers no extend task, because
        // the session is not yet near its end.
        constraints.checkSessionEnd(host, R.id.async_task_post_extend_form);
        assertFalse(host.tasks.containsKey(R.id.async_task_post_extend_form));

        // An end one minute away is close enough to trigger an extension, so the extend form is
        // posted and its task registers under the extend id.
        constraints.setEndTime(System.currentTimeMillis() + 60_000);
        constraints.checkSessionEnd(host, R.id.async_task_post_extend_form);
        await(host, R.id.async_task_post_extend_form);
        assertEquals(200, host.tasks.get(R.id.async_task_post_extend_form).getLastResponseCode());
        // Although the local end was moved to one minute ahead, the backend's reply sets an end at
        // least 29 minutes past the one first received.
        assertTrue(constraints.getEndTime() >= end + 29 * 60_000);

        // Posts the session's expire form under the bookmark id so the backend ends the session;
        // end time 0 then forces checkSessionEnd to try another extension, which the backend
        // refuses.
        run(new PostFormAsyncHalContentTask((android.content.Context) host, R.id.async_task_post_bookmark_form), constraints.getSessionExpireForm());
        constraints.setEndTime(0);
        constraints.checkSessionEnd(host, R.id.async_task_post_extend_form);
        await(host, R.id.async_task_post_extend_form);
        // The second extend task replaced the first under the same id in the host's map.
        AsyncHALContentTaskBase<?> refused = host.tasks.get(R.id.async_task_post_extend_form);
        assertEquals(403, refused.getLastResponseCode());
        assertEquals("The playback session has expired", refused.getLastErrorMessage());
        constraints.clearSession();
    }

    @Test
    public void aFreeMovieGetsASessionWithSkipForwardAndAPricedOneNone() throws Exception {
        signIn("demo", "demo1234");
        PlaybackHostActivity host = Robolectric.buildActivity(PlaybackHostActivity.class).setup().get();
        // The free movie's HAL resource becomes a VodMedia whose playback link is the
        // session-create URL used below.
        VodMedia free = (VodMedia) HalObjectInstantiator.Companion.getObjectFromReadableRepresentation(
                new HalReader(context, "xrtv").getHal(server.baseUrl() + "hbx/api/media/vod/vd-1"));
        assertFalse(free.trailerRequireSession());
        SessionCreateAsyncHALContentTask create = new SessionCreateAsyncHALContentTask(host, R.id.async_task_create_playback_session);
        create.setJsonData("");
        run(create, free.getPlaybackLink().getHref());
        assertTrue(create.getRedirectLocation().matches(".*/stream/\\w+/index.m3u8"));
        Intent intent = new Intent();
        create.populateSessionConstraints(intent);
        SessionConstraints constraints = new SessionConstraints();
        constraints.setSessionConstraintBundle(intent.getBundleExtra("session_constraint_bundle"));
        assertTrue(constraints.getSkipForwardAllowed());

        VodMedia priced = (VodMedia) HalObjectInstantiator.Companion.getObjectFromReadableRepresentation(
                new HalReader(context, "xrtv").getHal(server.baseUrl() + "hbx/api/media/vod/vd-8"));
        // A priced item exposes no playback link, only a purchase form, so no session can be
        // created for it yet.
        assertEquals(null, priced.getPlaybackLink());
        assertTrue(priced.getPurchaseFormLink() != null);
    }

    @Test
    public void withoutSkipForwardSeekingStopsAtTheFurthestPointReached() {
        // Skip-forward is off by default: after reaching 120 s and going back to 60 s, seeking is
        // capped at the furthest point reached, not at the current position or the 600 s duration.
        SessionConstraints constraints = new SessionConstraints();
        constraints.setMediaDuration(600_000);
        constraints.setPosition(120_000);
        constraints.setPosition(60_000);
        SeekLimits limits = constraints.getSeekLimits();
        assertEquals(120_000, limits.getMMaxPos());
        assertFalse(limits.getMMaxIsEnd());

        // Allowing skip-forward lifts the cap to the full duration, which SeekLimits then marks as
        // the end.
        constraints.setSkipForwardAllowed(true);
        assertEquals(600_000, constraints.getSeekLimits().getMMaxPos());
        assertTrue(constraints.getSeekLimits().getMMaxIsEnd());
    }
}
