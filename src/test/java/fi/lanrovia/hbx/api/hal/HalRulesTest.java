/*
 * Checks two things from HAL JSON parsed in memory by rr, with no backend. HalObjectInstantiator
 * picks a model class from the profile of the self link and refuses an unknown profile.
 * ChannelMediaHolder keeps an already listed channel instance when that channel is loaded again.
 * channel(n) builds a minimal channel whose href and datalistTerm both end in ch-n.
 */
package fi.lanrovia.hbx.api.hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.milevo.halbuilder.json.JsonRepresentationFactory;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.datastructures.Access;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HalRulesTest {
    /**
     * Base of the profile URLs; suffixes such as media/channel/ and bucket/group/ are appended to
     * it in the JSON below.
     */
    private static final String P = "http://api.hbx.fi/a/xrtv/profiles/";

    private static ReadableRepresentation rr(String json) {
        return new JsonRepresentationFactory().readRepresentation("application/hal+json", new StringReader(json));
    }

    private static ReadableRepresentation channel(int number) {
        return rr("{\"_links\":{\"self\":{\"href\":\"http://localhost/hbx/api/media/channels/ch-" + number
                + "\",\"profile\":\"" + P + "media/channel/\"}},\"name\":\"Ch " + number + "\",\"datalistTerm\":\"ch-" + number + "\"}");
    }

    @Test
    public void theSelfProfileChoosesTheModelClass() {
        ChannelMedia channel = (ChannelMedia) HalObjectInstantiator.Companion.getObjectFromReadableRepresentation(channel(101));
        // For ch-101 the identifier comes out as 101.
        assertEquals(101L, channel.uniqueIdentifier());

        // A group bucket with count 2 that embeds one channel under xrtv:top-hit; channel(102) is
        // written back to HAL JSON to be embedded.
        Object bucket = HalObjectInstantiator.Companion.getObjectFromReadableRepresentation(rr(
                "{\"_links\":{\"self\":{\"href\":\"http://localhost/b\",\"profile\":\"" + P + "bucket/group/\"}},"
                        + "\"name\":\"Show\",\"count\":2,\"_embedded\":{\"xrtv:top-hit\":[" + channel(102).toString("application/hal+json") + "]}}"));
        assertEquals(2, ((MediaBucket<?>) bucket).getCount());
        assertTrue(((MediaBucket<?>) bucket).getTopHitList().get(0) instanceof ChannelMedia);

        // This profile uses a different host from P and still maps to RECORD_NPVR, together with
        // the self name npvr.
        Access npvr = (Access) HalObjectInstantiator.Companion.getObjectFromReadableRepresentation(rr(
                "{\"_links\":{\"self\":{\"href\":\"http://localhost/a\",\"name\":\"npvr\",\"profile\":\"http://api.provider.example/a/xrtv/profiles/access/record/\"}}}"));
        assertEquals(Access.Type.RECORD_NPVR, npvr.getType());
    }

    @Test
    public void aDeviceWithoutAPushLinkIsListedWithoutOne() {
        ChannelMedia channel = (ChannelMedia) HalObjectInstantiator.Companion.getObjectFromReadableRepresentation(rr(
                "{\"_links\":{\"self\":{\"href\":\"http://localhost/hbx/api/media/channels/ch-101\",\"profile\":\"" + P + "media/channel/\"}},"
                        + "\"name\":\"Ch 101\",\"datalistTerm\":\"ch-101\",\"_embedded\":{\"xrtv:devices\":[{\"deviceId\":\"stb-9\",\"id\":\"9\"}]}}"));
        assertEquals("stb-9", channel.getDeviceList().get(0).getName());
        // A device without a push link is built with a null push link rather than failing.
        assertNull(channel.getDeviceList().get(0).getPushLink());
    }

    @Test(expected = IllegalStateException.class)
    public void anUnknownProfileIsRefused() {
        HalObjectInstantiator.Companion.getObjectFromReadableRepresentation(
                rr("{\"_links\":{\"self\":{\"href\":\"http://localhost/x\",\"profile\":\"http://unknown/\"}}}"));
    }

    @Test
    public void aChannelLoadedAgainKeepsTheListedInstance() {
        ChannelMediaHolder holder = new ChannelMediaHolder();
        // The set gets ch-101 and ch-102, and the list gets ch-101 and ch-103; listed is the first
        // entry of the list afterwards.
        holder.addChannelsToSet(Arrays.asList(channel(101), channel(102)));
        holder.addChannels(Arrays.asList(channel(101), channel(103)));
        ChannelMedia listed = holder.getChannelMediaList().get(0);

        // After the set is given only ch-101, one channel is listed, and lookup by id must return
        // the instance listed before, not one built from this representation.
        holder.addChannelsToSet(Collections.singletonList(channel(101)));

        assertEquals(1, holder.getChannelMediaList().size());
        assertSame(listed, holder.getChannelById(listed.getChannelId()));
    }
}
