/*
 * Parses a small HAL page with the HAL JSON factory, turns it into a Page, and checks that each
 * navigation link and the page number come from their own rel and field. A second test pins the
 * order of the TVLink.Type and FilterContext.ChannelType constants, because screens elsewhere
 * dispatch on their positions.
 */
package fi.lanrovia.hbx.api.client.tv;

import static org.junit.Assert.assertEquals;

import com.google.common.base.Function;
import com.milevo.halbuilder.json.JsonRepresentationFactory;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.model.Page;
import fi.lanrovia.hbx.api.client.tv.model.TVLink;

import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the TV screens rest on: page links and the enum positions that LinkClickListener and RecordingAdapterFragment switch on. */
@RunWith(RobolectricTestRunner.class)
public class TvRulesTest {
    /**
     * Every rel points at a different page number (0, 1, 3, 9), so a rel read into the wrong field
     * shows up as a wrong href; the page object carries a number and totalElements but no size.
     */
    private static final String PAGE = "{\"_links\":{"
            + "\"first\":{\"href\":\"http://localhost/q?page=0\"},\"previous\":{\"href\":\"http://localhost/q?page=1\"},"
            + "\"next\":{\"href\":\"http://localhost/q?page=3\"},\"last\":{\"href\":\"http://localhost/q?page=9\"}},"
            + "\"page\":{\"number\":2,\"totalElements\":200}}";

    @Test
    public void pageLinksComeFromTheirOwnRels() {
        ReadableRepresentation rep = new JsonRepresentationFactory()
                .readRepresentation("application/hal+json", new StringReader(PAGE));
        // The item mapper returns null for every input; the test reads only links and page fields.
        Page page = Page.of(rep, new Function() {
            @Override
            public Object apply(Object input) {
                return null;
            }
        });

        assertEquals("http://localhost/q?page=0", page.first.get().toString());
        assertEquals("http://localhost/q?page=1", page.previous.get().toString());
        assertEquals("http://localhost/q?page=3", page.next.get().toString());
        assertEquals("http://localhost/q?page=9", page.last.get().toString());
        assertEquals(2, page.number);
        // The JSON has no size field, and the test expects Page to leave size at 0.
        assertEquals(0, page.size);
    }

    @Test
    public void typesSitAtThePositionsTheirScreensAreDispatchedBy() {
        // Only the first ten constants are compared, so constants added after PROVIDER_GRID pass,
        // but any reorder or insert among these ten fails.
        assertEquals(Arrays.asList(TVLink.Type.CHANNEL_CATEGORIES, TVLink.Type.CHANNEL_GRID, TVLink.Type.VOD_GRID,
                TVLink.Type.RECORDING_GRID, TVLink.Type.EPG_PROGRAMS, TVLink.Type.EPG_CURRENT_NEXT, TVLink.Type.PROGRAMS,
                TVLink.Type.SYSTEM_INFO, TVLink.Type.LOGOUT, TVLink.Type.PROVIDER_GRID), Arrays.asList(TVLink.Type.values()).subList(0, 10));
        // Unlike TVLink.Type, the whole ChannelType list is compared, so a fourth constant also
        // fails the test.
        assertEquals(Arrays.asList(FilterContext.ChannelType.ANY, FilterContext.ChannelType.CATCHUP, FilterContext.ChannelType.RETV),
                Arrays.asList(FilterContext.ChannelType.values()));
    }
}
