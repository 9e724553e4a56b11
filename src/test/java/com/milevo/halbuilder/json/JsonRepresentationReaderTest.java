/*
 * Parses a HAL JSON document with JsonRepresentationFactory. It checks what the resulting
 * representation gives back for the self link, a curied link, properties of each JSON kind and an
 * embedded array of resources.
 */
package com.milevo.halbuilder.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JsonRepresentationReaderTest {

    /**
     * The document has an xrtv curie, a self link with a profile, a logo link with name and title,
     * scalar, array, object and nested-array properties, and two embedded images.
     */
    private static final String DOCUMENT = "{"
            + "\"_links\":{"
            + "\"curies\":[{\"name\":\"xrtv\",\"href\":\"http://localhost/rels/{rel}\",\"templated\":true}],"
            + "\"self\":{\"href\":\"http://localhost/ch-1\",\"profile\":\"http://localhost/profiles/channel/\"},"
            + "\"xrtv:logo\":{\"href\":\"http://localhost/logo.png\",\"name\":\"large\",\"title\":\"Logo\"}},"
            + "\"name\":\"One\",\"number\":3,\"free\":true,\"tags\":[1,\"a\"],"
            + "\"meta\":{\"year\":\"2020\",\"count\":7,\"ends\":null},\"grid\":[[1,2]],\"opts\":[{\"a\":null}],"
            + "\"_embedded\":{\"xrtv:image\":[{\"_links\":{\"self\":{\"href\":\"http://localhost/i1\"}},\"alt\":\"first\"},"
            + "{\"_links\":{\"self\":{\"href\":\"http://localhost/i2\"}},\"alt\":\"second\"}]}}";

    @Test
    public void readsLinksPropertiesAndEmbeddedResources() {
        ReadableRepresentation rr = new JsonRepresentationFactory()
                .readRepresentation("application/hal+json", new StringReader(DOCUMENT));

        Link self = rr.getResourceLink();
        assertEquals("http://localhost/ch-1", self.getHref());
        assertEquals("http://localhost/profiles/channel/", self.getProfile());
        // Attributes a link lacks read back as null.
        assertNull(self.getTitle());
        assertNull(self.getName());

        Link logo = rr.getLinkByRel("xrtv:logo");
        assertEquals("http://localhost/logo.png", logo.getHref());
        assertEquals("large", logo.getName());
        assertEquals("Logo", logo.getTitle());
        assertNull(logo.getHreflang());
        assertNull(logo.getProfile());

        assertEquals("One", rr.getValue("name"));
        // Top-level scalars come back as strings, 3 as "3" and true as "true". The elements of a
        // flat array do too, so [1,"a"] becomes ["1","a"].
        assertEquals("3", rr.getValue("number"));
        assertEquals("true", rr.getValue("free"));
        assertEquals(Arrays.asList("1", "a"), rr.getValue("tags"));
        Map<?, ?> meta = (Map<?, ?>) rr.getValue("meta");
        assertEquals("2020", meta.get("year"));
        // Inside an object a number keeps its type, so 7 stays an Integer, and a null value keeps
        // its key. Nested arrays keep their numbers the same way.
        assertEquals(7, meta.get("count"));
        assertTrue(meta.containsKey("ends"));
        assertEquals(Arrays.asList(Arrays.asList(1, 2)), rr.getValue("grid"));
        // A null inside an object in an array also keeps its key.
        assertTrue(((Map<?, ?>) ((List<?>) rr.getValue("opts")).get(0)).containsKey("a"));

        List<? extends ReadableRepresentation> images = rr.getResourcesByRel("xrtv:image");
        assertEquals(2, images.size());
        // Embedded resources come back in document order, so index 1 is the i2 image.
        assertEquals("http://localhost/i2", images.get(1).getResourceLink().getHref());
        assertEquals("second", images.get(1).getValue("alt"));
    }
}
